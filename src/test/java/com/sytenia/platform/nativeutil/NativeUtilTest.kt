/*
 * Tests the native messaging utilities without an activity. The NiaLog bridge forwards log lines
 * to a ManagedLogs sink, filtered by a default level and by per-channel levels. ManagedProxy
 * routes incoming mode, type, id and JSON messages to registered handlers and sends requests of
 * its own, matching their responses by id. Greeting and Reply are the serializable payloads, and
 * their property names become the JSON keys. Results are read back as the lines and messages that
 * ManagedLogs and ManagedReceiver collected, and as output from captureLogs.
 */
package com.sytenia.platform.nativeutil

import com.sytenia.ManagedLogs
import com.sytenia.ManagedReceiver
import com.sytenia.Message
import com.sytenia.captureLogs
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeUtilTest {
    @Serializable
    data class Greeting(val Name: String)

    @Serializable
    data class Reply(val Text: String)

    @Test
    fun logBridgeRoutesLevelsByNameWithChannelOverrides() {
        val logs = ManagedLogs()
        /**
         * hasStarted is kept on the class, not the instance; resetting it lets this test's start
         * take effect even if the bridge was started before.
         */
        NiaLogManagedApi.hasStarted = false
        val api = NiaLogManagedApi()
        api.start(logs)
        api.start(ManagedLogs())  // a second start is ignored in this release build
        api.setDefaultMaxLogLevel("WARNING")
        /**
         * LOUD is not a level name; the expected output shows the default stays at WARNING.
         */
        api.setDefaultMaxLogLevel("LOUD")
        api.setChannelMaxLogLevel("Mute", "OFF")
        /**
         * Setting a channel level logs a change line on that channel at INFO, which the next
         * assert checks before the lines are cleared.
         */
        api.setChannelMaxLogLevel("Chatty", "INFO")
        assertTrue(logs.has("Chatty INFO Changed max log level from"))
        logs.lines.clear()

        NiaLog.warning { "default warning" }
        NiaLog.info { "default info" }
        NiaLog.errorToChannel("Mute") { "mute error" }
        NiaLog.infoToChannel("Chatty") { "chatty info" }
        NiaLog.infoToChannel("Other") { "other info" }
        NiaLog.log("Chatty", NiaLogLevel.VERBOSE) { "chatty verbose" }

        /**
         * Only two lines pass. Default info is above WARNING. Mute is OFF, so even its error is
         * dropped. Other falls back to the WARNING default. VERBOSE exceeds Chatty's INFO. Each
         * line reads channel, level, text, with an empty channel for the default.
         */
        assertEquals(listOf(" WARNING default warning", "Chatty INFO chatty info"), logs.lines)
    }

    @Test
    fun proxyDispatchesRequestsAndAnswersUnderTheRequestId() {
        val receiver = ManagedReceiver()
        val proxy = ManagedProxy(receiver)
        val oneWay = mutableListOf<Greeting>()
        proxy.registerOneWayNativeRequestHandler<Greeting>("Greet") { oneWay.add(it) }
        proxy.registerTwoWayNativeRequestHandler<Greeting, Reply>("Ask") { request, respond ->
            respond(Reply("Hello " + request.Name))
        }

        // A one-way request calls its handler with the decoded payload and sends nothing back.
        proxy.receiveMessage("OneWayRequest", "Greet", 4, """{"Name":"Ann"}""")
        proxy.receiveMessage("TwoWayRequest", "Ask", 9, """{"Name":"Bob"}""")

        assertEquals(listOf(Greeting("Ann")), oneWay)
        // The two-way reply goes out as a Response with the request's type and id 9, and its JSON
        // is built from Reply.
        assertEquals(listOf(Message("Response", "Ask", 9, """{"Text":"Hello Bob"}""")), receiver.messages)
    }

    @Test
    fun proxySendsItsOwnRequestsAndHandsOnTheirResponses() {
        val logs = captureLogs()
        val receiver = ManagedReceiver()
        val proxy = ManagedProxy(receiver)
        val replies = mutableListOf<Reply>()
        // The proxy numbers its outgoing requests from 1 and keeps each callback until a Response
        // with that id arrives.
        proxy.sendTwoWayManagedRequest<Greeting, Reply>("Ask", Greeting("Cy")) { replies.add(it) }
        proxy.sendTwoWayManagedRequest<Greeting, Reply>("Ask", Greeting("Di")) { replies.add(it) }
        assertEquals(listOf(1, 2), receiver.messages.map { it.id })
        assertEquals("""{"Name":"Di"}""", receiver.messages[1].json)

        proxy.receiveMessage("Response", "Ask", 2, """{"Text":"hi Di"}""")
        // A second response for id 2 finds no callback, because the first response used it, and is
        // logged as unhandled.
        proxy.receiveMessage("Response", "Ask", 2, """{"Text":"again"}""")
        // Undecodable JSON for id 1 is logged, and that callback is never called.
        proxy.receiveMessage("Response", "Ask", 1, "not json")

        assertEquals(listOf(Reply("hi Di")), replies)
        assertTrue(logs.has("ERROR Received unhandled response for request ID '2'"))
        assertTrue(logs.has("ERROR Failed to decode given json."))
    }

    @Test
    fun proxyLogsAndDropsWhatItCannotRoute() {
        val logs = captureLogs()
        val receiver = ManagedReceiver()
        val proxy = ManagedProxy(receiver)
        var asked = 0
        proxy.registerTwoWayNativeRequestHandler<Greeting, Reply>("Ask") { _, respond -> asked++; respond(Reply("")) }

        // These three messages fail at different steps (JSON decoding, handler lookup and mode
        // parsing), and none of them calls the handler or sends a reply.
        proxy.receiveMessage("TwoWayRequest", "Ask", 1, "{broken")
        proxy.receiveMessage("TwoWayRequest", "Unknown", 2, "{}")
        proxy.receiveMessage("Sideways", "Ask", 3, """{"Name":"Ed"}""")

        assertEquals(0, asked)
        assertTrue(receiver.messages.isEmpty())
        assertTrue(logs.has("ERROR Failed to decode given json."))
        assertTrue(logs.has("ERROR Received native request with type 'Unknown' but handler has not been registered."))
        assertTrue(logs.has("ERROR Failed to parse given message mode 'Sideways'"))

        // A one-way request for a two-way handler is logged, and the handler still runs.
        proxy.receiveMessage("OneWayRequest", "Ask", 4, """{"Name":"Flo"}""")
        assertEquals(1, asked)
        assertTrue(logs.has("Received one way native request but only found two way native request registered (type 'Ask')"))
    }

    @Test
    fun registeringANameTwiceHitsTheAssert() {
        val logs = captureLogs()
        val proxy = ManagedProxy(ManagedReceiver())
        proxy.registerOneWayNativeRequestHandler("Ping") {}
        assertFalse(logs.has("Assert hit!"))
        // The first registration is silent; registering the same name again hits the fatal assert.
        proxy.registerOneWayNativeRequestHandler("Ping") {}
        assertTrue(logs.has("FATAL Assert hit!"))
    }
}
