/*
 * Lets pages from the portal origin open HealthActivity through a named web message listener on a
 * WebView. The listener accepts only main-frame https messages from the portal host whose data
 * parses to a screen. It keeps the reply proxy in shared state and starts the activity. finish
 * later posts a status back through that proxy and clears it, so only one request can be
 * outstanding at a time.
 */
package ru.miderex.health.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ru.miderex.health.core.BridgeMessage

object HealthBridge {
    const val NAME = "MideRexHealthBridge"
    internal const val ORIGIN = "https://portal.gymhost.example"
    private var pending: JavaScriptReplyProxy? = null

    @SuppressLint("RequiresFeature")
    fun install(activity: Activity, web: WebView): Boolean {
        // Returning false tells the caller that the WebView lacks message listeners and nothing
        // was registered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        WebViewCompat.addWebMessageListener(web, NAME, setOf(ORIGIN)) { _, message, sourceOrigin, isMainFrame, reply ->
            // Fail closed: any of these checks being off drops the message silently.
            if (!isMainFrame || sourceOrigin.scheme != "https" ||
                sourceOrigin.host != "portal.gymhost.example" || pending != null) return@addWebMessageListener
            val screen = parseScreen(message.data) ?: return@addWebMessageListener
            // While this proxy is stored, the pending check above drops every new message until
            // finish runs.
            pending = reply
            activity.startActivity(
                Intent(activity, HealthActivity::class.java).putExtra(HealthActivity.EXTRA_SCREEN, screen),
            )
        }
        return true
    }

    internal fun parseScreen(raw: String?): String? = BridgeMessage.screen(raw)

    internal fun finish(status: String) {
        // Unknown values are normalised, so "ok" is posted back as "unavailable".
        val r = if (status in setOf("done", "cancelled", "pep_reauth", "unavailable")) status else "unavailable"
        pending?.postMessage(r)
        pending = null
    }
}
