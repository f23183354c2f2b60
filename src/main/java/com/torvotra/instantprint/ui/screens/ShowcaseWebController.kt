/*
 * Keeps one WebView alive across screen visits and exposes Compose state (pageReady, loading,
 * loadFailed, subPageOpen) that the screen reads to choose between the page, a spinner and a retry
 * placeholder. ensureWebView builds and configures the view once. load, forceReload and retry
 * reset the state and point the view at ShowcaseWebConfig.url, and the WebViewClient callbacks
 * then move the state forward, with failToBlank turning main-frame errors into the failed state.
 * Navigation to other hosts, or to the /s/ and /recharge paths, goes to an external activity.
 * After destroy releases the view, the next ensureWebView call builds a fresh one.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * 持有一个 WebView，生命周期不随界面消亡：界面挂载它的 View、离开时移除，
 * WebView 本身（及已加载的页面）保留，供再次进入时复用。
 */
class ShowcaseWebController(private val context: Context) {
    /** 网页请求选择文件时调用的选择器。 */
    var filePicker: ((ValueCallback<Array<Uri>>) -> Unit)? = null
    /**
     * The lambda reads webView each time it is called, so the bridge sees the current view, or
     * null after destroy, rather than the view that existed at construction.
     */
    internal val nativeBridge = ShowcaseNativeBridge(context) { webView }

    /**
     * Null until ensureWebView first runs and again after destroy; only this class assigns it.
     */
    var webView: WebView? = null
        private set

    /** 当前页面是否已加载完成。 */
    var pageReady by mutableStateOf(false); private set
    /** 是否正在加载中。 */
    var loading by mutableStateOf(true); private set
    /** 最近一次加载是否失败（驱动占位 + 重试）。 */
    var loadFailed by mutableStateOf(false); private set
    /** 网页是否处于"子页面"（下级页）。 */
    var subPageOpen by mutableStateOf(false); private set

    /** 上次装载时使用的登录 token，仅在变化时重新加载（登录态注入）。 */
    private var loadedToken: String? = null

