package com.torvotra.instantprint.data.repository

import android.app.Application
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.PhoneBindRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebCaptchaData
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class UserRepository(
    internal val localStorage: LocalStorage,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Null until initialize is called.
     */
    private var application: Application? = null
    private val sessionMutex = Mutex()

    /**
     * Volatile so reads on other threads see the latest write; only this class can set it.
     */
    @Volatile
    var isLastAuthDefinitivelyFailed: Boolean = false
        private set

    fun initialize(application: Application) {
        this.application = application
    }

    /**
     * 使用账号密码登录
     */
    suspend fun login(
        username: String,
        password: String,
        onHttpError: ((code: Int) -> Unit)? = null
    ): Result<User> = withContext(Dispatchers.IO) {
        // Inside withContext, a bare this is the CoroutineScope, so the repository is passed
        // explicitly.
        loginAttempt(username, password, this@UserRepository, onHttpError)
    }

    /**
     * 发送短信验证码
     */
    suspend fun sendSmsCode(
        phone: String,
        purpose: String = "login",
        captchaId: String = "",
        captchaCode: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        sendSmsCodeAttempt(phone, purpose, captchaId, captchaCode, this@UserRepository)
    }

    /**
     * 使用验证码登录
     */
    suspend fun phoneLogin(phone: String, smsCode: String): Result<User> = withContext(Dispatchers.IO) {
        phoneLoginAttempt(phone, smsCode, this@UserRepository)
    }

    /**
     * 获取图形验证码
     */
    suspend fun fetchCaptcha(): Result<WebCaptchaData> = withContext(Dispatchers.IO) {
        try {
            val response = WebAuthApi.api.captcha()
            val body = response.body()
            // All three must hold: HTTP success, code 0 and non-null data. A code-0 reply without
            // data still fails.
            if (response.isSuccessful && body?.code == 0 && body.data != null) {
                Result.success(body.data)
            } else {
                Result.failure(Exception(extractErrorMsg(body, response.errorBody(), response.code())))
            }
        } catch (e: Exception) {
            // Every thrown exception maps to the same network message, and its own message is
            // dropped.
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /**
     * 注册新账号
     */
    suspend fun register(
        name: String, phone: String, password: String,
        captchaId: String, captchaCode: String, smsCode: String
    ): Result<User> = withContext(Dispatchers.IO) {
        registerAttempt(name, phone, password, captchaId, captchaCode, smsCode, this@UserRepository)
    }

    /**
     * 绑定手机号
     */
    suspend fun bindPhone(phone: String, smsCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Without a stored token this fails at once, before any network call.
        val token = localStorage.authToken ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            val response = WebAuthApi.api.bindPhone("Bearer $token", PhoneBindRequest(phone, smsCode))
            val body = response.body()
            // Unlike fetchCaptcha, no data payload is required here; code 0 alone counts as
            // success.
            if (response.isSuccessful && body?.code == 0) {
                AppLogger.s("手机号绑定成功: $phone")
                Result.success(Unit)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("手机号绑定失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("手机号绑定异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

}
