/*
 * Drives two Compose states from WebView callbacks. Page start and finish toggle the loading flag,
 * while main-frame errors and main-frame HTTP statuses of 400 and up share one reset that ends
 * loading, marks the load failed and swaps in a blank page. The failed flag latches: once it is
 * set, later finish callbacks and errors leave both states alone, and nothing here clears it.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * 应用内浏览器的 [android.webkit.WebViewClient]。
 *
 * 负责两件事：
 * 1. 在页面开始/结束加载时更新 isLoading 状态。
 * 2. 主框架加载出错或收到错误状态码时，主动清空 WebView 内容，
 *    防止展示浏览器默认的错误页。
 */
internal class InAppWebViewClient(
    private val isLoadingDelegate: MutableState<Boolean>,
    private val loadFailedDelegate: MutableState<Boolean>,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // 跳过 about:* 空白页的开始通知。
        if (url?.startsWith("about:") == true) return
        isLoadingDelegate.value = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // 跳过 about:* 空白页的完成通知。
        if (url?.startsWith("about:") == true) return
        // 如果已经因为错误置过 loadFailed，完成通知不再改动加载状态。
        if (loadFailedDelegate.value) return
        isLoadingDelegate.value = false
    }

    /**
     * WebView 主框架出错时，
     * 用 about:blank 覆盖 WebView 内容，阻止浏览器渲染默认错误页。
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (request?.isForMainFrame == true) {
            failToBlank(view)
        }
    }

    /**
     * HTTP 错误状态码：同样用 about:blank 替换默认错误页。
     * 仅主框架的 ≥400 状态码触发，子资源错误不处理。
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (errorResponse != null && request?.isForMainFrame == true
            && errorResponse.statusCode >= 400
        ) {
            failToBlank(view)
        }
    }

    /**
     * 将 WebView 重置为空白页，并结束加载状态、将 loadFailed 置为 true。
     */
    private fun failToBlank(view: WebView?) {
        // Returning early when the load has already failed keeps a second error report from
        // queuing another blank-page load.
        if (loadFailedDelegate.value) return
        isLoadingDelegate.value = false
        loadFailedDelegate.value = true
        // Posting runs stopLoading and the blank load later on the view's message queue, not
        // inside the callback. runCatching swallows any exception they throw.
        view?.post {
            runCatching {
                view.stopLoading()
                // This load reports an about: URL to onPageStarted and onPageFinished, and their
                // early returns skip it, so the loading flag stays false.
                view.loadUrl("about:blank")
            }
        }
    }
}
