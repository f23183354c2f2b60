/*
 * Signs in with a phone number and SMS code through WebAuthApi. It follows the same success check
 * and storage steps as loginAttempt, except that it saves no credentials and has no HTTP error
 * callback. The local custom nickname is carried over from the saved user, or else from the
 * separately stored nickname.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.PhoneLoginRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

// 手机号验证码登录
internal suspend fun UserRepository.phoneLoginAttempt(
    phone: String,
    smsCode: String
): Result<User> {
    return try {
        val response = WebAuthApi.api.phoneLogin(PhoneLoginRequest(phone = phone, sms_code = smsCode))
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 0 && body.data?.token != null) {
            val user = mapWebUser(body.data).copy(customNickname = localStorage.getUser()?.customNickname ?: localStorage.getCustomNickname())
            localStorage.saveUser(user)
            localStorage.saveAuthToken(body.data.token)
            localStorage.setAutoLogin(true)
            AppLogger.s("手机号登录成功: 账号=${user.account}")
            return Result.success(user)
        }
        val msg = extractErrorMsg(body, response.errorBody(), response.code())
        AppLogger.w("手机号登录失败: $msg")
        Result.failure(Exception(msg))
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch so that it is not reported as a
        // network failure.
        throw e
    } catch (e: Exception) {
        AppLogger.e("手机号登录异常: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络后重试"))
    }
}
