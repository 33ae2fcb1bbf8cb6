package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingResult

//
// BillingClientConsumeAsyncResults
//
data class BillingClientConsumeAsyncResults(
    val billingResult: BillingResult,
    val token: String?,
)