    /**
     * 确保 WebView 已创建（存于此对象后续复用）。
     *
     * 不在这里触发任何 [android.webkit.WebView.loadUrl]：是否需要加载由调用方决定。
     */
    fun ensureWebView(): WebView {
        (webView)?.let { return it }
        // Every setting below is applied only when the view is created, so a change here reaches
        // an existing view only after destroy or with a new controller.
        val wv = WebView(context).apply {
            setBackgroundColor(Color.White.toArgb())
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                textZoom = 100
                setSupportMultipleWindows(false)
                // Compatibility mode leaves it to the WebView which plain-HTTP subresources an
                // HTTPS page may still load, instead of blocking them all or allowing them all.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Appends a fixed token to the platform's default user agent rather than replacing
                // it, so every request carries both.
                userAgentString = "$userAgentString TORVOTRAApp/Android"
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // These three names become global JavaScript objects on every page loaded in this
            // view; DockBridge is the one that drives subPageOpen.
            addJavascriptInterface(DockBridge(), "TorvotraHost")
            addJavascriptInterface(nativeBridge, "TorvotraNative")
            addJavascriptInterface(AlipayJsBridge(context, this), "TorvotraAlipay")
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    // Returning false, when no picker is set or the callback is null, lets WebView
                    // cancel the request itself; returning true commits this code to invoking the
                    // callback later through the picker.
                    val picker = filePicker ?: return false
                    val callback = filePathCallback ?: return false
                    picker.invoke(callback)
                    return true
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
                    // The about:blank loads come from failToBlank and destroy; ignoring them keeps
                    // the blank page from overwriting the failed state.
                    if (isBlankPage(url)) return
                    loading = true
                }
                override fun onPageFinished(v: WebView?, url: String?) {
                    if (isBlankPage(url)) return
                    loading = false
                    // After a main-frame error the page stays not ready, and only a later load,
                    // forceReload or retry clears loadFailed.
                    if (!loadFailed) pageReady = true
                }
                override fun onReceivedError(v: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Subresource failures, such as a broken image, are ignored; only the
                    // top-level document marks the load as failed.
                    if (request?.isForMainFrame == true) failToBlank(v)
                }
                override fun onReceivedHttpError(
                    v: WebView?,
                    request: WebResourceRequest?,
                    response: WebResourceResponse?,
                ) {
                    // A missing response is skipped. For example, a main-frame 404 or 500 fails
                    // the load, while a 304 or a 404 image does not.
                    val status = response?.statusCode ?: return
                    if (request?.isForMainFrame == true && status >= 400) {
                        failToBlank(v)
                    }
                }
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    val host = url.host ?: return true
                    // 仅本站域名的导航留在 WebView 内；其它域名及 /s/、/recharge 路径交给外部打开。
                    if (host != ShowcaseWebConfig.HOST && !host.endsWith(".${ShowcaseWebConfig.HOST}")) {
                        // The suffix check requires a dot, so a sub-domain such as shop.HOST
                        // matches, while a host that merely ends in the same letters without the
                        // dot does not.
                        openExternal(url)
                        return true
                    }
                    val path = url.path.orEmpty()
                    // Even on the own host these paths leave the WebView; /s with no trailing
                    // slash stays, while /recharge also matches /recharge-list.
                    if (path.startsWith("/s/") || path.startsWith("/recharge")) {
                        openExternal(url)
                        return true
                    }
                    // Returning false lets the WebView load the URL itself.
                    return false
                }
            }
        }
        webView = wv
        return wv
    }

    /**
     * 交出 WebView 供挂载前，先把它从可能的旧父视图摘下。
     */
    fun webViewForMount(): WebView {
        // A view can have only one parent, and addView throws IllegalStateException for a child
        // that already has one, so the view is first detached from the previous screen's
        // container.
        val wv = ensureWebView()
        (wv.parent as? ViewGroup)?.removeView(wv)
        return wv
    }

    /** 按登录态装载页面；仅当 [token] 与上次不同才重新加载（登录态注入）。 */
    fun load(token: String?) {
        val wv = ensureWebView()
        // A blank token and a null token both count as no token, so switching between them does
        // not reload.
        val t = token?.takeIf { it.isNotBlank() }
        // A fresh view has a null url, so the first call always loads. After a failure the view
        // shows about:blank, so its url is non-null and a load with the same token does nothing;
        // retry or forceReload is needed then.
        if (t == loadedToken && wv.url != null) return
        loadedToken = t
        loadFailed = false
        loading = true
        // The state is reset before loadUrl, and loadFailed must already be false, or
        // onPageFinished would leave pageReady false.
        pageReady = false
        subPageOpen = false
        wv.loadUrl(ShowcaseWebConfig.url(t))
    }

    /** 显式「重新加载」刷新入口：清除缓存后重新装载。 */
    fun forceReload(token: String?) {
        // Unlike load, this reloads even when the token is unchanged. clearCache(false) clears
        // only the in-memory resource cache and leaves disk files.
        val t = token?.takeIf { it.isNotBlank() }
        loadedToken = t
        loadFailed = false
        loading = true
        pageReady = false
        subPageOpen = false
        ensureWebView().apply {
            clearCache(false)
            loadUrl(ShowcaseWebConfig.url(t))
        }
    }

    /** 点击"重试"时强制重新加载当前地址（无论 token 是否变化）。 */
    fun retry(token: String?) {
        // The reset and load are posted to the view's queue, after any pending failToBlank post,
        // so its about:blank load runs before this retry's load.
        val t = token?.takeIf { it.isNotBlank() }
        // 推迟到 WebView 的消息队列中执行。
        ensureWebView().post {
            loadedToken = t
            loadFailed = false
            loading = true
            pageReady = false
            subPageOpen = false
            // Reads webView again when the task runs; if destroy ran first, nothing loads.
            webView?.loadUrl(ShowcaseWebConfig.url(t))
        }
    }

    /**
     * 加载失败后把当前页面换成 about:blank 本地空白页。
     */
    private fun failToBlank(view: WebView?) {
        // Repeated errors for one load, such as a network error followed by an HTTP error, run
        // this only once, until a load method resets loadFailed.
        if (loadFailed) return
        loadFailed = true
        loading = false
        pageReady = false
        subPageOpen = false
        // Prefers the view passed by the callback and falls back to the held one; with neither,
        // the state is still marked failed.
        val wv = view ?: webView ?: return
        // 推迟到下一轮消息循环，跳出当前加载回调后再切换页面；异常被忽略。
        wv.post {
            runCatching {
                wv.stopLoading()
                wv.loadUrl("about:blank")
            }
        }
    }

    /** 网页能否再退后一步。 */
    fun canGoBack(): Boolean = webView?.canGoBack() == true

    /** 真正退后一步。 */
    fun goBack(): Boolean {
        val wv = webView ?: return false
        // Returns whether a step was taken, so the caller can use its own back handling on false.
        return if (wv.canGoBack()) { wv.goBack(); true } else false
    }

    private fun openExternal(uri: Uri) {
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity; runCatching drops the
        // ActivityNotFoundException thrown when no app handles the URI.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** 彻底销毁 WebView 并重置状态。 */
    fun destroy() {
        // The callbacks skip blank pages, so the about:blank load here does not reset the state;
        // the fields are reset explicitly below.
        webView?.let {
            it.stopLoading()
            it.loadUrl("about:blank")
            it.destroy()
        }
        // With the reference cleared and loadedToken null, the next ensureWebView builds a new
        // view and the next load fetches the page again.
        webView = null
        pageReady = false
        loading = false
        loadFailed = false
        loadedToken = null
        subPageOpen = false
    }

    /**
     * Page JavaScript calls setDockVisible on a WebView background thread, so the state write is
     * posted to the view's thread; a hidden dock means a sub-page is open.
     */
    private inner class DockBridge {
        @JavascriptInterface
        fun setDockVisible(visible: Boolean) {
            val wv = webView ?: return
            wv.post {
                subPageOpen = !visible
            }
        }
    }
}
