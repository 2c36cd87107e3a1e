/*
 * Drives StripePlugin through its method channel as the Flutter host would, against a local token
 * backend, and checks each answer. Each test gets a fresh plugin, attached when the class is
 * built, and its own backend, which is stopped after the test. Late answers come from a discovery
 * timeout or a press on the simulated payment screen. They are reached by advancing Robolectric's
 * main looper or by building that screen from the intent the Terminal started.
 */
package com.norvador.stripe

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import backend.TokenBackend
import com.stripe.cots.simulator.SimulatedContactlessPaymentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StripePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * Port 0 takes a free port, which is read back through backend.address for the serverUrl; only
     * the header "Bearer right" gets a token.
     */
    private val backend = TokenBackend.start(0, "Bearer right")
    private val plugin = StripePlugin().apply { onAttachedToEngine(binding) }

    @After
    fun stop() = backend.stop(0)

    /**
     * Sends a call as the host does and returns its answers, which may come later.
     */
    private fun send(method: String, vararg arguments: Pair<String, Any?>): List<String> {
        // Answers are kept as strings: success values as their text, such as "true", and errors as
        // "CODE: message".
        val answers = mutableListOf<String>()
        messenger.handlers.getValue("com.norvador/stripe").onMethodCall(MethodCall(method, mapOf(*arguments)),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        answers += "$result"
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        answers += "$errorCode: $errorMessage"
                    }

                    override fun notImplemented() {
                        answers += "notImplemented"
                    }
                })
        return answers
    }

    /**
     * The defaults send the backend's own header and simulate, so connectLocal finds a simulated
     * reader and its token fetch succeeds.
     */
    private fun init(simulate: Boolean = true, authHeader: String = "Bearer right") = send("init",
            "serverUrl" to "https://127.0.0.1:${backend.address.port}/", "authHeader" to authHeader,
            "logLevel" to "verbose", "simulate" to simulate)

    /**
     * Collects 1050 and, as Android does, starts the simulated screen that the Terminal asked for, then
     * presses one of its buttons.
     */
    private fun collect(button: Int): List<String> {
        val answers = send("collectPayment", "amount" to 1050)
        // nextStartedActivity is the intent the Terminal started in collectPaymentMethod; setting
        // up the screen from it runs onCreate, which wires the buttons.
        val screen = Robolectric.buildActivity(SimulatedContactlessPaymentActivity::class.java,
                shadowOf(app).nextStartedActivity).setup().get()
        screen.findViewById<View>(button)!!.performClick()
        assertTrue(screen.isFinishing)
        return answers
    }

    @Test
    fun `detaching removes the handler that attaching registered`() {
        assertTrue("com.norvador/stripe" in messenger.handlers)
        plugin.onDetachedFromEngine(binding)
        assertTrue(messenger.handlers.isEmpty())
    }

    @Test
    fun `init needs serverUrl and authHeader and sets up once`() {
        assertEquals(listOf("NO_SERVER_URL: Server URL argument is missing"), send("init", "authHeader" to "a"))
        assertEquals(listOf("NO_AUTH_KEY: Auth header argument is missing"), send("init", "serverUrl" to "b"))
        assertEquals(listOf("true"), init())
        // A second init with a wrong header still answers true, and connectLocal then gets a
        // token, so the first set-up is kept.
        assertEquals(listOf("true"), init(authHeader = "Bearer wrong"))
        assertEquals(listOf("true"), send("connectLocal"))
    }

    @Test
    fun `connectLocal connects the simulated reader until disconnect`() {
        init()
        assertEquals(listOf("false"), send("isConnected"))
        assertEquals(listOf("true"), send("connectLocal"))
        assertEquals(listOf("true"), send("isConnected"))
        assertEquals(listOf("true"), send("disconnect"))
        assertEquals(listOf("false"), send("isConnected"))
        assertEquals(listOf("NOT_CONNECTED_TO_READER: No reader is connected"), send("disconnect"))
    }

    @Test
    fun `connectLocal answers the error when the backend refuses the token`() {
        init(authHeader = "Bearer wrong")
        val answers = send("connectLocal")
        // A simulated discovery ends by itself only when a reader is already connected, so after
        // the token failure it stays open until stopDiscovery.
        send("stopDiscovery")
        assertEquals(listOf("CONNECTION_TOKEN_PROVIDER_ERROR: Failed to load token"), answers)
        assertEquals(listOf("false"), send("isConnected"))
    }

    @Test
    fun `a discovery that finds no reader ends by stopDiscovery or by its timeout`() {
        init(simulate = false)
        // With no discovery running, stopDiscovery answers false; it answers true only while one
        // is open.
        assertEquals(listOf("false"), send("stopDiscovery"))
        val stopped = send("connectLocal")
        assertEquals(listOf("true"), send("stopDiscovery"))
        assertEquals(listOf("false"), send("stopDiscovery"))
        // Cancelling ends the discovery with CANCELED, which reaches the connectLocal call as its
        // late answer.
        assertEquals(listOf("CANCELED: The operation was canceled"), stopped)

        val timedOut = send("connectLocal")
        // The Terminal posts the timeout at timeout × 1000 ms; nothing after 29 s and an answer
        // after 30 s means the discovery timeout is 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(listOf<String>(), timedOut)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("DISCOVERY_TIMED_OUT: No reader was found"), timedOut)
    }

    @Test
    fun `switching NFC off disconnects the reader unexpectedly`() {
        init()
        send("connectLocal")
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF))
        // The broadcast reaches the NFC receiver only when the main looper runs; onNfcOff then
        // drops the reader and tells the listener.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Unexpected reader disconnect") })
        assertEquals(listOf("false"), send("isConnected"))
    }

    @Test
    fun `other methods are not implemented`() {
        assertEquals(listOf("notImplemented"), send("refund"))
    }

    @Test
    fun `collectPayment succeeds once the simulated card is presented and the payment processed`() {
        init()
        send("connectLocal")
        assertEquals(listOf("true"), collect(R.id.build))
        // PaymentIntent is a data class, so a logged intent ends "amount=1050, currency=aud,
        // status=SUCCEEDED)" only after processPayment has set SUCCEEDED.
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("amount=1050, currency=aud, status=SUCCEEDED)") })
    }

    @Test
    fun `collectPayment fails without an amount, a reader or a tap`() {
        init()
        assertEquals(listOf("NO_AMOUNT: Amount argument is missing"), send("collectPayment"))
        // The amount is checked first; once it is given and no reader is connected, the Terminal
        // refuses the payment.
        assertEquals(listOf("NOT_CONNECTED_TO_READER: No reader is connected"), send("collectPayment", "amount" to 1))
        send("connectLocal")
        // The dashboard button sends the canceled message, which comes back as a CANCELED error.
        assertEquals(listOf("CANCELED: The simulated payment was left without paying"), collect(R.id.dashboard))
    }
}
