// Stand-in for the merchant's backend that hands out connection tokens (a server that can't be had here):
// HTTPS on 127.0.0.1. A request whose Authorization header is the expected value gets 200 and a new token;
// any other gets 401. Its key pair is keytool's p12, which the JVM trusts through javax.net.ssl.trustStore.
package backend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object TokenBackend {
    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    fun start(port: Int, authorization: String): HttpsServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password) }.keyManagers
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val authorized = exchange.requestHeaders.getFirst("Authorization") == authorization
            val body = (if (authorized) "token-" + UUID.randomUUID() else "Unauthorized").toByteArray()
            exchange.sendResponseHeaders(if (authorized) 200 else 401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}
