/*
 * Pairs a Play Billing result with the purchase it reports on.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchaseUpdate(val billingResult: BillingResult, val purchase: Purchase)
