/*
 * Calls TokenProvider against a local backend that accepts only "Bearer right" and returns
 * whichever callback fires. fetch reads the answer right after fetchConnectionToken returns, so it
 * needs the provider to call back before returning; otherwise answer!! throws.
 */
package com.norvador.stripe

import backend.TokenBackend
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import java.net.MalformedURLException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenProviderTest {
    private val backend = TokenBackend.start(0, "Bearer right")
    private val url = "https://127.0.0.1:${backend.address.port}/"

    @After
    fun stop() = backend.stop(0)

    private fun fetch(serverUrl: String): Any {
        var answer: Any? = null
        TokenProvider(serverUrl, "Bearer right").fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                answer = token
            }

            override fun onFailure(e: ConnectionTokenException) {
                answer = e
            }
        })
        return answer!!
    }

    @Test
    fun `status 200 hands on the whole body as the token`() {
        // The backend answers "token-" followed by a 36-character UUID, so a match shows the whole
        // body became the token.
        assertTrue((fetch(url) as String).matches(Regex("token-[0-9a-f-]{36}")))
    }

    @Test
    fun `a plain http or a malformed URL fails`() {
        assertTrue((fetch(url.replace("https", "http")) as ConnectionTokenException).cause is ClassCastException)
        // A string with no scheme cannot make a java.net.URL, which throws MalformedURLException.
        val malformed = fetch("127.0.0.1") as ConnectionTokenException
        assertEquals("Failed to fetch connection token", malformed.message)
        assertTrue(malformed.cause is MalformedURLException)
    }
}
