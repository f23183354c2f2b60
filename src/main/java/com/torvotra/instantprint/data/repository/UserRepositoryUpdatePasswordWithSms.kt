/*
 * Changes a password by sending the phone and SMS code with no auth header. Inputs are checked
 * locally first, so bad input fails without a network call. Only a successful status with a body
 * and code 0 succeeds.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebChangePasswordRequest
import com.torvotra.instantprint.util.AppLogger

// 短信验证码修改密码
internal suspend fun UserRepository.updatePasswordWithSmsAttempt(
    phone: String,
    smsCode: String,
    newPassword: String
): Result<Unit> {
    if (phone.isBlank()) return Result.failure(Exception("请输入手机号"))
    // Length counts characters, so "12345" (5) fails, while any six characters, digits or not,
    // pass this check.
    if (smsCode.length != 6) return Result.failure(Exception("请输入6位短信验证码"))
    if (newPassword.length < 6) return Result.failure(Exception("新密码至少 6 位"))
    return try {
        // auth is null, so no authorization value is sent; the phone and SMS code are the only
        // proof of identity in the request.
        val response = WebAuthApi.api.changePassword(
            auth = null,
            request = WebChangePasswordRequest(
                new_password = newPassword,
                phone = phone,
                sms_code = smsCode
            )
        )
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 0) {
            Result.success(Unit)
        } else {
            val msg = extractErrorMsg(body, response.errorBody(), response.code())
            AppLogger.w("短信改密失败: $msg")
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        AppLogger.e("短信改密异常: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络后重试"))
    }
}
