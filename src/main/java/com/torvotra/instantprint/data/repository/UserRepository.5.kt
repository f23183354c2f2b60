package com.torvotra.instantprint.data.repository

import android.content.Context
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.AlipayLoginByCodeRequest
import com.torvotra.instantprint.data.remote.RealnameStatusData
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository(private val context: Context) {

    private val localStorage = LocalStorage(context)

    // ==================== 官网登录 ====================

    /**
     * 获取拉起支付宝 SDK 登录所需的授权串。
     * 授权串为空或响应异常时返回含具体原因的 failure。
     */
    suspend fun fetchAlipayAuthInfo(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = WebAuthApi.api.alipayAuthInfo("app")
            val body = response.body()

            // Success needs HTTP 2xx, a parsed body and business code 0. Anything else takes its
            // message from extractErrorMsg.
            if (response.isSuccessful && body != null && body.code == 0) {
                val authInfo = body.data?.auth_info
                // A blank auth string counts as failure even when the call succeeded.
                if (!authInfo.isNullOrBlank()) {
                    Result.success(authInfo)
                } else {
                    Result.failure(Exception("授权串为空，请稍后重试"))
                }
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("获取支付宝 SDK 授权串失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("获取支付宝 SDK 授权串异常: ${e.message}")
            // The exception detail goes only to the log, so the caller always gets the same
            // generic network message whatever failed.
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /**
     * alipay-sdk 拉起快捷登录后，将 auth_code 换取待办凭证（auth_token + temp_token）。
     * 任一字段为空或响应异常均按业务失败处理。
     */
    suspend fun alipayLoginByCode(authCode: String): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            try {
                val response = WebAuthApi.api.alipayLoginByCode(AlipayLoginByCodeRequest(authCode = authCode))
                val body = response.body()

                if (response.isSuccessful && body != null && body.code == 0) {
                    val data = body.data
                    // Both tokens must be non-blank even when code is 0. The pair is ordered as
                    // first auth_token, then temp_token.
                    if (data != null && data.auth_token.isNotBlank() && data.temp_token.isNotBlank()) {
                        Result.success(Pair(data.auth_token, data.temp_token))
                    } else {
                        Result.failure(Exception("支付宝授权失败，请重试"))
                    }
                } else {
                    val msg = extractErrorMsg(body, response.errorBody(), response.code())
                    AppLogger.w("支付宝快捷登录失败: $msg")
                    Result.failure(Exception(msg))
                }
            } catch (e: Exception) {
                AppLogger.e("支付宝快捷登录异常: ${e.message}")
                Result.failure(Exception("网络连接失败，请检查网络后重试"))
            }
        }

    /**
     * 查询当前登录用户的实名认证状态。
     */
    suspend fun getRealnameStatus(): Result<RealnameStatusData> = withContext(Dispatchers.IO) {
        // With no stored token this fails before any request is sent. It sits outside the try, so
        // it never produces the network message.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        try {
            val authHeader = "Bearer $token"
            val response = WebAuthApi.api.realnameStatus(authHeader)
            val body = response.body()

            // A code of 0 with null data still counts as failure and uses the extracted error
            // message.
            if (response.isSuccessful && body != null && body.code == 0 && body.data != null) {
                Result.success(body.data)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("查询实名状态失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("查询实名状态异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

}
