/*
 * Implements HealthTransport over HttpURLConnection. It resolves the request path through
 * Paths.url and attaches the portal session cookie from the WebView cookie store. It then sends
 * either a GET or a JSON POST, with caching and redirects turned off. A missing cookie yields 401
 * without any network call.
 */
package ru.miderex.health.ui

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import ru.miderex.health.core.HealthRequest
import ru.miderex.health.core.HealthResponse
import ru.miderex.health.core.HealthTransport
import ru.miderex.health.core.Paths

class SecureTransport : HealthTransport {
    private fun sessionCookie(): String? {
        val raw = CookieManager.getInstance().getCookie(HealthBridge.ORIGIN) ?: return null
        // Keeps the whole "name=value" pair as the Cookie header value, and returns null when no
        // pair has this prefix.
        return raw.split(";").map { it.trim() }.firstOrNull { it.startsWith("__Host-af_client=") }
    }

    override fun send(r: HealthRequest): HealthResponse {
        // A path that Paths cannot resolve throws instead of sending anything.
        val url = Paths.url(r.path) ?: throw IllegalArgumentException("path")
        val cookie = sessionCookie() ?: return HealthResponse(401, ByteArray(0))
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = if (r.post) "POST" else "GET"
            con.useCaches = false
            // A redirect comes back as its 3xx code with whatever body it has.
            con.instanceFollowRedirects = false
            con.connectTimeout = 10_000
            con.readTimeout = 15_000
            con.setRequestProperty("Cache-Control", "no-store")
            con.setRequestProperty("Accept", "application/json")
            con.setRequestProperty("Origin", HealthBridge.ORIGIN)
            con.setRequestProperty("Cookie", cookie)
            if (r.post) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                // A null body is sent as "{}".
                con.outputStream.use { it.write((r.body?.toString() ?: "{}").toByteArray(Charsets.UTF_8)) }
            }
            val code = con.responseCode
            // An oversized body is reported as status 0 with no data.
            val bytes = (if (code in 200..299) con.inputStream else con.errorStream)
                ?.use { readLimited(it, MAX_BYTES + 1) } ?: ByteArray(0)
            // Reading MAX_BYTES + 1 lets a body of exactly MAX_BYTES through. Anything longer
            // shows up here as MAX_BYTES + 1 bytes.
            if (bytes.size > MAX_BYTES) return HealthResponse(0, ByteArray(0))
            return HealthResponse(code, bytes)
        } finally {
            con.disconnect()
        }
    }

    companion object {
        /**
         * 10 MiB, or 10,485,760 bytes.
         */
        const val MAX_BYTES = 10 * 1024 * 1024
    }
}
