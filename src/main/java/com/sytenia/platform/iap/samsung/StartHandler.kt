/*
 * Handles the one-way native START request: it sets the Samsung IAP operation mode, then starts
 * the purchase query, SKU info and purchase handlers in that order. initialize must run once
 * before start, and start may run only once; NiaAssert checks both using the two flags.
 */
package com.sytenia.platform.iap.samsung

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.samsung.android.sdk.iap.lib.helper.HelperDefine.OperationMode
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

internal class StartHandler(
  private val managedProxy: ManagedProxy,
  private val iapScope: CoroutineScope,
  private val activity: Activity,
  private val iapHelper: IapHelper,
  private val queryPurchaseHandler: QueryPurchaseHandler,
  private val skuInfoProvider: SkuInfoProvider,
  private val purchaseHandler: PurchaseHandler,
) {
    /**
     * The property name OperationMode is also the serialized key expected in the request payload.
     */
    @Serializable
    internal data class StartRequest(
      val OperationMode: String,
    )

    private var hasInitialized = false

    fun initialize() {
        NiaAssert.that(!hasInitialized)
        hasInitialized = true
        // START requests decoded as StartRequest are routed to start.
        managedProxy.registerOneWayNativeRequestHandler<StartRequest>(IapRequestTypes.START, ::start)
    }

    /**
     * Maps the mode string to the SDK enum; for example, "Test" gives OPERATION_MODE_TEST.
     */
    fun getOperationMode(operationModeStr: String): OperationMode =
        when (operationModeStr) {
            "Production" -> OperationMode.OPERATION_MODE_PRODUCTION
            "Test" -> OperationMode.OPERATION_MODE_TEST
            "TestFailure" -> OperationMode.OPERATION_MODE_TEST_FAILURE
            else -> {
                // An unknown string fails the assertion and, if execution continues, falls back to
                // production mode.
                NiaAssert.fail("Invalid value provided for operation mode: '$operationModeStr'")
                OperationMode.OPERATION_MODE_PRODUCTION
            }
        }

    private var hasStarted = false

  internal fun start(request: StartRequest) {
    NiaAssert.that(hasInitialized)
    NiaAssert.that(!hasStarted)
    hasStarted = true

    IapLog.verbose { "Setting Samsung OperationMode to '${request.OperationMode}'" }
    val operationMode = getOperationMode(request.OperationMode)
    // The mode is set before the handlers below are started.
    iapHelper.setOperationMode(operationMode)

    queryPurchaseHandler.start()
    skuInfoProvider.start()
    purchaseHandler.start()

    IapLog.verbose { "IAP native started successfully" }
  }
}
