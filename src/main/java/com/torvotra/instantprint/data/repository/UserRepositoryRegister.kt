/*
 * Registers a new account through the web auth API and, on success, stores the user, token and
 * login credentials locally and turns auto-login on before returning the user. A response counts
 * as success only with a successful HTTP status, a body, code 0 and a non-null token. Any other
 * response fails with the message from extractErrorMsg, and a thrown exception fails with one
 * fixed network message.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.RegisterRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.util.AppLogger

// 注册
internal suspend fun UserRepository.registerAttempt(
    name: String,
    phone: String,
    password: String,
    captchaId: String,
    captchaCode: String,
    smsCode: String
): Result<User> {
    return try {
        val response = WebAuthApi.api.register(
            RegisterRequest(name, phone, password, captchaId, captchaCode, smsCode)
        )
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 0 && body.data?.token != null) {
            val user = mapWebUser(body.data)
            localStorage.saveUser(user)
            localStorage.saveAuthToken(body.data.token)
            // The password saved is the one typed here; an account missing from the mapped user is
            // saved as an empty string.
            localStorage.saveLastLoginCredentials(user.account ?: "", password)
            localStorage.setAutoLogin(true)
            // 拉全部字段
            val fresh = refreshUserViaMe(body.data.token)
            // If refreshUserViaMe yields null, the user mapped from the register response is kept
            // and saved again.
            val finalUser = fresh ?: user
            localStorage.saveUser(finalUser)
            AppLogger.s("注册成功: 账号=${finalUser.account} 昵称=${finalUser.username}")
            return Result.success(finalUser)
        }
        val msg = extractErrorMsg(body, response.errorBody(), response.code())
        AppLogger.w("注册失败: $msg")
        Result.failure(Exception(msg))
    } catch (e: Exception) {
        AppLogger.e("注册异常: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络后重试"))
    }
}
