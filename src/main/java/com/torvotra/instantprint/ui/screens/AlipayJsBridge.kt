/*
 * Lets JavaScript in a WebView start a payment: pay creates an order, launches the payment, waits
 * on a polled order status, and reports the outcome back to the page. The JS-facing call moves to
 * the main thread and runs the steps in a coroutine. Both the success and failure paths go through
 * notifyH5.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.torvotra.instantprint.data.remote.AlipayPaymentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 支付宝 JS 桥接接口
 *
 * 作为 WebView 的 @JavascriptInterface 供 H5 调用。
 *
 * 流程：
 * 1. H5 调用 pay(planCode)
 * 2. Android 创建订单
 * 3. 支付宝 SDK 拉起支付
 * 4. Android 轮询订单状态
 * 5. evaluateJavascript 回调 H5 __alipayPayResult(status, msg)
 */
class AlipayJsBridge(
    private val context: Context,
    private val webView: WebView,
) {

    @JavascriptInterface
    fun pay(planCode: String) {
        // Methods annotated with JavascriptInterface are called on a WebView background thread, so
        // the work is posted to the main looper first.
        Handler(Looper.getMainLooper()).post {
            // A new scope is created on every call, so repeated pay calls each run their own
            // sequence.
            CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                try {
                    // 1. 创建订单
                    val orderResult = AlipayPaymentManager.createOrder(context, planCode)

                    // 2. 拉起支付
                    AlipayPaymentManager.pay(context, orderResult.orderStr) { _, _ ->
                        // SDK 回调结果不使用，以轮询订单状态为准
                    }

                    // 3. 轮询订单状态
                    val status = AlipayPaymentManager.pollOrderStatus(context, orderResult.orderNo)
                    // Any other status, for example "pending", gets the generic unconfirmed
                    // message, but the raw status is still passed to the page.
                    val msg = when (status) {
                        "paid" -> "支付成功"
                        "cancelled" -> "支付已取消"
                        "expired" -> "订单已超时"
                        else -> "支付未确认，请稍后在订单中查看"
                    }

                    notifyH5(status, msg)
                } catch (e: Exception) {
                    // A failure in order creation, payment launch or polling is reported as status
                    // "error".
                    notifyH5("error", e.message ?: "支付失败，请重试")
                }
            }
        }
    }

    private fun notifyH5(status: String, msg: String) {
        // quote escapes each value into a quoted JSON string, so it can be embedded directly as a
        // JavaScript string literal.
        val jsonStatus = JSONObject.quote(status)
        val jsonMsg = JSONObject.quote(msg)
        webView.post {
            // The && guard skips the call if the page has not defined the callback.
            webView.evaluateJavascript(
                "window.__alipayPayResult && window.__alipayPayResult($jsonStatus,$jsonMsg)",
                null,
            )
        }
    }
}
