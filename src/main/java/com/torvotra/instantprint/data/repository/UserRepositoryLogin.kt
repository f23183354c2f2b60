/*
 * Signs in with account and password through WebAuthApi. On success it stores the user, token,
 * last credentials and the auto-login flag in localStorage before returning the user. A reply that
 * fails first calls onHttpError with the HTTP status, then fails with the message from
 * extractErrorMsg. Any other exception becomes a generic network failure, while cancellation
 * propagates.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebLoginRequest
import com.torvotra.instantprint.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

// 账号密码登录
internal suspend fun UserRepository.loginAttempt(
    username: String,
    password: String,
    onHttpError: ((code: Int) -> Unit)?
): Result<User> {
    return try {
        val response = WebAuthApi.api.login(WebLoginRequest(username, password))
        val body = response.body()
        // Success needs HTTP 2xx, code 0 and a non-null token. Anything else takes the failure
        // path below.
        if (response.isSuccessful && body != null && body.code == 0 && body.data?.token != null) {
            // 保留本地自定义昵称（退出登录后已无保存的用户，取单独保存的昵称）
            val user = mapWebUser(body.data).copy(customNickname = localStorage.getUser()?.customNickname ?: localStorage.getCustomNickname())
            localStorage.saveUser(user)
            localStorage.saveAuthToken(body.data.token)
            localStorage.saveLastLoginCredentials(username, password)
            localStorage.setAutoLogin(true)
            AppLogger.s("登录成功: 账号=${user.account}")
            return Result.success(user)
        }
        onHttpError?.invoke(response.code())
        val msg = extractErrorMsg(body, response.errorBody(), response.code())
        AppLogger.w("登录失败: $msg")
        Result.failure(Exception(msg))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.e("登录异常: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络后重试"))
    }
}
