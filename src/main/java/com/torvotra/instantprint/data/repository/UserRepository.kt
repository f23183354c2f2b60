/*
 * Connects the app's account features to a web auth REST API and keeps the signed-in user, token
 * and saved credentials in LocalStorage. This covers password, SMS and Alipay login, registration,
 * captcha, phone binding, real-name checks, password change, account deletion, avatar upload and
 * cloud storage queries. Most network methods run on Dispatchers.IO, send the saved token as a
 * Bearer header, and turn the response into a Result whose failure message comes from
 * extractErrorMsg or a fixed network-error text. Session checks call the me endpoint and, when the
 * server rejects the token, go through recoverSession: a token refresh first, then a silent
 * re-login with saved credentials, each serialized by sessionMutex. The three-way outcome
 * (SUCCESS, REJECTED, TRANSIENT) decides whether local login state is kept or cleared, and server
 * user data is mapped by mapWebUser while the local custom nickname is copied over.
 */
package com.torvotra.instantprint.data.repository

import android.app.Application
import com.google.gson.Gson
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.MemberType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.PhoneBindRequest
import com.torvotra.instantprint.data.remote.RealnameInitData
import com.torvotra.instantprint.data.remote.RealnameResultRequest
import com.torvotra.instantprint.data.remote.RealnameStatusData
import com.torvotra.instantprint.data.remote.RealnameVerifyRequest
import com.torvotra.instantprint.data.remote.WebAccountDeleteRequest
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebCaptchaData
import com.torvotra.instantprint.data.remote.WebChangePasswordRequest
import com.torvotra.instantprint.data.remote.WebStorageInfo
import com.torvotra.instantprint.data.remote.WebUserInfo
import com.torvotra.instantprint.util.AppLogger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 用户数据仓库 - 通过 Web 系统 REST API 进行登录验证
 */
