package com.torvotra.instantprint.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * 个人中心 H5 → 原生的 JS 接口：页面以 postMessage(json) 上报 opened/closed/toggle/navigate。
 * JS 接口跑在 WebView 的后台线程，消息转到主线程再交给 [onMessage]。
 */
class ProfileBridge(private val onMessage: (String) -> Unit) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        main.post { onMessage(json) }
    }
}
