// Stand-in for the Stripe Terminal SDK's models (the SDK is a payment service, not served here).
package com.stripe.stripeterminal.external.models

/**
 * The Stripe SDK's ConnectionStatus also has CONNECTING; this stub never reports it.
 */
enum class ConnectionStatus { NOT_CONNECTED, CONNECTED }

enum class DiscoveryMethod { LOCAL_MOBILE }

class DiscoveryConfiguration(
    val timeout: Int,
    discoveryMethod: DiscoveryMethod,
    val isSimulated: Boolean,
    location: String
)

sealed class ConnectionConfiguration {
    class LocalMobileConnectionConfiguration(locationId: String) : ConnectionConfiguration()
}

data class Reader(val serialNumber: String)

/**
 * The SDK's status has more values, such as CANCELED and REQUIRES_CAPTURE.
 */
enum class PaymentIntentStatus { REQUIRES_PAYMENT_METHOD, REQUIRES_CONFIRMATION, SUCCEEDED }

data class PaymentIntent(val id: String, val amount: Long, val currency: String, var status: PaymentIntentStatus)

class PaymentIntentParameters(val amount: Long, val currency: String) {
    class Builder {
        private var amount = 0L
        private var currency = ""

        fun setAmount(amount: Long) = apply { this.amount = amount }

        fun setCurrency(currency: String) = apply { this.currency = currency }

        fun build() = PaymentIntentParameters(amount, currency)
    }
}

class TerminalException(val errorCode: TerminalErrorCode, val errorMessage: String) : Exception(errorMessage) {
    enum class TerminalErrorCode {
        CANCELED,
        CONNECTION_TOKEN_PROVIDER_ERROR,
        NOT_CONNECTED_TO_READER,
        DISCOVERY_TIMED_OUT,
        UNEXPECTED_INTENT_STATUS
    }
}

class ConnectionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)
