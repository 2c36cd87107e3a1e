/*
 * Receives Flutter method calls and drives the Stripe Terminal SDK through setup, reader discovery
 * and connection, and a three-step payment. onMethodCall checks arguments and dispatches, and each
 * private step passes the same Result on to the next SDK callback, so a chain is answered at its
 * last step or at its first failure. The simulate flag set by init is read later by discovery, and
 * discoveryCancelable lets stopDiscovery cancel a discovery started by connectLocal. init has to
 * run first, since every other call goes through Terminal.getInstance().
 */
package com.norvador.stripe

import android.content.Context
import androidx.annotation.NonNull
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryMethod
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import timber.log.Timber

/**
 * Bridges the "com.norvador/stripe" method channel to the Stripe Terminal SDK. Most calls answer their
 * Result later, from an SDK callback, after onMethodCall has returned.
 */
class StripePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * The same location id goes into both the discovery and the connection configuration.
     */
    companion object {
        private const val LOCATION_ID = "{{LOCATION_ID}}"
    }

    private lateinit var channel: MethodChannel
    /**
     * Application context taken on attach, then handed to the terminal by init.
     */
    private lateinit var context: Context

    /**
     * Read by discover; false until init sets it, and an init call without a simulate argument
     * resets it to false.
     */
    private var simulate = false
    /**
     * Latest discovery handle, kept for stopDiscovery; each connectLocal call overwrites it.
     */
    private var discoveryCancelable: Cancelable? = null
    private var collectCancelable: Cancelable? = null

    /**
     * The channel name here must match the one the Dart caller uses, or no calls arrive.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.norvador/stripe")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Argument errors are answered at once and return before any SDK call is made.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                val serverUrl = call.argument<String>("serverUrl")
                // A missing serverUrl is reported as NO_SERVER_URL and no terminal setup is
                // attempted.
                if (serverUrl == null) {
                    result.error("NO_SERVER_URL", "Server URL argument is missing", null)
                    return
                }

                val authHeader = call.argument<String>("authHeader")
                if (authHeader == null) {
                    result.error("NO_AUTH_KEY", "Auth header argument is missing", null)
                    return
                }

                // Any other or missing value, e.g. "debug" or null, falls back to LogLevel.NONE,
                // which turns SDK logging off.
                val logLevel = when (call.argument<String>("logLevel")) {
                    "verbose" -> LogLevel.VERBOSE
                    "info" -> LogLevel.INFO
                    "warning" -> LogLevel.WARNING
                    "error" -> LogLevel.ERROR
                    else -> LogLevel.NONE
                }

                simulate = call.argument<Boolean>("simulate") ?: false

                init(serverUrl, authHeader, logLevel, result)
            }
            "isConnected" -> {
                isConnected(result)
            }
            "connectLocal" -> {
                discover(result)
            }
            "stopDiscovery" -> {
                stopDiscovery(result)
            }
            "disconnect" -> {
                disconnect(result)
            }
            "collectPayment" -> {
                // Read as Int from the channel and widened to Long for the SDK; the amount is in
                // the currency's smallest unit, so 1050 means 10.50 AUD.
                val amount = call.argument<Int>("amount")
                if (amount == null) {
                    result.error("NO_AMOUNT", "Amount argument is missing", null)
                    return
                }

                collectPayment(amount.toLong(), result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Only unhooks the handler; the terminal itself is not torn down.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun init(serverUrl: String, authHeader: String, logLevel: LogLevel, result: Result) {
        // Setup happens only once, so a later init keeps the first server URL, auth header, log
        // level and listener and just reports true. Any Throwable from building the token provider
        // or from initTerminal becomes an UNKNOWN error that carries its message.
        try {
            if (!Terminal.isInitialized()) {
                val tokenProvider = TokenProvider(serverUrl, authHeader)

                Terminal.initTerminal(context, logLevel, tokenProvider, terminalListener)
            }
            result.success(Terminal.isInitialized())
        } catch (e: Throwable) {
            result.error("UNKNOWN", e.message, null)
        }
    }

    private fun isConnected(result: Result) {
        // Any status other than NOT_CONNECTED, including CONNECTING, counts as connected.
        result.success(Terminal.getInstance().connectionStatus != ConnectionStatus.NOT_CONNECTED)
    }

    private fun discover(result: Result) {
        // Looks for local mobile readers for up to 30 seconds, simulated when init asked for it.
        val config = DiscoveryConfiguration(
                30,
                DiscoveryMethod.LOCAL_MOBILE,
                simulate,
                LOCATION_ID
        )

        // Connects to the first reader reported by discovery, once; then only connect answers
        var connecting = false
        discoveryCancelable = Terminal.getInstance().discoverReaders(
                config,
                object : DiscoveryListener {
                    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                        Timber.d("Discovered readers: ${readers.size}")
                        if (connecting || readers.isEmpty()) return
                        connecting = true
                        val reader = readers.first()
                        connect(reader, result)
                    }
                },
                object : Callback {
                    // A discovery that ends normally does not answer the Result; only connect or a
                    // failure does.
                    override fun onSuccess() {
                        Timber.d("Finished discovering readers")
                    }

                    override fun onFailure(e: TerminalException) {
                        Timber.e("Error discovering readers: $e")
                        // Once connecting has started, connect owns the Result, so a later
                        // discovery failure is only logged and does not answer a second time.
                        if (!connecting) result.error(e.errorCode.toString(), e.errorMessage, null)
                    }
                })
    }

    private fun stopDiscovery(result: Result) {
        // Answers false when no discovery was ever started or it has already completed; answers
        // true only after the SDK confirms the cancellation.
        discoveryCancelable?.let { discovery ->
            if (!discovery.isCompleted) {
                discovery.cancel(
                        object : Callback {
                            override fun onSuccess() {
                                Timber.d("Finished cancelling discovery")
                                result.success(true)
                            }

                            override fun onFailure(e: TerminalException) {
                                Timber.e("Error finishing cancelling discovery: $e")
                                result.error(e.errorCode.toString(), e.errorMessage, null)
                            }
                        }
                )
            } else {
                result.success(false)
            }
        } ?: result.success(false)
    }

    private fun connect(reader: Reader, result: Result) {
        Timber.d("Trying to connect to local reader [${reader.serialNumber}]")

        val config = ConnectionConfiguration.LocalMobileConnectionConfiguration(LOCATION_ID)

        // The Result from connectLocal is answered here: true on connect, or else the SDK error
        // code and message.
        Terminal.getInstance().connectLocalMobileReader(
                reader,
                config,
                object : ReaderCallback {
                    override fun onSuccess(reader: Reader) {
                        Timber.d("Finished connecting to reader [${reader.serialNumber}]")
                        result.success(true)
                    }

                    override fun onFailure(e: TerminalException) {
                        Timber.e("Error connecting to reader [${reader.serialNumber}]: $e")
                        result.error(e.errorCode.toString(), e.errorMessage, null)
                    }
                })
    }

    private fun disconnect(result: Result) {
        // Answers true once the SDK reports the reader disconnected.
        Terminal.getInstance().disconnectReader(
                object : Callback {
                    override fun onSuccess() {
                        result.success(true)
                    }

                    override fun onFailure(e: TerminalException) {
                        result.error(e.errorCode.toString(), e.errorMessage, null)
                    }
                })
    }

    /**
     * First of three chained steps: create the intent, collect a payment method on it, then
     * process it. Every step passes the same Result, any failure ends the chain with the SDK error
     * code and message, and only processPayment answers success.
     */
    private fun collectPayment(amount: Long, result: Result) {
        Timber.d("Trying to collect payment [$amount]")

        val paymentIntentParams = PaymentIntentParameters.Builder()
                .setAmount(amount)
                .setCurrency("aud")
                .build()

        Terminal.getInstance().createPaymentIntent(
                paymentIntentParams,
                object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        Timber.d("Finished creating payment intent: $paymentIntent")
                        collectPayment(paymentIntent, result)
                    }

                    override fun onFailure(e: TerminalException) {
                        Timber.e("Error creating payment intent: $e")
                        result.error(e.errorCode.toString(), e.errorMessage, null)
                    }
                })
    }

    /**
     * Takes the created intent, waits for the reader to collect a payment method, then passes the
     * updated intent on.
     */
    private fun collectPayment(paymentIntent: PaymentIntent, result: Result) {
        Timber.d("Trying to collect payment [$paymentIntent]")
        collectCancelable = Terminal.getInstance().collectPaymentMethod(
                paymentIntent,
                object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        Timber.d("Finished collecting payment: $paymentIntent")
                        processPayment(paymentIntent, result)
                    }

                    override fun onFailure(e: TerminalException) {
                        Timber.e("Error creating payment intent: $e")
                        result.error(e.errorCode.toString(), e.errorMessage, null)
                    }
                }
        )
    }

    /**
     * Last step of the chain; true means the SDK reported the payment processed.
     */
    private fun processPayment(paymentIntent: PaymentIntent, result: Result) {
        Timber.d("Trying to process payment [$paymentIntent]")
        Terminal.getInstance().processPayment(paymentIntent, object : PaymentIntentCallback {
            override fun onSuccess(paymentIntent: PaymentIntent) {
                Timber.d("Finished processing payment: $paymentIntent")
                result.success(true)
            }

            override fun onFailure(e: TerminalException) {
                Timber.e("Error creating payment intent: $e")
                result.error(e.errorCode.toString(), e.errorMessage, null)
            }
        })
    }

    /**
     * Handed to initTerminal. As a property it is built with the plugin, so it already exists when
     * init runs, and an unexpected disconnect is only logged, never sent over the channel.
     */
    private val terminalListener = object : TerminalListener {
        override fun onUnexpectedReaderDisconnect(reader: Reader) {
            Timber.d("Unexpected reader disconnect: $reader")
        }
    }
}
