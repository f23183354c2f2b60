/*
 * Asks the web auth API to send an SMS code for a phone and purpose, passing the captcha id and
 * answer along. Success needs a successful HTTP status, a body and code 0; other responses fail
 * with the message from extractErrorMsg.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.remote.SendSmsRequest
import com.torvotra.instantprint.data.remote.WebAuthApi

// 发送短信验证码
internal suspend fun UserRepository.sendSmsCodeAttempt(
    phone: String,
    purpose: String,
    captchaId: String,
    captchaCode: String
): Result<String> {
    return try {
        val response = WebAuthApi.api.sendSms(
            SendSmsRequest(
                phone = phone,
                purpose = purpose,
                captcha_id = captchaId,
                captcha_code = captchaCode
            )
        )
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 0) {
            // The success value is empty whenever the server sends no dev_code.
            Result.success(body.data?.dev_code.orEmpty())
        } else {
            val msg = extractErrorMsg(body, response.errorBody(), response.code())
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        // The caught exception's message is dropped and not logged, unlike the other two attempts
        // here.
        Result.failure(Exception("网络连接失败，请检查网络后重试"))
    }
}
