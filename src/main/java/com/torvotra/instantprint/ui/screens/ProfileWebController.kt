/*
 * Creates one WebView lazily, loads the bundled profile page into it, and reports load completion
 * through Compose state. JSON strings arriving from page script are parsed and handed to whichever
 * handler is in sink at that moment. destroy tears the WebView down and resets most session flags,
 * so the next ensureWebView call builds and loads a fresh page.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Color as AndroidColor
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Long-lived controller for the profile H5 WebView.
 *
 * [sink] is the single active JS->host handler; the persistent addJavascriptInterface
 * forwards to whatever the current composition installed.
 */
class ProfileWebController(private val context: Context) {
    var webView: WebView? = null
        private set
    /**
     * Compose-observable; it becomes true in onPageFinished and returns to false only in destroy.
     */
    var pageReady by mutableStateOf(false)
    var booted = false
    var lastPayload: String? = null
    var lastAccountRefreshAt = 0L
    var h5Open = false
    var openedAck = false
    var handledCloseTick = 0
    val sink = mutableStateOf<(JSONObject) -> Unit>({})

    fun ensureWebView(): WebView {
        // Later calls return the cached instance, so the settings, the bridge and the first load
        // happen once per WebView.
        webView?.let { return it }
        val wv = WebView(context).apply {
            setBackgroundColor(AndroidColor.TRANSPARENT)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = false
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                textZoom = 100
                mediaPlaybackRequiresUserGesture = true
                offscreenPreRaster = true
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addJavascriptInterface(
                ProfileBridge { json ->
                    val parsed = runCatching { JSONObject(json) }.getOrNull()
                    // Strings that do not parse as a JSON object are dropped without reaching
                    // sink.
                    if (parsed != null) sink.value(parsed)
                },
                ProfileWebConfig.BRIDGE_NAME,
            )
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    pageReady = true
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // Returning true cancels the navigation, so only pages under the bundled
                    // webprofile folder load and an https link stays blocked.
                    return !url.startsWith("file:///android_asset/webprofile/")
                }
            }
            loadUrl(ProfileWebConfig.ASSET_URL)
        }
        webView = wv
        return wv
    }

    fun destroy() {
        webView?.run {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
        webView = null
        // openedAck and handledCloseTick are not reset here and keep their values across a
        // rebuild.
        pageReady = false
        booted = false
        h5Open = false
        lastPayload = null
        lastAccountRefreshAt = 0L
    }
}
