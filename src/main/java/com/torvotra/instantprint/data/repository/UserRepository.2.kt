package com.torvotra.instantprint.data.repository

import com.google.gson.Gson
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class UserRepository(private val localStorage: LocalStorage) {

    // 会话恢复（静默重登/token续期）的互斥锁：串行化避免并发重复续期或调login接口
    private val sessionMutex = Mutex()

    /** 会话恢复（静默重登/token续期）的三态结果，区分真失效与暂时性失败 */
    private enum class RecoverStatus { SUCCESS, REJECTED, TRANSIENT }
    /**
     * user is set only for SUCCESS.
     */
    private data class RecoverResult(
        val status: RecoverStatus,
        val user: User? = null
    ) {
        val isSuccess get() = status == RecoverStatus.SUCCESS
        val isTransient get() = status == RecoverStatus.TRANSIENT
    }

    private fun extractErrorMsg(body: com.torvotra.instantprint.data.remote.WebAuthResponse<*>?, errorBody: okhttp3.ResponseBody?, httpCode: Int): String {
        // 优先取 body.msg
        body?.msg?.takeIf { it.isNotBlank() }?.let { return it }
        // 尝试解析 errorBody 中的 JSON msg（兼容 HTTP 非2xx）
        errorBody?.let { eb ->
            runCatching {
                // string() consumes the body, so it can be read only once; a parse failure falls
                // through to the HTTP-code message.
                val raw = eb.string()
                Gson().fromJson(raw, com.torvotra.instantprint.data.remote.WebAuthResponse::class.java)?.msg
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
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
        return sessionMutex.withLock {
            trySilentReloginLocked()
        }
    }

    /**
     * Callers must already hold sessionMutex. Mutex is not reentrant, so taking it again here from
     * inside the lock would suspend forever.
     */
    private suspend fun trySilentReloginLocked(): RecoverResult {
        val account = localStorage.getLastAccount()
        val password = localStorage.getLastPassword()
        if (account.isNullOrBlank() || password.isNullOrBlank()) {
            AppLogger.w("[AUTH] 静默重登跳过：本地无可用账号密码")
            return RecoverResult(RecoverStatus.REJECTED)
        }
        AppLogger.s("[AUTH] token 已失效，尝试静默重登: $account")
        // Stays -1 when no HTTP response arrives, which is then classed as TRANSIENT rather than
        // REJECTED.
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
        return sessionMutex.withLock {
            val currentToken = localStorage.getAuthToken()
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
                    // customNickname is null when no user was stored before.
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
                    // && binds tighter than ||. A 2xx reply with a nonzero code counts as
                    // transient only if msg hints so; otherwise, like 401/403, it is REJECTED.
                    val transientHint = msg.contains("稍后重试") || msg.contains("校验失败") || !response.isSuccessful && httpCode != 401 && httpCode != 403
                    AppLogger.w("[AUTH] token 续期失败: HTTP $httpCode $msg，判为${if (transientHint) "暂时性失败（保留登录态）" else "凭证失效"}")
                    RecoverResult(if (transientHint) RecoverStatus.TRANSIENT else RecoverStatus.REJECTED)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch and
                // reported as TRANSIENT.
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
        val refreshed = refreshSession()
        // Only REJECTED falls through to re-login, so network trouble never triggers a login call
        // with the stored password.
        if (refreshed.isSuccess || refreshed.isTransient) return refreshed
        return trySilentRelogin()
    }

    /**
     * 解析authToken（JWT）的exp字段，返回剩余时间的可读描述。仅JWT（含.的）有效。
     * 直接用Android Base64解码payload段。
     */
    private fun tokenExpireHint(token: String): String {
        return try {
            val parts = token.split(".")
            // A token without a dot has no payload segment; decode or parse errors yield the
            // unknown hint instead.
            if (parts.size < 2) return "格式异常"
            val payload = String(
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP),
                Charsets.UTF_8
            )
            val expSec = Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.getOrNull(1)?.toLongOrNull()
                ?: return "无exp"
            // exp is in seconds. For example, remain = 90061 gives 1 day 1 hour, and remain =
            // -172800 gives expired 2 days. Under one day expired shows 0 days.
            val remain = expSec - System.currentTimeMillis() / 1000
            if (remain <= 0) "已过期${(-remain) / 86400}天"
            else "剩余${remain / 86400}天${remain % 86400 / 3600}小时"
        } catch (e: Exception) { "未知" }
    }

}
