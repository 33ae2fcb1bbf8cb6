/*
 * Tests run the Google Play purchase ManagedApi against the in-memory PlayStore, and each test
 * sets and inspects its products, its next purchase outcome and its owned purchases. Requests go
 * in through receiveMessage under a fresh id. The api's own RedeemPurchase requests come out to
 * the ManagedReceiver, whose twoWayRequestAnswer feeds a Response straight back under the same
 * name and id. The two volatile fields steer that reply from the test body, so a redeem can
 * succeed, fail, or get a reply that reads as none. Results are checked as exact JSON answers, as
 * the list of redeem requests, and as what PlayStore still owns.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase.PurchaseState
import com.sytenia.ManagedReceiver
import com.sytenia.captureLogs
import com.sytenia.hexagon.HexagonActivity
import com.sytenia.waitUntil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePlayIapTest {
    private lateinit var activity: Activity
    private val receiver = ManagedReceiver()
    private val api = ManagedApi()
    private var nextId = 0
    /**
     * Volatile so that a change made in the test body is seen by the answer callback. false makes
     * every redeem reply {"Succeeded":false}.
     */
    @Volatile private var redeemSucceeds = true
    /**
     * When non-null, this is sent verbatim as the redeem reply instead of the Succeeded object;
     * "null" gives a reply that parses as no response.
     */
    @Volatile private var redeemReply: String? = null

    @Before
    fun start() {
        activity = Robolectric.buildActivity(HexagonActivity::class.java).setup().get()
        // PlayStore state is global, so it is reset before products are added; otherwise purchases
        // owned by an earlier test would leak into this one.
        PlayStore.reset()
        // The price 990_000 comes back as PriceE6 "990000" next to the formatted "$0.99". The
        // empty last argument is the subscription period, which an in-app product lacks.
        PlayStore.addProduct("gems", SkuType.INAPP, "Gems", "A pile of gems", 990_000, "$0.99", "USD", "")
        PlayStore.addProduct("vip", SkuType.SUBS, "VIP", "Monthly VIP", 4_990_000, "$4.99", "USD", "P1M")
        // The managed layer answers each RedeemPurchase request.
        receiver.twoWayRequestAnswer = { request ->
            api.receiveMessage("Response", request.name, request.id, redeemReply ?: """{"Succeeded":$redeemSucceeds}""")
        }
        // The answer hook is set before start, so no RedeemPurchase can reach the receiver
        // unanswered.
        api.start(receiver, activity)
    }

    /**
     * Returns the id so that callers can await its response or check that none arrived.
     */
    private fun send(mode: String, request: String, json: String): Int {
        val id = ++nextId
        api.receiveMessage(mode, request, id, json)
        return id
    }

    /**
     * Buys the sku as a non-subscription with a fixed payload and blocks for the PurchaseResult
     * answer.
     */
    private fun purchase(sku: String) =
        receiver.awaitResponse(send("TwoWayRequest", "PurchaseItem", """{"SkuId":"$sku","IsSubscription":false,"DeveloperPayload":"player-7"}"""))

    /**
     * Only the api's outgoing RedeemPurchase requests; responses to the test's own requests are
     * filtered out.
     */
    private fun redeemRequests() = receiver.messages.filter { it.name == "RedeemPurchase" }

    @Test
    fun skuInfoListsTheAskedSkusOfBothTypes() {
        val logs = captureLogs()
        // Malformed JSON is logged and never answered; the final assertNull on this id checks
        // that.
        val bad = send("TwoWayRequest", "GetSkuInfo", "{not json")
        logs.await("ERROR Failed to decode given json.")
        val id = send("TwoWayRequest", "GetSkuInfo",
            """{"SkuDataList":[{"SkuId":"gems","IsSubscription":false},{"SkuId":"vip","IsSubscription":true},{"SkuId":"gone","IsSubscription":false}]}""")

        // "gone" is not a PlayStore product, so only gems and vip come back. The items are
        // compared as a set, so their order is not asserted.
        val response = Json.parseToJsonElement(receiver.awaitResponse(id)).jsonObject
        assertEquals("true", response["Succeeded"].toString())
        assertEquals(
            setOf(
                """{"ItemId":"gems","Title":"Gems","Description":"A pile of gems","PriceE6":"990000","FormattedPrice":"$0.99","CurrencyCode":"USD","IsSubscription":false,"SubscriptionPeriod":""}""",
                """{"ItemId":"vip","Title":"VIP","Description":"Monthly VIP","PriceE6":"4990000","FormattedPrice":"$4.99","CurrencyCode":"USD","IsSubscription":true,"SubscriptionPeriod":"P1M"}""",
            ),
            Json.parseToJsonElement(response["Items"].toString()).let { items -> (items as List<*>).map { it.toString() }.toSet() })
        assertNull(receiver.response(bad))
    }

    @Test
    fun unpaidPurchaseIsCancelledAndUnknownSkuFails() {
        // Without completeNextPurchase the purchase is reported as UserCancelled, and an unknown
        // sku is reported as Failure; neither sends a redeem or leaves anything owned.
        assertEquals("""{"PurchaseResult":"UserCancelled"}""", purchase("gems"))
        assertEquals("""{"PurchaseResult":"Failure"}""", purchase("gone"))
        assertTrue(redeemRequests().isEmpty())
        assertTrue(PlayStore.ownedPurchases(SkuType.INAPP).isEmpty())
    }

    @Test
    fun paidPurchaseIsRedeemedThenConsumed() {
        PlayStore.completeNextPurchase(PurchaseState.PURCHASED)
        // PURCHASED leads to exactly one RedeemPurchase. Success comes back after the redeem
        // reply, and the purchase is then consumed, so nothing stays owned.
        assertEquals("""{"PurchaseResult":"Success"}""", purchase("gems"))

        val redeem = Json.parseToJsonElement(redeemRequests().single().json).jsonObject
        assertEquals("gems", redeem["SkuId"]!!.jsonPrimitive.content)
        val purchaseData = Json.parseToJsonElement(redeem["PurchaseData"]!!.jsonPrimitive.content).jsonObject
        // PurchaseData is carried as a JSON string and parsed a second time; its orderId must
        // equal the redeem's PurchaseId.
        assertEquals(redeem["PurchaseId"], purchaseData["orderId"])
        assertTrue(PlayStore.ownedPurchases(SkuType.INAPP).isEmpty())
    }

    @Test
    fun failedRedeemFailsThePurchaseAndKeepsItOwned() {
        val logs = captureLogs()
        redeemSucceeds = false
        PlayStore.completeNextPurchase(PurchaseState.PURCHASED)
        // A false redeem reply turns the purchase into Failure and leaves it unconsumed, so it
        // stays owned for a later retry.
        assertEquals("""{"PurchaseResult":"Failure"}""", purchase("gems"))
        assertEquals(1, redeemRequests().size)
        assertEquals("gems", PlayStore.ownedPurchases(SkuType.INAPP).single().sku)

        // A reply that reads as no response fails the next try; the one after redeems it.
        redeemReply = "null"
        // OnResume retries the owned purchase. With the "null" reply this second redeem fails too,
        // which gives two failure log lines in total.
        send("OneWayRequest", "OnResume", "")
        waitUntil { logs.lines.count { it.contains("Sku 'gems' failed to be redeemed") } == 2 }
        redeemReply = null
        redeemSucceeds = true
        // With a succeeding reply, the third redeem goes through and the purchase is consumed.
        send("OneWayRequest", "OnResume", "")
        waitUntil { PlayStore.ownedPurchases(SkuType.INAPP).isEmpty() }
        // Three redeems in all: one from the purchase and one for each OnResume.
        assertEquals(3, redeemRequests().size)
    }

    @Test
    fun pendingPurchaseIsDeferredThenRedeemedOnResume() {
        PlayStore.completeNextPurchase(PurchaseState.PENDING)
        // PENDING is reported as PurchaseDeferred and sends no redeem, and the purchase stays
        // owned in the PENDING state.
        assertEquals("""{"PurchaseResult":"PurchaseDeferred"}""", purchase("gems"))
        assertTrue(redeemRequests().isEmpty())
        assertEquals(PurchaseState.PENDING, PlayStore.ownedPurchases(SkuType.INAPP).single().purchaseState)

        // Once the store completes the purchase, the next OnResume finds it purchased, redeems it
        // and consumes it.
        PlayStore.completePendingPurchases("gems")
        send("OneWayRequest", "OnResume", "")
        receiver.awaitRequest("RedeemPurchase")
        waitUntil { PlayStore.ownedPurchases(SkuType.INAPP).isEmpty() }
    }

    @Test
    fun managedApiDropsMessagesBeforeStartAndAfterDispose() {
        val logs = captureLogs()
        val unstarted = ManagedApi()
        unstarted.receiveMessage("TwoWayRequest", "GetSkuInfo", 1, """{"SkuDataList":[]}""")
        logs.await("IAP ERROR [ManagedApi] Received call to ManagedApi.receiveMessage before ManagedApi.start")

        // After dispose, both start and receiveMessage hit a fatal assert. The sleep gives any
        // stray work time to reach the receiver before the test checks that nothing arrived.
        api.dispose()
        api.start(receiver, activity)
        send("TwoWayRequest", "GetSkuInfo", """{"SkuDataList":[]}""")
        assertTrue(logs.has("FATAL Assert hit!\n[ManagedApi] ManagedApi.start called after ManagedApi has been disposed"))
        assertTrue(logs.has("FATAL Assert hit!\n[ManagedApi] ManagedApi.receiveMessage called after ManagedApi has been disposed"))
        Thread.sleep(200)
        assertTrue(receiver.messages.isEmpty())
    }
}