class UserRepository(
    internal val localStorage: LocalStorage,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Set only by initialize; it stays null until that call.
     */
    private var application: Application? = null

    /**
     * Reads the flag below (volatile, so reads on other threads see the latest write); only this class can set it.
     */
    fun isLastAuthDefinitivelyFailed(): Boolean = lastAuthDefinitivelyFailed

    /**
     * Only stores the Application reference; it makes no network or storage calls.
     */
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
        // Runs the password login attempt on the IO dispatcher and passes onHttpError through
        // unchanged; trySilentReloginLocked relies on this callback to learn the HTTP status of a
        // failed attempt.
        loginAttempt(username, password, onHttpError)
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
        // Runs the SMS send attempt on the IO dispatcher; with the defaults the purpose is "login"
        // and the captcha id and code are empty strings.
        sendSmsCodeAttempt(phone, purpose, captchaId, captchaCode)
    }

    /**
     * 使用验证码登录
     */
    suspend fun phoneLogin(phone: String, smsCode: String): Result<User> = withContext(Dispatchers.IO) {
        // Runs the SMS-code login attempt on the IO dispatcher and returns its Result unchanged.
        phoneLoginAttempt(phone, smsCode)
    }

    /**
     * 获取图形验证码
     */
    suspend fun fetchCaptcha(): Result<WebCaptchaData> = withContext(Dispatchers.IO) {
        // Needs no token; success requires HTTP 2xx, business code 0 and a non-null data object.
        try {
            val response = WebAuthApi.api.captcha()
            val body = response.body()
            if (response.isSuccessful && body?.code == 0 && body.data != null) {
                Result.success(body.data)
            } else {
                Result.failure(Exception(extractErrorMsg(body, response.errorBody(), response.code())))
            }
        } catch (e: Exception) {
            // Any thrown exception becomes the same network-failure message, so the original cause
            // is not passed to the caller.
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
        // Runs the registration attempt on the IO dispatcher, forwarding captcha and SMS values as
        // given.
        registerAttempt(name, phone, password, captchaId, captchaCode, smsCode)
    }

    /**
     * 绑定手机号
     */
    suspend fun bindPhone(phone: String, smsCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Without a saved token the call fails immediately and no request is sent.
        val token = localStorage.getAuthToken() ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            val response = WebAuthApi.api.bindPhone("Bearer $token", PhoneBindRequest(phone, smsCode))
            val body = response.body()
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

    // 会话恢复（静默重登/token续期）的互斥锁：串行化避免并发重复续期或调login接口
    private val sessionMutex = Mutex()

    /** 会话恢复（静默重登/token续期）的三态结果，区分真失效与暂时性失败 */
    private enum class RecoverStatus { SUCCESS, REJECTED, TRANSIENT }
    /**
     * Outcome of a session recovery; in this class user is filled only together with SUCCESS, so
     * callers test user != null to mean recovered.
     */
    private data class RecoverResult(
        val status: RecoverStatus,
        val user: User? = null
    ) {
        val isSuccess get() = status == RecoverStatus.SUCCESS
        val isTransient get() = status == RecoverStatus.TRANSIENT
    }

    /**
     * Builds a user-facing error text in three steps: a non-blank msg from the parsed body, then a
     * non-blank msg parsed by Gson from the raw error body, then a fixed text for the HTTP status.
     * Retrofit leaves body null for non-2xx replies, which is why the error body is tried second.
     * Any parse failure inside runCatching is swallowed and falls through to the status mapping.
     */
    internal fun extractErrorMsg(body: com.torvotra.instantprint.data.remote.WebAuthResponse<*>?, errorBody: okhttp3.ResponseBody?, httpCode: Int): String {
        // 优先取 body.msg
        body?.msg?.takeIf { it.isNotBlank() }?.let { return it }
        // 尝试解析 errorBody 中的 JSON msg（兼容 HTTP 非2xx）
        errorBody?.let { eb ->
            runCatching {
                // string() reads and closes the OkHttp error body, so it cannot be read again
                // after this call.
                val raw = eb.string()
                Gson().fromJson(raw, com.torvotra.instantprint.data.remote.WebAuthResponse::class.java)?.msg
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Example: HTTP 500 with an HTML error page makes Gson throw, the runCatching yields null,
        // and the result is "登录失败（500）"; HTTP 429 with an empty error body gives the rate-limit
        // text.
        return when (httpCode) {
            400 -> "请求参数错误"
            401 -> "账号或密码错误，请重试"
            403 -> "没有权限，请联系客服"
            409 -> "账号已注册，请直接登录"
            429 -> "请求过于频繁，请稍后重试"
            else -> "登录失败（$httpCode）"
        }
    }

    /**
     * 用本地存储的账号密码静默重新登录，获取新token。
     * 用于 token 过期后自动恢复会话，无需用户手动操作。
     * 失败时不清除本地会话，返回 REJECTED（凭证失效）或 TRANSIENT（暂时性失败）。
     */
    private suspend fun trySilentRelogin(): RecoverResult {
        // Mutex is not reentrant, so the locked body sits in its own function; calling
        // trySilentRelogin while sessionMutex is already held, for example from inside
        // refreshSession, would suspend forever.
        return sessionMutex.withLock {
            trySilentReloginLocked()
        }
    }

    /**
     * Must run with sessionMutex held. Missing or blank saved account or password is treated as
     * REJECTED, because nothing could ever succeed without them.
     */
    private suspend fun trySilentReloginLocked(): RecoverResult {
        val account = localStorage.getLastAccount()
        val password = localStorage.getLastPassword()
        if (account.isNullOrBlank() || password.isNullOrBlank()) {
            AppLogger.w("[AUTH] 静默重登跳过：本地无可用账号密码")
            return RecoverResult(RecoverStatus.REJECTED)
        }
        AppLogger.s("[AUTH] token 已失效，尝试静默重登: $account")
        // Stays -1 unless the login attempt reports a status through onHttpError; a failure with
        // code -1, such as a thrown network error, is therefore classed as TRANSIENT.
        var code = -1
        val result = login(account, password, onHttpError = { code = it })
        val user = result.getOrNull()
        return if (user != null) {
            AppLogger.s("[AUTH] 静默重登成功: ${user.account}")
            RecoverResult(RecoverStatus.SUCCESS, user)
        } else {
            // HTTP 401/403 → 账号密码真失效；其它状态码或无响应 → 暂时性失败，保留登录态
            val rejected = code == 401 || code == 403
            AppLogger.w("[AUTH] 静默重登失败(http=$code)，判为${if (rejected) "凭证失效" else "暂时性失败（保留登录态）"}: ${result.exceptionOrNull()?.message.orEmpty()}")
            RecoverResult(if (rejected) RecoverStatus.REJECTED else RecoverStatus.TRANSIENT)
        }
    }

    /**
     * token续期：用现有token（Authorization: Bearer <token>）换取新的用户信息和token。
     * 提示“稍后重试”/“校验失败”、网络异常或非401/403的HTTP错误 → TRANSIENT，保留登录态；
     * 其它失败 → REJECTED。
     */
    private suspend fun refreshSession(): RecoverResult {
        // Holding the lock keeps two callers from refreshing the same token at once and from
        // overwriting each other's stored token.
        return sessionMutex.withLock {
            val currentToken = localStorage.getAuthToken()
            // A null or blank token cannot be refreshed; REJECTED lets recoverSession fall back to
            // silent re-login.
            if (currentToken.isNullOrBlank()) {
                return@withLock RecoverResult(RecoverStatus.REJECTED) // 没有token无法续期→按真失效
            }
            try {
                val response = com.torvotra.instantprint.data.remote.WebAuthApi.api.refreshToken("Bearer $currentToken")
                val body = response.body()
                if (response.isSuccessful && body?.code == 0 && body.data != null) {
                    val info = body.data
                    // 更新用户信息，保留本地自定义昵称
                    val oldUser = localStorage.getUser()
                    // The server data replaces the stored user, but the locally chosen nickname is
                    // copied from the previously saved user.
                    val newUser = mapWebUser(info).copy(customNickname = oldUser?.customNickname)
                    localStorage.saveUser(newUser)
                    // 用新token替换旧token（若返回新token）
                    info.token?.takeIf { it.isNotBlank() }?.let { localStorage.saveAuthToken(it) }
                    AppLogger.s("[AUTH] token 续期成功: ${newUser.account}")
                    RecoverResult(RecoverStatus.SUCCESS, newUser)
                } else {
                    // 提示稍后重试/校验失败，或非401/403的HTTP错误 → 暂时性失败；其余按真失效处理
                    val httpCode = response.code()
                    val msg = extractErrorMsg(body, response.errorBody(), httpCode)
                    // Operator precedence makes this a || b || (not successful and not 401 and not
                    // 403). Examples: HTTP 500 is TRANSIENT; HTTP 401 whose msg contains "稍后重试" is
                    // TRANSIENT; HTTP 200 with a non-zero code and msg "token无效" is REJECTED.
                    val transientHint = msg.contains("稍后重试") || msg.contains("校验失败") || !response.isSuccessful && httpCode != 401 && httpCode != 403
                    AppLogger.w("[AUTH] token 续期失败: HTTP $httpCode $msg，判为${if (transientHint) "暂时性失败（保留登录态）" else "凭证失效"}")
                    RecoverResult(if (transientHint) RecoverStatus.TRANSIENT else RecoverStatus.REJECTED)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller's coroutine ends the call instead of
                // being counted as a TRANSIENT network error.
                throw e
            } catch (e: Exception) {
                // 网络异常属暂时性，保留登录态
                AppLogger.w("[AUTH] token 续期网络异常（保留登录态）: ${e.message}")
                RecoverResult(RecoverStatus.TRANSIENT)
            }
        }
    }

    /**
     * 会话恢复统一入口：
     * 优先token续期 → 失败再静默重登兜底。三态：成功/真失效/暂时性失败。
     */
    private suspend fun recoverSession(): RecoverResult {
        // The two steps take sessionMutex separately, so the lock is released between them. Only
        // REJECTED from the refresh leads to silent re-login; a TRANSIENT refresh is returned at
        // once, so a network hiccup never triggers a login request.
        val refreshed = refreshSession()
        if (refreshed.isSuccess || refreshed.isTransient) return refreshed
        return trySilentRelogin()
    }

    /**
     * 解析authToken（JWT）的exp字段，返回剩余时间的可读描述。仅JWT（含.的）有效。
     * 直接用Android Base64解码payload段。
     */
    private fun tokenExpireHint(token: String): String {
        // Used only for diagnostic logging; any decode or parse error yields "未知" rather than
        // throwing.
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return "格式异常"
            // JWT segments are URL-safe Base64 without padding, which these decoder flags match.
            val payload = String(
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP),
                Charsets.UTF_8
            )
            // Takes the first numeric "exp" value, in seconds since the epoch, from the decoded
            // payload text; without one the hint is "无exp".
            val expSec = Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.getOrNull(1)?.toLongOrNull()
                ?: return "无exp"
            // Worked numbers: remain 90000 gives "剩余1天1小时" (90000 / 86400 = 1, 3600 / 3600 = 1);
            // remain -100000 gives "已过期1天"; remain -3600 gives "已过期0天" because whole days are
            // truncated.
            val remain = expSec - System.currentTimeMillis() / 1000
            if (remain <= 0) "已过期${(-remain) / 86400}天"
            else "剩余${remain / 86400}天${remain % 86400 / 3600}小时"
        } catch (e: Exception) { "未知" }
    }

    /**
     * Written only in autoLoginWithVerification: reset to false at the start of each call and set
     * to true just before localStorage.logout when recovery ends REJECTED.
     */
    @Volatile
    private var lastAuthDefinitivelyFailed: Boolean = false

    /**
     * 自动登录校验：向 Web /me 验证本地 token，成功则以服务端数据刷新本地用户；
     * 鉴权失效时尝试恢复会话；网络异常或无响应体的非鉴权错误时沿用本地缓存。
     */
    suspend fun autoLoginWithVerification(): Result<User> = withContext(Dispatchers.IO) {
        // 每次自动登录开始清零，恢复会话确定失败时置 true
        lastAuthDefinitivelyFailed = false
        // 诊断：打印冷启动会话自检要点（不打印 token 全值）
        val autoLogin = localStorage.isAutoLogin()
        // All three values are read once up front; the rest of the method uses this snapshot,
        // including localUser as the cached fallback.
        val token = localStorage.getAuthToken()
        val localUser = localStorage.getUser()
        val tokenInfo = if (token == null) "无" else "有(${tokenExpireHint(token)})"
        val userInfo = localUser?.account ?: "无"
        AppLogger.s("[AUTH] 自动登录诊断: auto_login=$autoLogin, token=$tokenInfo, user=$userInfo")
        // The checks run in this order, so a disabled auto-login is reported even when a token and
        // user exist; none of these early exits clears local state.
        if (!autoLogin) {
            AppLogger.w("[AUTH] 自动登录跳过：未开启自动登录(auto_login=false)")
            return@withContext Result.failure(Exception("未开启自动登录"))
        }
        if (token.isNullOrBlank()) {
            AppLogger.w("[AUTH] 自动登录失败：本地无 auth_token")
            return@withContext Result.failure(Exception("没有登录凭证，请重新登录"))
        }
        // 没有本地用户信息无法保留本地设置，强制重新登录
        if (localUser == null) {
            AppLogger.w("[AUTH] 自动登录失败：本地 user 解析为空")
            return@withContext Result.failure(Exception("没有保存的用户信息"))
        }

        // Outcomes: server data on success; recovery when the token is refused; the cached
        // localUser on network exceptions and on non-auth HTTP errors without a body.
        try {
            val resp = WebAuthApi.api.me("Bearer $token")
            val body = resp.body()
            val httpCode = resp.code()
            // A non-null body implies a 2xx reply under Retrofit, so this tests only the business
            // code and the presence of data.
            if (body != null && body.code == 0 && body.data != null) {
                // 用服务端最新数据覆盖本地，仅保留本地的自定义昵称
                val merged = mapWebUser(body.data).copy(
                    customNickname = localUser.customNickname
                )
                localStorage.saveUser(merged)
                // 滑动续期：/me 返回新 token 时保存
                if (!body.data.token.isNullOrBlank()) {
                    localStorage.saveAuthToken(body.data.token)
                    AppLogger.s("[AUTH] /me 滑动续期，已保存新 token")
                }
                Result.success(merged)
            } else if (httpCode == 401 || httpCode == 403) {
                // 鉴权失效：尝试恢复会话；暂时性失败保留登录态，确定失败才清登录态
                AppLogger.w("[AUTH] 自动登录失败: HTTP $httpCode 鉴权失效，尝试续期/静默重登")
                // On 401 or 403 the session is first recovered; only REJECTED leads to logout,
                // while TRANSIENT keeps the token and user for the next attempt.
                val recover = recoverSession()
                val ok = recover.user
                if (ok != null) Result.success(ok)
                else if (recover.isTransient) {
                    AppLogger.w("[AUTH] 恢复暂时性失败，保留本地登录态，等下次重试")
                    Result.failure(Exception("网络不稳定，稍后会自动重试"))
                } else {
                    // The flag is set before logout so that a caller seeing this failure can tell
                    // a definitive rejection from a temporary one through
                    // isLastAuthDefinitivelyFailed.
                    lastAuthDefinitivelyFailed = true
                    localStorage.logout()
                    Result.failure(Exception("登录已过期，请重新登录"))
                }
            } else if (body != null) {
                // token 无效：先尝试恢复会话，确定失败才清登录态
                AppLogger.w("[AUTH] 自动登录失败: ${body.msg ?: "token 无效"}，尝试续期/静默重登")
                // Reached for a 2xx reply with a non-zero code or no data, which is handled like
                // an auth refusal; the server's msg becomes the failure text when present.
                val recover = recoverSession()
                val ok = recover.user
                if (ok != null) Result.success(ok)
                else if (recover.isTransient) {
                    AppLogger.w("[AUTH] 恢复暂时性失败，保留本地登录态，等下次重试")
                    Result.failure(Exception("网络不稳定，稍后会自动重试"))
                } else {
                    lastAuthDefinitivelyFailed = true
                    localStorage.logout()
                    Result.failure(Exception(body.msg ?: "登录已过期，请重新登录"))
                }
            } else {
                // 无响应体的非鉴权错误：不是 token 失效，不清登录态，沿用本地缓存
                AppLogger.w("[AUTH] 自动登录 HTTP $httpCode 错误，使用本地缓存不清登录态")
                // Other non-2xx statuses such as 500 or 502 do not prove the token invalid, so the
                // cached user is returned as a success.
                Result.success(localUser)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the generic catch below would turn it into a
            // cached-user success.
            throw e
        } catch (e: Exception) {
            // 网络异常：沿用本地缓存
            AppLogger.w("[AUTH] 自动登录网络异常，使用本地缓存: ${e.message}")
            Result.success(localUser)
        }
    }

    /**
     * 通过 token 恢复登录，不需要用户名密码。
     * 调 /me 拿最新用户信息并保存。
     */
    suspend fun loginWithToken(token: String): Result<User> = withContext(Dispatchers.IO) {
        // Both the token and the user are written only after the me call succeeds; on failure
        // nothing in local storage changes.
        try {
            val resp = WebAuthApi.api.me("Bearer $token")
            val body = resp.body()
            if (body != null && body.code == 0 && body.data != null) {
                val user = mapWebUser(body.data)
                val newToken = body.data.token
                // A sliding-renewal token from the server replaces the given one; when none is
                // returned the given token is saved as it is.
                localStorage.saveAuthToken(if (newToken.isNullOrBlank()) token else newToken)
                localStorage.saveUser(user)
                Result.success(user)
            } else {
                Result.failure(Exception(body?.msg ?: "登录失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Success(true) means the session is valid or was recovered; success(false) means no token or
     * an unrecoverable rejection; a failure means the check could not decide. Unlike
     * autoLoginWithVerification, this method never logs out, leaving that to the caller.
     */
    suspend fun verifyUserWithWebAuth(): Result<Boolean> = withContext(Dispatchers.IO) {
        // No saved token reports success(false) rather than a failure.
        val token = localStorage.getAuthToken() ?: return@withContext Result.success(false)
        try {
            val response = WebAuthApi.api.me("Bearer $token")
            val body = response.body()
            val code = response.code()

            if (body != null && body.code == 0 && body.data != null) {
                val existing = localStorage.getUser()
                val updatedUser = mapWebUser(body.data).copy(customNickname = existing?.customNickname)
                localStorage.saveUser(updatedUser)
                // 定时校验同样触发 token 滑动续期：服务端返回新 token 时刷新存储中的 token
                val newToken = body.data.token
                if (!newToken.isNullOrBlank()) {
                    localStorage.saveAuthToken(newToken)
                    AppLogger.s("[AUTH] 定时校验触发滑动续期，已保存新 token")
                }
                Result.success(true)
            } else if (code == 401 || code == 403) {
                // 鉴权被拒：先尝试续期/静默重登救回，否则判失效
                AppLogger.w("[AUTH] 会员验证鉴权失效(HTTP $code)，尝试续期/静默重登")
                // Same three-way recovery as in autoLoginWithVerification, but REJECTED becomes
                // success(false) without clearing local state.
                val r = recoverSession()
                when {
                    r.user != null -> Result.success(true)         // 续期/重登成功，保留登录态
                    r.isTransient -> Result.failure(Exception("网络不稳定"))  // 网络抖动，保留登录态稍后重试
                    else -> Result.success(false)                  // 无法救回：判失效
                }
            } else if (body != null) {
                // 业务码非 0（token 失效等）：先尝试续期/静默重登救回，否则判失效
                AppLogger.w("[AUTH] 会员验证 token 无效(${body.msg})，尝试续期/静默重登")
                val r = recoverSession()
                when {
                    r.user != null -> Result.success(true)
                    r.isTransient -> Result.failure(Exception("网络不稳定"))
                    else -> Result.success(false)
                }
            } else {
                // 其他 HTTP 错误且无响应体：不判失效，保留登录状态稍后重试
                AppLogger.w("[AUTH] 会员验证 HTTP $code 错误，不判失效保留登录态")
                // A non-2xx status other than 401 or 403 with no parsed body is returned as a
                // failure, so it is not read as an invalid session.
                Result.failure(Exception("HTTP $code"))
            }
        } catch (e: Exception) {
            // 网络异常：不判定 token 无效，保留登录状态
            Result.failure(e)
        }
    }

    // 将 WebUserInfo 映射为 App 统一的 User 模型（会员信息）
    fun mapWebUser(info: WebUserInfo): User {
        // A missing membership status defaults to "普通会员", which is also stored in remark.
        val memberTypeStr = info.membership_status ?: "普通会员"
        // Example: "长期会员" and "永久会员" map to PERMANENT; "试用会员" and any other text map to REGULAR,
        // so TRIAL is never produced here.
        val memberType = when {
            memberTypeStr.contains("长期") || memberTypeStr == "永久会员" -> MemberType.PERMANENT
            else -> MemberType.REGULAR
        }
        
        // 转换到期时间字符串为时间戳
        val expireTimestamp = parseIsoExpiryToMillis(info.expire_date)

        // A blank URL becomes null; the server avatar goes into avatarPath.
        val avatar = info.avatar_url?.let { url ->
            if (url.isNotBlank()) url else null
        }

        // The account doubles as the id; username prefers the display name, then the account, then
        // an empty string; a null real_name_verified counts as false.
        return User(
            id = info.account ?: "",
            username = info.name ?: info.account ?: "",
            account = info.account ?: "",
            phone = info.phone ?: "",
            memberType = memberType,
            expiryDate = expireTimestamp,
            avatarPath = avatar,
            remark = memberTypeStr,
            realNameVerified = info.real_name_verified == true
        )
    }

    // 登录成功后用获取到的新 token 请求 WebAuth 刷新用户会员信息。
    // 返回新 User（存在会员信息），未成功则 null
    suspend fun refreshUserViaMe(token: String): User? = try {
        // Returns the mapped user without saving it, so the caller decides whether and when to
        // store it; any exception is logged and becomes null.
        val body = WebAuthApi.api.me("Bearer $token").body()
        if (body != null && body.code == 0 && body.data != null) {
            // 保留本地已保存的 customNickname，防止被会员信息覆盖时丢失
            val existing = localStorage.getUser()
            mapWebUser(body.data).copy(customNickname = existing?.customNickname)
        } else null
    } catch (e: Exception) {
        AppLogger.w("登录后刷新用户信息失败: ${e.message}")
        null
    }

    // 获取支付宝授权跳转链接
    suspend fun fetchAlipayAuthUrl(): Result<String> = withContext(Dispatchers.IO) {
        // Success requires HTTP 2xx, code 0 and a non-blank auth_url; a blank URL fails with its
        // own message and is not logged.
        try {
            val response = WebAuthApi.api.alipayAuthUrl("android")
            val body = response.body()
            if (response.isSuccessful && body?.code == 0) {
                val authUrl = body.data?.auth_url
                if (!authUrl.isNullOrBlank()) {
                    Result.success(authUrl)
                } else {
                    Result.failure(Exception("授权链接为空，请稍后重试"))
                }
            } else {
                val err = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("获取支付宝授权链接失败: $err")
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            AppLogger.e("获取支付宝授权链接异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    // ==================== 官网登录 ====================

    /**
     * 获取拉起支付宝 SDK 登录所需的授权串。
     * 授权串为空或响应异常时返回含具体原因的 failure。
     */
    suspend fun fetchAlipayAuthInfo(): Result<String> = withContext(Dispatchers.IO) {
        // Requests the auth string with the "app" argument; a blank auth_info counts as failure
        // even when the server reports code 0.
        try {
            val response = WebAuthApi.api.alipayAuthInfo("app")
            val body = response.body()

            if (response.isSuccessful && body != null && body.code == 0) {
                val authInfo = body.data?.auth_info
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
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /**
     * alipay-sdk 拉起快捷登录后，将 auth_code 换取待办凭证（auth_token + temp_token）。
     * 任一字段为空或响应异常均按业务失败处理。
     */
    suspend fun alipayLoginByCode(authCode: String): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            // Both tokens must be non-blank for success; they come back as a pair in the order
            // auth_token, temp_token, and nothing is written to local storage here.
            try {
                val response = WebAuthApi.api.alipayLoginCode(authCode)
                val body = response.body()

                if (response.isSuccessful && body != null && body.code == 0) {
                    val data = body.data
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
        // Without a saved token the call fails before any request; the status data is returned
        // unchanged and not copied into the saved user.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        try {
            val authHeader = "Bearer $token"
            val response = WebAuthApi.api.realnameStatus(authHeader)
            val body = response.body()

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
        // The token check runs before input validation, so a signed-out user sees the login
        // message even for malformed input.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        // 客户端基础格式校验
        if (realName.isBlank() || !realName.trim().matches(Regex("[\\u4e00-\\u9fa5·]{2,20}"))) {
            return@withContext Result.failure(Exception("请输入正确的真实姓名"))
        }
        val trimmedId = idCard.trim()
        // Seventeen digits followed by a digit or X in either case; a lowercase x is sent as
        // entered, only trimmed.
        if (trimmedId.length != 18 || !trimmedId.matches(Regex("\\d{17}[\\dXx]"))) {
            return@withContext Result.failure(Exception("请输入正确的18位身份证号"))
        }

        try {
            // Name and ID number are sent trimmed; metaInfo and mode are passed through unchanged.
            val response = WebAuthApi.api.realnameInit(
                auth = "Bearer $token",
                request = RealnameVerifyRequest(
                    realName.trim(),
                    trimmedId,
                    metaInfo,
                    mode
                )
            )
            val body = response.body()
            val data = body?.data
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
        // The mode defaults to "h5"; name and ID number are trimmed but not validated again here.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        try {
            val response = WebAuthApi.api.realnameResult(
                auth = "Bearer $token",
                request = RealnameResultRequest(
                    certifyId,
                    realName.trim(),
                    idCard.trim(),
                    mode
                )
            )
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body != null && body.code == 0 && data != null) {
                // Only a verified result updates local state, and only when a saved user exists; a
                // failed verification leaves the saved flag unchanged.
                if (data.real_name_verified) {
                    localStorage.getUser()?.let {
                        localStorage.saveUser(it.copy(realNameVerified = true))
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


    suspend fun changePassword(
        oldPassword: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Without a saved token the call fails before validation or any request.
        val token = localStorage.getAuthToken() ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        // Rejects a blank old password or a new password shorter than 6 characters before
        // contacting the server.
        if (oldPassword.isBlank() || newPassword.length < 6) {
            return@withContext Result.failure(Exception("新密码至少 6 位"))
        }

        try {
            val api = WebAuthApi.api
            val response = api.changePassword(
                auth = "Bearer $token",
                request = WebChangePasswordRequest(old_password = oldPassword, new_password = newPassword)
            )

            if (response.isSuccessful && response.body()?.code == 0) {
                // Saving the new password keeps later silent re-logins, which read the saved
                // credentials, from failing with the old one; nothing is saved when there is no
                // last account.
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
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    suspend fun updatePasswordWithSms(
        phone: String,
        smsCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Runs the SMS password-reset attempt on the IO dispatcher and returns its Result
        // unchanged.
        updatePasswordWithSmsAttempt(phone, smsCode, newPassword)
    }

    suspend fun deleteAccount(
        name: String,
        confirmation: String,
        smsCode: String,
        password: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Checks run in order: token, name, exact confirmation phrase, SMS code, password; the
        // first failing one is reported and no request is sent.
        val token = localStorage.getAuthToken() ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))

        if (name.isBlank()) return@withContext Result.failure(Exception("请输入账号名称以确认注销"))
        if (confirmation != "我确认注销这个账号") return@withContext Result.failure(Exception("请输入确认声明：我确认注销这个账号"))
        if (smsCode.isBlank()) return@withContext Result.failure(Exception("请输入手机短信验证码以确认注销"))
        if (password.isBlank()) return@withContext Result.failure(Exception("请输入账号密码以确认注销"))

        try {
            val api = WebAuthApi.api
            val response = api.deleteAccount(
                auth = "Bearer $token",
                request = WebAccountDeleteRequest(
                    name = name,
                    confirmation = confirmation,
                    sms_code = smsCode,
                    password = password
                )
            )

            // On success both the session and the saved credentials are cleared, so neither
            // auto-login nor silent re-login can use the removed account.
            if (response.isSuccessful && response.body()?.code == 0) {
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

    suspend fun getStorageInfo(): Result<WebStorageInfo> = withContext(Dispatchers.IO) {
        // Without a saved token the call fails before any request.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            val response = WebAuthApi.api.storage("Bearer $token")
            val body = response.body()
            // Success requires HTTP 2xx, code 0 and non-null data; the storage info is returned
            // without being cached locally.
            if (response.isSuccessful && body != null && body.code == 0 && body.data != null) {
                Result.success(body.data!!)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("获取云盘信息失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.w("获取云盘信息异常: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /** 解析 ISO8601 时间为毫秒，兼容带时区与无时区格式 */
    private fun parseIsoExpiryToMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Tried in order, each with a fresh SimpleDateFormat in UTC; the first pattern that parses
        // wins, and null is returned when none do.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd"
        )
        for (p in patterns) {
            try {
                // A new formatter per attempt avoids sharing SimpleDateFormat, which is not
                // thread-safe, across the IO threads that reach here.
                val sdf = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // parse(String) accepts trailing text, so a timestamp with fractional seconds
                // fails the first two patterns at the dot, and the date-only pattern then parses
                // its leading date, giving midnight UTC of that day.
                return sdf.parse(iso)?.time
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * 保存用户到本地
     */
    fun saveUser(user: User) {
        // Writes straight to local storage with no server call and no nickname merge.
        localStorage.saveUser(user)
    }

    /**
     * 获取当前用户
     */
    fun getCurrentUser(): User? {
        return localStorage.getUser()
    }

    /**
     * 更新自定义昵称
     */
    fun updateNickname(nickname: String) {
        // The nickname goes into both the standalone setting and the saved user; with no saved
        // user only the setting changes.
        localStorage.setCustomNickname(nickname)
        // 同时更新保存的用户
        localStorage.getUser()?.let { user ->
            localStorage.saveUser(user.copy(customNickname = nickname))
        }
    }

    /**
     * 更新头像
     */
    fun updateAvatar(path: String) {
        // With no saved user nothing is stored; otherwise the path is recorded per account and in
        // the saved user.
        localStorage.getUser()?.let { user ->
            localStorage.setAvatarPath(user.account, path)
            localStorage.saveUser(user.copy(avatarPath = path))
        }
    }

    /**
     * 上传头像到服务器
     * @return 成功返回头像URL，失败返回带错误信息的失败结果
     */
    suspend fun uploadAvatar(imageBytes: ByteArray, fileName: String): Result<String> = withContext(Dispatchers.IO) {
        // Without a saved token the call fails before the image is packed or sent.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            // The part is always labelled image/jpeg and sent under the form field "file",
            // whatever the file name's extension.
            val requestBody = imageBytes.toRequestBody("image/jpeg".toMediaType())
            val part = MultipartBody.Part.createFormData("file", fileName, requestBody)

            val response = WebAuthApi.api.uploadAvatar("Bearer $token", part)
            val body = response.body()

            // The server must return a non-null avatar_url; the local user is then updated exactly
            // as in updateAvatar, but with the remote URL.
            if (response.isSuccessful && body != null && body.code == 0 && body.data?.avatar_url != null) {
                val avatarUrl = body.data!!.avatar_url!!
                // 更新本地保存的用户信息
                localStorage.getUser()?.let { user ->
                    val updatedUser = user.copy(avatarPath = avatarUrl)
                    localStorage.setAvatarPath(updatedUser.account, avatarUrl)
                    localStorage.saveUser(updatedUser)
                }
                AppLogger.s("头像上传成功: $avatarUrl")
                Result.success(avatarUrl)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("头像上传失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.e("头像上传异常: ${e.message}")
            Result.failure(Exception("上传头像失败，请检查网络后重试"))
        }
    }

    /**
     * Clears the session through local storage only; the saved account and password stay, unlike
     * after deleteAccount.
     */
    fun logout() {
        localStorage.logout()
    }

    /**
     * Either value may be null when nothing has been saved.
     */
    fun getLastLoginCredentials(): Pair<String?, String?> {
        return Pair(localStorage.getLastAccount(), localStorage.getLastPassword())
    }

    fun clearLastLoginCredentials() {
        localStorage.clearLastLoginCredentials()
    }

    fun isAutoLogin(): Boolean = localStorage.isAutoLogin()

    /**
     * Reads the same stored flag as isAutoLogin.
     */
    fun isAutoLoginEnabled(): Boolean = localStorage.isAutoLogin()

    fun setAutoLogin(enabled: Boolean) {
        localStorage.setAutoLogin(enabled)
    }

    // ── 读取 localStorage 中配置信息的公开方法 ──

    fun getCustomerServiceWechat() = localStorage.getCustomerServiceWechat()
    /**
     * Returns the stored value as given, with no network call.
     */
    fun getGlobalVersion() = localStorage.getGlobalVersion()
    fun getUpdateLink() = localStorage.getUpdateLink()

    /**
     * A set custom nickname always wins over the server-provided username.
     */
    fun getDisplayName(user: User): String {
        return user.customNickname ?: user.username
    }

    fun getMemberTypeText(type: MemberType): String {
        // The when has no else branch, so adding a MemberType value stops this from compiling
        // until a label is added.
        return when (type) {
            MemberType.PERMANENT -> "长期会员"
            MemberType.TRIAL -> "试用会员"
            MemberType.REGULAR -> "普通会员"
        }
    }
}
