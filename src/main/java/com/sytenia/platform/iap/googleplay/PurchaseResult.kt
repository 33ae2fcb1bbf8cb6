/*
 * Enumerates purchase outcomes; each constant carries a string value in PascalCase, distinct from
 * the constant's own name.
 */
package com.sytenia.platform.iap.googleplay

enum class PurchaseResult(val value: String) {
    UNDEFINED("Undefined"),
    FAILURE("Failure"),
    BALANCE_TOO_LOW("BalanceTooLow"),
    SKU_NOT_AVAILABLE("SkuNotAvailable"),
    SUCCESS("Success"),
    PURCHASE_DEFERRED("PurchaseDeferred"),
    USER_CANCELLED("UserCancelled"),
    BILLING_UNAVAILABLE("BillingUnavailable"),
    ITEM_ALREADY_OWNED("ItemAlreadyOwned"),
}
