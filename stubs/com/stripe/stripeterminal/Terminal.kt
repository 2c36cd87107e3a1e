// Stand-in for the Stripe Terminal SDK (a payment service and a card-reader device, not served here).
package com.stripe.stripeterminal

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import com.stripe.cots.callbacks.PaymentCallbacks
import com.stripe.cots.simulator.SimulatedContactlessPaymentActivity
import com.stripe.stripeterminal.external.callable.*
import com.stripe.stripeterminal.external.models.*
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.log.LogLevel
import java.util.UUID

object TerminalApplicationDelegate {
    /**
     * Called from Application.onCreate, that is once per process: no Terminal is set up yet. Watches the
     * NFC adapter, which the phone's own reader needs.
     */
    @JvmStatic
    fun onCreate(application: Application) {
        Terminal.instance = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON) == NfcAdapter.STATE_OFF) {
                    Terminal.instance?.onNfcOff()
                }
            }
        }
        application.registerReceiver(
                receiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED), Context.RECEIVER_EXPORTED)
    }
}

class Terminal private constructor(
    private val context: Context,
    val logLevel: LogLevel,
    private val tokenProvider: ConnectionTokenProvider,
    private val listener: TerminalListener
) {
    companion object {
        internal var instance: Terminal? = null

        @JvmStatic
        fun isInitialized() = instance != null

        @JvmStatic
        fun initTerminal(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener) {
            instance = Terminal(context, logLevel, tokenProvider, listener)
        }

        @JvmStatic
        fun getInstance() = instance ?: throw IllegalStateException("initTerminal must be called first")
    }

    private val handler = Handler(Looper.getMainLooper())
    private var reader: Reader? = null

    val connectionStatus
        get() = if (reader == null) ConnectionStatus.NOT_CONNECTED else ConnectionStatus.CONNECTED

    fun discoverReaders(config: DiscoveryConfiguration, listener: DiscoveryListener, callback: Callback): Cancelable {
        val discovery = Operation { e -> if (e == null) callback.onSuccess() else callback.onFailure(e) }
        if (config.isSimulated) {
            listener.onUpdateDiscoveredReaders(listOf(Reader("SIMULATED-" + UUID.randomUUID())))
            if (reader != null) discovery.end(null)
        } else {
            // A timeout of 0 posts the timeout with no delay, so the discovery fails at once; the
            // Stripe SDK reads 0 as no timeout.
            handler.postDelayed(discovery, config.timeout * 1000L)
        }
        return discovery
    }

    fun connectLocalMobileReader(
        reader: Reader,
        config: ConnectionConfiguration.LocalMobileConnectionConfiguration,
        callback: ReaderCallback
    ) {
        // The token is fetched but never used, so any success connects, whereas the Stripe SDK
        // uses it to connect to Stripe.
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                this@Terminal.reader = reader
                callback.onSuccess(reader)
            }

            override fun onFailure(e: ConnectionTokenException) {
                callback.onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message!!))
            }
        })
    }

    fun disconnectReader(callback: Callback) {
        if (reader == null) return callback.onFailure(notConnected())
        reader = null
        callback.onSuccess()
    }

    fun createPaymentIntent(params: PaymentIntentParameters, callback: PaymentIntentCallback) {
        if (reader == null) return callback.onFailure(notConnected())
        // The intent is made here with a random id, where the Stripe SDK creates it through
        // Stripe's API.
        callback.onSuccess(PaymentIntent("pi_" + UUID.randomUUID(), params.amount, params.currency,
                PaymentIntentStatus.REQUIRES_PAYMENT_METHOD))
    }

    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        val collection = Operation { e ->
            if (e != null) return@Operation callback.onFailure(e)
            paymentIntent.status = PaymentIntentStatus.REQUIRES_CONFIRMATION
            callback.onSuccess(paymentIntent)
        }
        SimulatedContactlessPaymentActivity.callbacks = object : PaymentCallbacks {
            override fun onCallback() = collection.end(null)

            override fun onParcelableResult(parcelError: Parcelable) = collection.end(
                    TerminalException(TerminalErrorCode.CANCELED, (parcelError as Bundle).getString("message")!!))
        }
        context.startActivity(Intent(context, SimulatedContactlessPaymentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return collection
    }

    fun processPayment(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        if (paymentIntent.status != PaymentIntentStatus.REQUIRES_CONFIRMATION) {
            return callback.onFailure(TerminalException(TerminalErrorCode.UNEXPECTED_INTENT_STATUS,
                    "Payment intent ${paymentIntent.id} is ${paymentIntent.status}"))
        }
        // Succeeds with no card or network step, while the Stripe SDK sends the payment to Stripe
        // to confirm.
        paymentIntent.status = PaymentIntentStatus.SUCCEEDED
        callback.onSuccess(paymentIntent)
    }

    internal fun onNfcOff() {
        val lost = reader ?: return
        reader = null
        listener.onUnexpectedReaderDisconnect(lost)
    }

    private fun notConnected() = TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")

    /**
     * A discovery or a collection: it ends once, with null for success or the error. Run as a Runnable, it
     * times out.
     */
    private inner class Operation(private val onEnd: (TerminalException?) -> Unit) : Cancelable, Runnable {
        override var isCompleted = false

        fun end(error: TerminalException?) {
            if (isCompleted) return
            isCompleted = true
            handler.removeCallbacks(this)
            onEnd(error)
        }

        override fun run() = end(TerminalException(TerminalErrorCode.DISCOVERY_TIMED_OUT, "No reader was found"))

        override fun cancel(callback: Callback) {
            callback.onSuccess()
            end(TerminalException(TerminalErrorCode.CANCELED, "The operation was canceled"))
        }
    }
}
