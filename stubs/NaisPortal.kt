/*
 * Stand-in for the NAIS portal (https://reader.example/nais/), the app's own server, which can't be
 * had here; written from the app's calls alone. It publishes one APK given to it for the update
 * check and issues download authorizations. It serves HTTPS on 127.0.0.1:443 with the JVM's default
 * SSL context; the settings in pom.xml's argLine point reader.example here and give it its key.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import org.json.JSONObject

class NaisPortal(private val apk: File?, private val versionCode: Int, private val versionName: String) {
    private val random = SecureRandom()

    val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        // Nothing published answers 404; the checksum is computed from the file as it is now.
        createContext("/nais/updates/version.json") { exchange ->
            if (apk == null) return@createContext exchange.answer(404, ByteArray(0))
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).toHex()
            exchange.answer(200, JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("apkUrl", "https://reader.example/nais/updates/${apk.name}")
                .put("sha256", sha256).toString().toByteArray())
        }
        createContext("/nais/updates/") { exchange ->
            if (apk != null && exchange.requestURI.path == "/nais/updates/${apk.name}") exchange.answer(200, apk.readBytes())
            else exchange.answer(404, ByteArray(0))
        }
        // NaisDownloadAuth.authorize(): a fresh session and token on each POST.
        createContext("/nais/app/authorize") { exchange ->
            if (exchange.requestMethod != "POST") return@createContext exchange.answer(405, ByteArray(0))
            exchange.answer(200, JSONObject()
                .put("sessionCookie", "nais_session=${randomHex()}")
                .put("token", randomHex()).toString().toByteArray())
        }
        start()
    }

    fun stop() = server.stop(0)

    private fun randomHex() = ByteArray(16).also(random::nextBytes).toHex()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private fun HttpExchange.answer(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
