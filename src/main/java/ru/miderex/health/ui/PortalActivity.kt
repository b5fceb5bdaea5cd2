/*
 * Shows the portal page in a WebView, with JavaScript on and HealthBridge installed before
 * loadUrl, so the bridge is in place when the page's scripts first run.
 */
package ru.miderex.health.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Launcher: the client portal in a WebView, with [HealthBridge] installed so that the portal can open the health screens.
 */
class PortalActivity : Activity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        HealthBridge.install(this, web)
        web.loadUrl(HealthBridge.ORIGIN)
        setContentView(web)
    }
}
