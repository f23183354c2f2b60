package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用户数据仓库 - 通过 Web 系统 REST API 进行登录验证
 */
class UserRepository(internal val localStorage: LocalStorage) {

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
        val autoLogin = localStorage.isAutoLogin
        val token = localStorage.authToken
        val localUser = localStorage.user
        val tokenInfo = if (token == null) "无" else "有(${tokenExpireHint(token)})"
        val userInfo = localUser?.account ?: "无"
        AppLogger.s("[AUTH] 自动登录诊断: auto_login=$autoLogin, token=$tokenInfo, user=$userInfo")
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

        try {
            val resp = WebAuthApi.api.me("Bearer $token")
            val body = resp.body()
            val httpCode = resp.code()
            // Success needs all three conditions. A 2xx reply whose code is not 0 or whose data is
            // null falls through to the branches below.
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
                // Checked before the generic body branch so that 401/403 are handled as auth
                // failures whether or not a body came back.
                val recover = recoverSession()
                val ok = recover.user
                if (ok != null) Result.success(ok)
                else if (recover.isTransient) {
                    AppLogger.w("[AUTH] 恢复暂时性失败，保留本地登录态，等下次重试")
                    Result.failure(Exception("网络不稳定，稍后会自动重试"))
                } else {
                    // Set before logout. It is cleared only at the start of the next auto-login.
                    lastAuthDefinitivelyFailed = true
                    localStorage.logout()
                    Result.failure(Exception("登录已过期，请重新登录"))
                }
            } else if (body != null) {
                // token 无效：先尝试恢复会话，确定失败才清登录态
                AppLogger.w("[AUTH] 自动登录失败: ${body.msg ?: "token 无效"}，尝试续期/静默重登")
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
                // Any non-401/403 reply without a body lands here, including a 2xx with an empty
                // body.
                Result.success(localUser)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not swallowed by the catch below and
            // turned into a cached-user success.
            throw e
        } catch (e: Exception) {
            // 网络异常：沿用本地缓存
            AppLogger.w("[AUTH] 自动登录网络异常，使用本地缓存: ${e.message}")
            // Any other exception, such as a timeout or a parse error, keeps the user logged in
            // with the cached data.
            Result.success(localUser)
        }
    }

    /**
     * 通过 token 恢复登录，不需要用户名密码。
     * 调 /me 拿最新用户信息并保存。
     */
    suspend fun loginWithToken(token: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            val resp = WebAuthApi.api.me("Bearer $token")
            val body = resp.body()
            if (body != null && body.code == 0 && body.data != null) {
                val user = mapWebUser(body.data)
                val newToken = body.data.token
                // Keep the token passed in when /me does not return a renewed one, so a valid
                // token is never replaced by a blank one.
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
}
