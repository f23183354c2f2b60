package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.RealnameInitData
import com.torvotra.instantprint.data.remote.RealnameResultRequest
import com.torvotra.instantprint.data.remote.RealnameStatusData
import com.torvotra.instantprint.data.remote.RealnameVerifyRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository(
    private val localStorage: LocalStorage
) {

    /**
     * 发起实名认证
     * @param realName 真实姓名
     * @param idCard 18 位身份证号
     * @param metaInfo 元信息
     * @param mode 认证模式
     */
    suspend fun initRealnameVerify(
        realName: String,
        idCard: String,
        metaInfo: String,
        mode: String
    ): Result<RealnameInitData> = withContext(Dispatchers.IO) {
        // Without a token, fail before any request is made.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        // 客户端基础格式校验
        if (realName.isBlank() || !realName.trim().matches(Regex("[\\u4e00-\\u9fa5·]{2,20}"))) {
            return@withContext Result.failure(Exception("请输入正确的真实姓名"))
        }
        val trimmedId = idCard.trim()
        // Checks format only: 17 digits, then a digit or X/x. No check-digit validation.
        if (trimmedId.length != 18 || !trimmedId.matches(Regex("\\d{17}[\\dXx]"))) {
            return@withContext Result.failure(Exception("请输入正确的18位身份证号"))
        }

        try {
            val response = WebAuthApi.api.realnameInit(
                token = "Bearer $token",
                body = RealnameVerifyRequest(
                    realName.trim(),
                    trimmedId,
                    metaInfo,
                    mode
                )
            )
            val body = response.body()
            val data = body?.data
            // Success needs all four: HTTP 2xx, a parsed body, business code 0 and non-null data.
            // Anything else takes the error-message path.
            if (response.isSuccessful && body != null && body.code == 0 && data != null) {
                Result.success(data)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("发起实名认证失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("发起实名认证异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /**
     * 确认实名认证结果，认证通过时更新本地保存的用户
     * @param certifyId 认证 ID
     * @param realName 真实姓名
     * @param idCard 18位身份证号
     * @param mode 认证模式
     */
    suspend fun confirmRealnameVerify(
        certifyId: String,
        realName: String,
        idCard: String,
        mode: String = "h5"
    ): Result<RealnameStatusData> = withContext(Dispatchers.IO) {
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        // Unlike initRealnameVerify, no format check runs here; the inputs are only trimmed before
        // sending.
        try {
            val response = WebAuthApi.api.realnameResult(
                token = "Bearer $token",
                body = RealnameResultRequest(
                    certifyId,
                    realName.trim(),
                    idCard.trim(),
                    mode
                )
            )
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body != null && body.code == 0 && data != null) {
                // Only an already stored user is updated. With no stored user nothing is saved,
                // yet the verified result is still returned as success.
                if (data.real_name_verified) {
                    localStorage.getUser()?.let {
                        localStorage.saveUser(it.copy(real_name_verified = true))
                    }
                }
                Result.success(data)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("实名认证失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("实名认证异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

}
