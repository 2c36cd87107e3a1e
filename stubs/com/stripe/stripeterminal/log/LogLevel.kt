// Stand-in for the Stripe Terminal SDK's log levels (the SDK is a payment service, not served here).
package com.stripe.stripeterminal.log

enum class LogLevel { NONE, ERROR, WARNING, INFO, VERBOSE }
