package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.WebAccountDeleteRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebChangePasswordRequest
import com.torvotra.instantprint.data.remote.WebSmsPasswordRequest
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call runs on the IO dispatcher and reports errors through Result instead of throwing.
 */
class UserRepository(
    private val localStorage: LocalStorage
) {
    suspend fun changePassword(
        oldPassword: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The token is checked before the input, so a signed-out user sees the session error
        // first.
        val token = localStorage.getAuthToken() ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        // The old password is only checked for being blank; the new one must have at least 6
        // characters.
        if (oldPassword.isBlank() || newPassword.length < 6) {
            return@withContext Result.failure(Exception("新密码至少 6 位"))
        }

        try {
            val api = WebAuthApi.api
            val response = api.changePassword(
                token = "Bearer $token",
                request = WebChangePasswordRequest(oldPassword = oldPassword, newPassword = newPassword)
            )

            // Success needs both an HTTP 2xx status and a body code of 0; a 2xx reply with any
            // other code, or no body, is treated as a failure.
            if (response.isSuccessful && response.body()?.code == 0) {
                // Keeps the stored login password in step with the server, so a later sign-in from
                // saved credentials does not send the old one. Skipped when no last account is
                // stored.
                localStorage.getLastAccount()?.let { account ->
                    localStorage.saveLastLoginCredentials(account, newPassword)
                }
                Result.success(Unit)
            } else {
                val errMsg = extractErrorMsg(response.body(), response.errorBody(), response.code())
                AppLogger.w("修改密码失败: $errMsg")
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            AppLogger.e("修改密码异常: ${e.message}")
            // The exception detail goes only to the log; the caller always gets the generic
            // network message.
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /**
     * Needs no auth token and leaves saved credentials untouched, so it also works when signed
     * out.
     */
    suspend fun updatePasswordWithSms(
        phone: String,
        smsCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val api = WebAuthApi.api
            val response = api.updatePasswordWithSms(
                request = WebSmsPasswordRequest(phone = phone, smsCode = smsCode, newPassword = newPassword)
            )

            if (response.isSuccessful && response.body()?.code == 0) {
                Result.success(Unit)
            } else {
                val errMsg = extractErrorMsg(response.body(), response.errorBody(), response.code())
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    suspend fun deleteAccount(
        name: String,
        confirmation: String,
        smsCode: String,
        password: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val token = localStorage.getAuthToken() ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        if (name.isBlank()) return@withContext Result.failure(Exception("请输入账号名称以确认注销"))
        // Must match the phrase exactly, with no trimming.
        if (confirmation != "我确认注销这个账号") return@withContext Result.failure(Exception("请输入确认声明：我确认注销这个账号"))
        if (smsCode.isBlank()) return@withContext Result.failure(Exception("请输入手机短信验证码以确认注销"))
        if (password.isBlank()) return@withContext Result.failure(Exception("请输入账号密码以确认注销"))

        try {
            val api = WebAuthApi.api
            val response = api.deleteAccount(
                token = "Bearer $token",
                request = WebAccountDeleteRequest(
                    name = name,
                    confirmation = confirmation,
                    smsCode = smsCode,
                    password = password
                )
            )

            if (response.isSuccessful && response.body()?.code == 0) {
                // Session and saved credentials are cleared only after the server confirms
                // deletion; on any failure the local login stays as it was.
                localStorage.logout()
                localStorage.clearLastLoginCredentials()
                Result.success(Unit)
            } else {
                val errMsg = extractErrorMsg(response.body(), response.errorBody(), response.code())
                AppLogger.w("注销账号失败: $errMsg")
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            AppLogger.e("注销账号异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

}
