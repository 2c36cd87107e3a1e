/*
 * Runs the plugin end to end as a script, not a check. It starts the token backend, attaches
 * StripePlugin to a fresh messenger, and sends init, connectLocal, collectPayment, isConnected and
 * disconnect in that order, printing each answer as "method -> result". Between calls it drives
 * Robolectric by hand: it advances the main looper so a pending discovery can time out, and it
 * builds the started payment screen to press a button. Nothing is asserted.
 */
package com.norvador.stripe

import android.os.Looper
import android.view.View
import backend.TokenBackend
import com.stripe.cots.simulator.SimulatedContactlessPaymentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: does the host's part, with the token backend running, and prints each answer. Its settings
 * are system properties (README).
 */
@RunWith(RobolectricTestRunner::class)
class StripeExample {
    @Test
    fun run() {
        // The serverUrl default is built from this port, so setting port alone keeps the client
        // and the backend in step.
        val port = System.getProperty("port", "8443").toInt()
        val authorization = System.getProperty("authorization", "Bearer example")
        val backend = TokenBackend.start(port, authorization)
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        StripePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))

        fun send(method: String, vararg arguments: Pair<String, Any?>) {
            messenger.handlers.getValue("com.norvador/stripe").onMethodCall(MethodCall(method, mapOf(*arguments)),
                    object : MethodChannel.Result {
                        override fun success(result: Any?) = println("$method -> $result")

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                                println("$method -> error $errorCode: $errorMessage")

                        override fun notImplemented() = println("$method -> not implemented")
                    })
        }

        // authHeader defaults to the value the backend expects, so the token fetch gets 200 unless
        // either property is changed.
        send("init", "serverUrl" to System.getProperty("serverUrl", "https://127.0.0.1:$port/"),
                "authHeader" to System.getProperty("authHeader", authorization), "simulate" to System.getProperty("simulate", "true").toBoolean())
        send("connectLocal")
        // A discovery that finds no reader answers when it times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        send("collectPayment", "amount" to System.getProperty("amount", "1050").toInt())
        // Android starts the simulated tap-to-pay screen that the Terminal asked for.
        shadowOf(app).nextStartedActivity?.let {
            val screen = Robolectric.buildActivity(SimulatedContactlessPaymentActivity::class.java, it).setup().get()
            // button=dashboard presses the leave button, so collectPayment answers with the cancel
            // error; any other value presents the card.
            screen.findViewById<View>(if (System.getProperty("button", "build") == "dashboard") R.id.dashboard else R.id.build)!!
                    .performClick()
        }
        send("isConnected")
        send("disconnect")
        // stop(0) closes the server without waiting for open exchanges.
        backend.stop(0)
    }
}
