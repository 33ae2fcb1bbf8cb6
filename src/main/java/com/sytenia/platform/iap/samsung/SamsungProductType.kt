/*
 * Ties two product types to lowercase string values, read through value.
 */
package com.sytenia.platform.iap.samsung

enum class SamsungProductType(val value: String) {
    SUBSCRIPTION("subscription"),
    NON_SUBSCRIPTION("item")
}
