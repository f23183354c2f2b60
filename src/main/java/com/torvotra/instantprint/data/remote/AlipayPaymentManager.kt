/*
 * Runs member-order payment against the WebAuthApi backend. createOrder gets an order number and a
 * pay string, pay reports through its callback, and pollOrderStatus asks the backend a few times
 * for the order state. Both network calls run on Dispatchers.IO and need a saved auth token.
 * Without a token, createOrder throws and pollOrderStatus answers pending.
 */
package com.torvotra.instantprint.data.remote

import android.content.Context
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * STAND-IN（替身）：支付宝 App 支付。这里没有支付宝 SDK：pay 不拉起任何支付，
 * 只回调"用户取消"（resultStatus 6001），从不把订单变成已支付。
 * 下单与订单状态仍走 WebAuth 后端（/orders、/orders/{order_no}/status），
 * 未支付的订单由后端如实报告，所以会员购买流程永远得到"未支付"。
 */
object AlipayPaymentManager {

    data class OrderResult(val orderNo: String, val orderStr: String)

    /**
     * The first poll is immediate and the later ones wait 2000 ms each, so an order that stays
     * pending returns after about 4 s of waiting plus request time.
     */
    private const val POLL_TIMES = 3
    private const val POLL_INTERVAL_MS = 2000L

    /** 创建会员订单，返回订单号与支付串；失败抛出带原因的异常 */
    suspend fun createOrder(context: Context, planCode: String): OrderResult = withContext(Dispatchers.IO) {
        val token = LocalStorage(context).getAuthToken() ?: throw Exception("登录已失效，请重新登录")
        val response = WebAuthApi.api.createOrder("Bearer $token", WebCreateOrderRequest(plan_code = planCode))
        val body = response.body()
        val data = body?.data
        // A blank order_no counts as a failure even with code 0, which lets the !! on the next
        // line hold.
        if (!response.isSuccessful || body == null || body.code != 0 || data?.order_no.isNullOrBlank()) {
            throw Exception(body?.msg?.takeIf { it.isNotBlank() } ?: "创建订单失败（${response.code()}）")
        }
        OrderResult(data!!.order_no!!, data.order_str.orEmpty())
    }

    /** 替身：不拉起支付宝，直接以"用户取消"回调 (resultStatus, memo) */
    fun pay(context: Context, orderStr: String, onResult: (String, String) -> Unit) {
        AppLogger.w("支付宝 SDK 不可用（替身），订单未支付")
        // The callback runs synchronously on the caller's thread before pay returns, and nothing
        // here changes the order.
        onResult("6001", "用户取消")
    }

    /** 轮询订单状态（paid / cancelled / expired / pending …），查不到时为 pending */
    suspend fun pollOrderStatus(context: Context, orderNo: String): String = withContext(Dispatchers.IO) {
        val token = LocalStorage(context).getAuthToken() ?: return@withContext "pending"
        var status = "pending"
        repeat(POLL_TIMES) { i ->
            if (i > 0) delay(POLL_INTERVAL_MS)
            // A thrown request or an empty body leaves status as it was, so a network error counts
            // as pending for that round.
            val body = runCatching { WebAuthApi.api.orderStatus("Bearer $token", orderNo).body() }.getOrNull()
            body?.data?.status?.takeIf { body.code == 0 && it.isNotBlank() }?.let { status = it }
            if (status != "pending") return@withContext status
        }
        status
    }
}
