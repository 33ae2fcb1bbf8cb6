package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

//
// BillingClientQuerySkuDetailsResults
//
data class BillingClientQuerySkuDetailsResults(
    val billingResult: BillingResult,
    val skuDetails: List<SkuDetails>,
)
