/*
 * Answers the managed layer's requests for store product details. It registers a handler under the
 * GET_SKU_INFO request name. The handler decodes the JSON request, queries the Samsung store
 * through SamsungApi on the IAP coroutine scope, and sends a serialized response back through the
 * managed callback. start must run exactly once, before any such request arrives. The nested
 * serializable classes define the JSON shape in both directions, and their property names are the
 * JSON keys.
 */
package com.sytenia.platform.iap.samsung

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SkuInfoProvider(
    private val iapScope: CoroutineScope,
    private val managedProxy: ManagedProxy,
    private val samsungApi: SamsungApi,
) {
    /**
     * Guards against a second start, which would otherwise try to register the same request name
     * twice.
     */
    private var hasStarted = false

    fun start() {
        NiaAssert.that(hasStarted.not())
        hasStarted = true

        val requestName = IapRequestTypes.GET_SKU_INFO
        // Only one handler may exist per request name, because a plain put would silently replace
        // an existing one.
        NiaAssert.that(managedProxy._nativeRequestHandlerMap.containsKey(requestName).not())
        managedProxy._nativeRequestHandlerMap.put(
            requestName,
            ManagedProxy.NativeRequestHandlerInfo(true) { requestId: Int, jsonStr: String ->
                val request = try {
                    // Decoding to a nullable type lets a JSON null body produce null. Both that
                    // case and a decode failure skip the launch below, so no response is sent for
                    // that request id.
                    Json.decodeFromString<GetSkuInfoRequest?>(jsonStr)
                } catch (e: Exception) {
                    log(NiaLog.defaultChannelName, NiaLogLevel.ERROR) {
                        "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                    }
                    null
                }

                if (request != null) {
                    // Serializes the response and hands it back to the managed layer
                    val responseConsumer: (GetSkuInfoResponse) -> Unit = { response ->
                        val responseJson = Json.encodeToString(response)
                        log(NiaLog.defaultChannelName, NiaLogLevel.TRACE) {
                            "Sending native response to managed layer for request id '$requestId' with contents: $responseJson"
                        }
                        managedProxy.managedCallback.ReceiveNativeMessage(
                            ManagedProxy.MessageModes.Response.toString(),
                            requestName,
                            requestId,
                            responseJson,
                        )
                    }
                    // The store query suspends, so it runs in iapScope and the handler returns at
                    // once. The response arrives later tagged with the same requestId, which lets
                    // the managed side match it to its request.
                    iapScope.launch {
                        val response = handleGetSkuInfoRequest(request)
                        responseConsumer(response)
                    }
                }
            }
        )
    }

    /**
     * Inline with a lambda message, so the string is built only when a handler exists and the
     * level is enabled for the channel.
     */
    private inline fun log(channelName: String, level: NiaLogLevel, message: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            // The handler is read again with a null-safe call, because the shared field may change
            // after the first check.
            NiaLog._logHandler?.log(channelName, level, message())
        }
    }

    @Serializable
    internal data class GetSkuInfoRequest(val SkuIds: List<String>)

    @Serializable
    internal data class GetSkuInfoResponse(
        val Items: List<PurchasableItemDetails>,
        val Succeeded: Boolean,
    )

    @Serializable
    internal data class PurchasableItemDetails(
        val ItemId: String,
        val Title: String,
        val Description: String,
        val Price: String,
        val FormattedPrice: String,
        val CurrencyCode: String,
        val IsSubscription: Boolean,
    )

    internal suspend fun handleGetSkuInfoRequest(request: GetSkuInfoRequest): GetSkuInfoResponse {
        log(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Looking up sku info for requested skus"
        }

        /**
         * Splits the API result into an error object and a nullable product list.
         */
        val (error, itemsResult) = samsungApi.getProductsDetails(request.SkuIds)

        /**
         * A null error is treated as a failure of unknown cause rather than as success, and yields
         * an empty, unsuccessful response.
         */
        if (error == null) {
            log(IapLog.channelName, NiaLogLevel.ERROR) {
                "[SkuInfoProvider] Failed to retrieve sku information from samsung store for " +
                    "unknown reasons"
            }
            return GetSkuInfoResponse(Items = emptyList(), Succeeded = false)
        }

        if (error.isSuccess().not()) {
            log(IapLog.channelName, NiaLogLevel.ERROR) { "[SkuInfoProvider] Failed to retrieve sku information from samsung store.  Details: ${error.toDebugString()}" }
            return GetSkuInfoResponse(Items = emptyList(), Succeeded = false)
        }

        /**
         * A successful call that returns no list is reported as success with zero items.
         */
        val products = itemsResult ?: emptyList()
        log(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Successfully retrieved ${products.size} iap items from samsung api"
        }

        return GetSkuInfoResponse(
            Items = products.map {
                PurchasableItemDetails(
                    ItemId = it.itemId,
                    Title = it.itemName,
                    Description = it.itemDesc,
                    Price = it.itemPrice.toDouble().toString(),
                    FormattedPrice = it.itemPriceString,
                    CurrencyCode = it.currencyCode,
                    IsSubscription = it.type == SamsungProductType.SUBSCRIPTION.value,
                )
            },
            Succeeded = true,
        )
    }
}
