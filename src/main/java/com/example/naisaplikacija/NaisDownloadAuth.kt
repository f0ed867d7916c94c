package com.example.naisaplikacija

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks the NAIS host for the app's download authorization: a session cookie and a short-lived
 * token, which MainActivity writes as cookies for the download area. Any failure throws.
 */
object NaisDownloadAuth {
    private const val AUTHORIZE_URL = "https://reader.example/nais/app/authorize"

    /** sessionCookie is name=value, ready for a Set-Cookie style string. */
    class Authorization(val sessionCookie: String, val token: String)

    fun authorize(): Authorization {
        val connection = (URL(AUTHORIZE_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return Authorization(answer.getString("sessionCookie"), answer.getString("token"))
        } finally {
            connection.disconnect()
        }
    }
}
