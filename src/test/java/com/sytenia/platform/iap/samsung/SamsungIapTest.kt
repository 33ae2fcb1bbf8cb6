/*
 * Tests run the Samsung purchase ManagedApi against the IapHelper, which each test resets, fills
 * with three products and leaves in TEST_FAILURE mode until a Start request changes it. As the
 * tests show, a Start request sets the operation mode from its JSON and then redeems items already
 * owned. PurchaseItem answers with a PurchaseResult once the api's RedeemPurchase request has been
 * answered. RedeemPurchase goes out through the ManagedReceiver, whose twoWayRequestAnswer replies
 * at once under the same name and id, and the two volatile fields steer that reply. Ownership is
 * read back from the helper's owned list, and the redeem history from the receiver's messages.
 */
package com.sytenia.platform.iap.samsung

import android.app.Activity
import com.samsung.android.sdk.iap.lib.helper.HelperDefine.OperationMode
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.sytenia.ManagedReceiver
import com.sytenia.captureLogs
import com.sytenia.hexagon.HexagonActivity
import com.sytenia.waitUntil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SamsungIapTest {
    private lateinit var activity: Activity
    private lateinit var store: IapHelper
    private val receiver = ManagedReceiver()
    private val api = ManagedApi()
    private var nextId = 0
    @Volatile private var redeemSucceeds = true
    @Volatile private var redeemReply: String? = null

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HexagonActivity::class.java).setup().get()
        // The api acts on this same instance, as the mode checks on store show, so the reset and
        // products made here are what it sees.
        store = IapHelper.getInstance(activity)
        store.reset()
        // Starting in TEST_FAILURE lets tests see when a Start request has changed the mode, and
        // lets the dispose test prove that no Start was applied.
        store.setOperationMode(OperationMode.OPERATION_MODE_TEST_FAILURE)
        // The last argument marks consumables: gems is consumed after its redeem, while map and
        // the subscription vip stay owned.
        store.addProduct("gems", "Gems", "A pile of gems", 0.99, "$0.99", "USD", "item", true)
        store.addProduct("map", "Map", "The old map", 2.0, "$2.00", "USD", "item", false)
        store.addProduct("vip", "VIP", "Monthly VIP", 4.99, "$4.99", "USD", "subscription", false)
        // The managed layer answers each RedeemPurchase request.
        receiver.twoWayRequestAnswer = { request ->
            api.receiveMessage("Response", request.name, request.id, redeemReply ?: """{"Succeeded":$redeemSucceeds}""")
        }
        api.start(receiver, activity)
    }

    private fun send(mode: String, request: String, json: String): Int {
        val id = ++nextId
        api.receiveMessage(mode, request, id, json)
        return id
    }

    /**
     * Start is one-way, so this polls the helper until the mode switch is visible before the test
     * goes on.
     */
    private fun startInTestMode() {
        send("OneWayRequest", "Start", """{"OperationMode":"Test"}""")
        waitUntil { store.operationMode == OperationMode.OPERATION_MODE_TEST }
    }

    private fun purchase(sku: String) =
        receiver.awaitResponse(send("TwoWayRequest", "PurchaseItem", """{"SkuId":"$sku","DeveloperPayload":"player-7"}"""))

    /**
     * Reads all owned item ids. This relies on the callback running before getOwnedList returns;
     * otherwise items would stay empty.
     */
    private fun owned(): List<String> {
        var items = listOf<OwnedProductVo>()
        store.getOwnedList("all") { _, list -> items = list }
        return items.map { it.itemId }
    }

    /**
     * Pays for items directly through the helper, bypassing the api, so they are owned without any
     * redeem being sent.
     */
    private fun ownAlready(vararg itemIds: String) = itemIds.forEach {
        store.completeNextPayment()
        store.startPayment(it, "") { _, _ -> }
    }

    /**
     * The SkuId of every RedeemPurchase the api sent, in sending order.
     */
    private fun redeemedSkus() = receiver.messages.filter { it.name == "RedeemPurchase" }
        .map { Json.parseToJsonElement(it.json).jsonObject["SkuId"]!!.jsonPrimitive.content }

    @Test
    fun startSetsTheModeRegistersRequestsAndRedeemsOwnedItems() {
        // gems is owned before Start, so the Start request alone redeems and consumes it.
        ownAlready("gems")
        startInTestMode()
        receiver.awaitRequest("RedeemPurchase")
        waitUntil { owned().isEmpty() }
        assertEquals(listOf("gems"), redeemedSkus())
        // Purchases are still answered after the start redeem; map is unpaid, so the result is
        // UserCancelled.
        assertEquals("""{"PurchaseResult":"UserCancelled"}""", purchase("map"))
    }

    @Test
    fun unknownOperationModeIsFatalAndFallsBackToProduction() {
        val logs = captureLogs()
        // An unknown mode hits the fatal assert, and the helper ends up in PRODUCTION rather than
        // the TEST_FAILURE it started in.
        send("OneWayRequest", "Start", """{"OperationMode":"Staging"}""")
        logs.await("FATAL Assert hit!\nInvalid value provided for operation mode: 'Staging'")
        waitUntil { store.operationMode == OperationMode.OPERATION_MODE_PRODUCTION }
    }

    @Test
    fun skuInfoListsTheAskedItems() {
        startInTestMode()
        // The response is compared as an exact string, so here the items come back in the asked
        // order, and Price is the decimal price written as text.
        val id = send("TwoWayRequest", "GetSkuInfo", """{"SkuIds":["gems","vip"]}""")
        assertEquals(
            """{"Items":[""" +
                """{"ItemId":"gems","Title":"Gems","Description":"A pile of gems","Price":"0.99","FormattedPrice":"$0.99","CurrencyCode":"USD","IsSubscription":false},""" +
                """{"ItemId":"vip","Title":"VIP","Description":"Monthly VIP","Price":"4.99","FormattedPrice":"$4.99","CurrencyCode":"USD","IsSubscription":true}""" +
                """],"Succeeded":true}""",
            receiver.awaitResponse(id))
    }

    @Test
    fun unpaidPurchaseIsCancelledAndUnknownItemIsNotAvailable() {
        startInTestMode()
        assertEquals("""{"PurchaseResult":"UserCancelled"}""", purchase("gems"))
        // An unknown sku gives SkuNotAvailable here, while an unpaid one gives UserCancelled;
        // neither leaves anything owned or redeemed.
        assertEquals("""{"PurchaseResult":"SkuNotAvailable"}""", purchase("gone"))
        assertTrue(owned().isEmpty())
        assertTrue(redeemedSkus().isEmpty())
    }

    @Test
    fun paidPurchaseIsRedeemedAndConsumablesConsumed() {
        startInTestMode()
        store.completeNextPayment()
        assertEquals("""{"PurchaseResult":"Success"}""", purchase("gems"))
        store.completeNextPayment()
        assertEquals("""{"PurchaseResult":"Success"}""", purchase("map"))

        assertEquals(listOf("gems", "map"), redeemedSkus())
        // Both items are redeemed in order, but only map remains owned, because gems is
        // consumable.
        assertEquals(listOf("map"), owned())
    }

    @Test
    fun failedRedeemFailsThePurchaseAndKeepsTheItemOwned() {
        startInTestMode()
        redeemSucceeds = false
        store.completeNextPayment()
        assertEquals("""{"PurchaseResult":"Failure"}""", purchase("gems"))
        // The failed redeem leaves gems owned and unconsumed.
        assertEquals(listOf("gems"), owned())

        // A reply that reads as no response fails the redeem too.
        redeemReply = "null"
        // The "null" reply fails map's redeem as well, so both items stay owned.
        store.completeNextPayment()
        assertEquals("""{"PurchaseResult":"Failure"}""", purchase("map"))
        assertEquals(listOf("gems", "map"), owned())
    }

    @Test
    fun onResumeRedeemsOwnedItemsAndRetriesFailedOnes() {
        // Both items are owned before Start, and redeems are set to fail, so Start's pass sends
        // two redeems and consumes neither item.
        ownAlready("gems", "vip")
        redeemSucceeds = false
        startInTestMode()
        waitUntil { redeemedSkus().size == 2 }
        assertEquals(listOf("gems", "vip"), owned())

        // An OnResume that comes while the start's query still runs is skipped, so send until one is taken.
        redeemSucceeds = true
        // Each loop sends OnResume, waits 20 ms, then checks ownership. It ends once gems is
        // consumed, while vip stays owned because it is not consumable.
        waitUntil {
            send("OneWayRequest", "OnResume", "")
            Thread.sleep(20)
            owned() == listOf("vip")
        }
        // Exactly one OnResume was taken, so each item has been redeemed twice in total.
        assertEquals(listOf("gems", "vip", "gems", "vip"), redeemedSkus())
    }

    @Test
    fun managedApiDropsMessagesBeforeStartAndAfterDispose() {
        val logs = captureLogs()
        // A never-started api logs the Start request and drops it.
        ManagedApi().receiveMessage("OneWayRequest", "Start", 1, """{"OperationMode":"Test"}""")
        logs.await("IAP ERROR Received call to ManagedApi.receiveMessage before ManagedApi.start")

        api.dispose()
        api.start(receiver, activity)
        send("OneWayRequest", "Start", """{"OperationMode":"Test"}""")
        assertTrue(logs.has("FATAL Assert hit!\nManagedApi.start called after ManagedApi has been disposed"))
        assertTrue(logs.has("FATAL Assert hit!\nManagedApi.receiveMessage called after ManagedApi has been disposed"))
        Thread.sleep(200)
        // After dispose the Start request is ignored, so the mode keeps the TEST_FAILURE value set
        // in setUp.
        assertEquals(OperationMode.OPERATION_MODE_TEST_FAILURE, store.operationMode)
    }
}
