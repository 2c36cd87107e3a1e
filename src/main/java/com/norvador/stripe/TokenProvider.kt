/*
 * Supplies the Stripe Terminal SDK with connection tokens by sending an authorized HTTPS request
 * to a configured server URL. fetchConnectionToken calls loadToken and reports the result through
 * the callback: the response body on HTTP 200, a failure without a cause on any other status, and
 * a wrapped failure if an exception is thrown.
 */
package com.norvador.stripe

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import timber.log.Timber

/**
 * used by stripe sdk to authorize each session used to collect some payments
 */
class TokenProvider(
    private val serverUrl: String,
    private val authHeader: String
) : ConnectionTokenProvider {

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        try {
            // A null from loadToken means the status was not 200, so the elvis branch reports a
            // failure with no cause attached.
            loadToken()?.also {
                callback.onSuccess(it)
            } ?: callback.onFailure(ConnectionTokenException("Failed to load token"))
        } catch(e: Exception) {
            // A malformed serverUrl, a non-HTTPS URL failing the cast, or an I/O error is reported
            // here with the exception as the cause.
            callback.onFailure(ConnectionTokenException("Failed to fetch connection token", e))
        }
    }

    private fun loadToken(): String? {
        val url = URL(serverUrl)
        var connection: HttpsURLConnection? = null
        try {
            connection = (url.openConnection() as HttpsURLConnection).also {
                it.doInput = true
                it.setRequestProperty("charset", "utf-8")
                it.setRequestProperty("Authorization", authHeader)
                it.setRequestProperty("Content-Type", "application/json")
            }

            // Only status 200 counts as success; any other status, such as 201 or 401, is logged
            // and returns null.
            return if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                // The whole body is returned unparsed as the token string.
                connection.inputStream.bufferedReader().readText()
            } else {
                Timber.w("HTTP return code: ${connection.responseCode}, message: ${connection.responseMessage}")
                null
            }
        } finally {
            // This runs whether the read succeeds or throws. The connection stays null if
            // openConnection or the cast failed, and the safe call then skips the disconnect.
            connection?.disconnect()
        }
    }

}
