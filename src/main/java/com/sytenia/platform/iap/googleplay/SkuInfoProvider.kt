/*
 * Answers GET_SKU_INFO requests from the managed layer with Google Play product details. start()
 * registers a handler in the managed proxy's handler map that decodes the request JSON. It then
 * launches a coroutine in iapScope that connects the billing client lazily, queries in-app and
 * subscription SKUs in parallel, and maps the results to serializable records. The JSON response
 * goes back through the managed callback under the same request id. tryGetSkuDetails reuses the
 * same query path for a single SKU.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Suppress("EXPERIMENTAL_API_USAGE")
class SkuInfoProvider(
  private val iapScope: CoroutineScope,
  private val billingClientWrapper: BillingClientWrapper,
  private val managedProxy: ManagedProxy
) {
  /**
   * Property names are PascalCase because kotlinx serialization uses them as the JSON keys
   * exchanged with the managed layer.
   */
  @Serializable private data class SkuData(val SkuId: String, val IsSubscription: Boolean)
  @Serializable private data class GetSkuInfoRequest(val SkuDataList: List<SkuData>)

  /**
   * PriceE6 is the price in micros as a string, so a price of 1.99 travels as "1990000".
   */
  @Serializable
  private data class PurchasableItemDetails(
    val ItemId: String,
    val Title: String,
    val Description: String,
    val PriceE6: String,
    val FormattedPrice: String,
    val CurrencyCode: String,
    val IsSubscription: Boolean,
    val SubscriptionPeriod: String, // Recurrence schedule, e.g. P1W would = one week
  )

  /**
   * On every failure path in this class, Succeeded is false and Items is an empty list.
   */
  @Serializable
  private data class GetSkuInfoResponse(
    val Items: List<PurchasableItemDetails>,
    val Succeeded: Boolean
  )

  // Builds the message only when the level is enabled for the channel.
  private inline fun log(channelName: String, level: NiaLogLevel, message: () -> String) {
    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
      NiaLog._logHandler?.log(channelName, level, message())
    }
  }

  fun start() {
    // The handler may be registered only once, so start must not be called twice; a second
    // registration would replace the first handler.
    NiaAssert.that(
      !managedProxy._nativeRequestHandlerMap.containsKey(IapRequestTypes.GET_SKU_INFO)
    )
    managedProxy._nativeRequestHandlerMap[IapRequestTypes.GET_SKU_INFO] =
      ManagedProxy.NativeRequestHandlerInfo(true) { requestId, jsonStr ->
      val request =
        try {
          // Decoding as a nullable type lets a literal JSON null yield null, and malformed JSON is
          // logged and also becomes null.
          Json.decodeFromString<GetSkuInfoRequest?>(jsonStr)
        } catch (e: Exception) {
          log(NiaLog.defaultChannelName, NiaLogLevel.ERROR) {
            "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
          }
          null
        }
      // When the request is null, nothing is sent back, so the managed side gets no response for
      // that request id.
      if (request != null) {
        // The billing work runs in iapScope, so the handler returns before any response is built.
        iapScope.launch {
          val result = handleGetSkuInfoRequest(request)

          val resultString = Json.encodeToString(result)
          log(NiaLog.defaultChannelName, NiaLogLevel.TRACE) {
            "Sending native response to managed layer for request id '$requestId' with contents: $resultString"
          }
          // Echoing requestId with the Response mode lets the managed side match this reply to its
          // pending request.
          managedProxy.managedCallback.ReceiveNativeMessage(
            ManagedProxy.MessageModes.Response.toString(),
            IapRequestTypes.GET_SKU_INFO,
            requestId,
            resultString
          )
        }
      }
    }
  }

  /**
   * Returns the details only when exactly one entry comes back. An unknown SKU (zero entries) or a
   * failed query gives null. The duration is logged in seconds, so 250 ms prints as 0.25.
   */
  suspend fun tryGetSkuDetails(billingClient: BillingClient, skuId: String, isSubscription: Boolean): SkuDetails? {
    val queryStartTimeMs = System.currentTimeMillis()
    val skuDetailsMap =
        tryGetSkuDetailsMap(
          billingClient,
          listOf(SkuData(skuId, isSubscription))
        )
    val queryDurationMs = System.currentTimeMillis() - queryStartTimeMs
    log(IapLog.channelName, NiaLogLevel.VERBOSE) {
      "[SkuInfoProvider] Request for sku details completed in ${queryDurationMs / 1000.0} seconds for sku ${skuId}"
    }

    if (skuDetailsMap == null || skuDetailsMap.size != 1) {
      return null
    }

    return skuDetailsMap.values.first()
  }

  private suspend fun tryGetSkuDetailsMap(
    billingClient: BillingClient,
    skuDataList: List<SkuData>
  ): Map<String, SkuDetails>? {
    // SKUs are split by type because each Play query takes a single SKU type.
    val subSkus = mutableListOf<String>()
    val nonSubSkus = mutableListOf<String>()

    for (skuData in skuDataList) {
      if (skuData.IsSubscription) {
        subSkus.add(skuData.SkuId)
      } else {
        nonSubSkus.add(skuData.SkuId)
      }
    }

    // Both queries are started before either is awaited, so the in-app and subscription lookups
    // run concurrently.
    val nonSubDetailsDeferred =
      iapScope.async { querySkuDetails(billingClient, nonSubSkus, BillingClient.SkuType.INAPP) }
    val subDetailsDeferred =
      iapScope.async { querySkuDetails(billingClient, subSkus, BillingClient.SkuType.SUBS) }

    // The in-app result is checked first. If it failed, null is returned without awaiting the
    // subscription query, which is left running in iapScope.
    val nonSubDetailsResult = nonSubDetailsDeferred.await()
    if (!nonSubDetailsResult.billingResult.isSuccess()) {
      log(IapLog.channelName, NiaLogLevel.ERROR) {
        "[SkuInfoProvider] Failure when looking up non sub skus.  Details: ${nonSubDetailsResult.billingResult.toDebugString()}"
      }
      return null
    }

    val subResults = subDetailsDeferred.await()
    if (!subResults.billingResult.isSuccess()) {
      log(IapLog.channelName, NiaLogLevel.ERROR) {
        "[SkuInfoProvider] Failure when looking up subscription skus.  Details: ${subResults.billingResult.toDebugString()}"
      }
      return null
    }

    val allSkuDetails = nonSubDetailsResult.skuDetails + subResults.skuDetails

    log(IapLog.channelName, NiaLogLevel.VERBOSE) {
      "[SkuInfoProvider] Successfully retrieved vendor information for ${allSkuDetails.size} skus: ${
        allSkuDetails.map { skuDetails -> skuDetails.sku }.joinToString(",") }"
    }

    // Keyed by SKU id. If the same id came back from both queries, the subscription entry, added
    // later, wins.
    return allSkuDetails.associate { skuDetails -> skuDetails.sku to skuDetails }
  }

  private suspend fun querySkuDetails(
    billingClient: BillingClient,
    skuIds: List<String>,
    skuType: String
  ): BillingClientQuerySkuDetailsResults {
    log(IapLog.channelName, NiaLogLevel.VERBOSE) {
      "[SkuInfoProvider] Looking up sku info for ${skuIds.size} skus of type '$skuType': $skuIds"
    }
    val queryStartTimeMs = System.currentTimeMillis()
    val skuDetailsParams = SkuDetailsParams.newBuilder()
      .setType(skuType)
      .setSkusList(skuIds)
      .build()
    val querySkuDetailsResults = billingClient.querySkuDetailsAsyncCoroutine(skuDetailsParams)
    val queryDurationMs = System.currentTimeMillis() - queryStartTimeMs
    log(IapLog.channelName, NiaLogLevel.VERBOSE) {
      "[SkuInfoProvider] Query sku details operation (sku type '$skuType') completed in ${queryDurationMs / 1000.0}"
    }

    return querySkuDetailsResults
  }

  private suspend fun handleGetSkuInfoRequest(request: GetSkuInfoRequest): GetSkuInfoResponse {
    log(IapLog.channelName, NiaLogLevel.VERBOSE) {
      "[SkuInfoProvider] Looking up sku info for requested skus"
    }

    // A null client means the connection attempt failed, and the request is answered with an
    // unsuccessful response instead of querying.
    val billingClient = billingClientWrapper.lazyConnectBillingClient()
    if (billingClient == null) {
      log(IapLog.channelName, NiaLogLevel.ERROR) {
        "[SkuInfoProvider] Unable to look up sku info because billing client failed to connect"
      }
      return GetSkuInfoResponse(listOf(), false)
    }

    val skuDataList = request.SkuDataList
    val skuDetailsMap = tryGetSkuDetailsMap(billingClient, skuDataList)

    if (skuDetailsMap == null) {
      log(IapLog.channelName, NiaLogLevel.ERROR) {
        "[SkuInfoProvider] Failed to obtain sku details for requested skus"
      }
      return GetSkuInfoResponse(listOf(), false)
    }

    // Items follow the map's insertion order, so in-app items come before subscription items. SKUs
    // that Play did not return are simply absent rather than reported as errors.
    val purchasableItemDetailsList =
      skuDetailsMap.values.map { skuDetails ->
        PurchasableItemDetails(
          ItemId = skuDetails.sku,
          Title = skuDetails.title,
          Description = skuDetails.description,
          PriceE6 = skuDetails.priceAmountMicros.toString(),
          FormattedPrice = skuDetails.price,
          CurrencyCode = skuDetails.priceCurrencyCode,
          IsSubscription = skuDetails.type == BillingClient.SkuType.SUBS,
          SubscriptionPeriod = skuDetails.subscriptionPeriod
        )
      }

    return GetSkuInfoResponse(
      purchasableItemDetailsList,
      true
    )
  }
}
