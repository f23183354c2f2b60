package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.MemberType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebUserInfo
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository(
    private val localStorage: LocalStorage
) {

    /**
     * Outcomes: success(true) means the session is valid, success(false) means it is invalid, and
     * failure means it is unknown, so callers should keep the login state.
     */
    suspend fun verifyUserWithWebAuth(): Result<Boolean> = withContext(Dispatchers.IO) {
        // With no stored token this reports invalid without making a network call.
        val token = localStorage.getAuthToken() ?: return@withContext Result.success(false)
        try {
            val response = WebAuthApi.api.me("Bearer $token")
            val body = response.body()
            val code = response.code()

            // Validity is decided by the business code and data, not by the HTTP status alone.
            if (body != null && body.code == 0 && body.data != null) {
                val existing = localStorage.getUser()
                // mapWebUser never sets customNickname, so the locally saved one is carried over,
                // or it would be lost on every check.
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
                val r = recoverSession()
                when {
                    r.user != null -> Result.success(true)         // 续期/重登成功，保留登录态
                    // A transient failure returns failure rather than false, so a network blip
                    // cannot log the user out.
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
                // This is unknown rather than invalid, so the login state is kept.
                Result.failure(Exception("HTTP $code"))
            }
        } catch (e: Exception) {
            // 网络异常：不判定 token 无效，保留登录状态
            Result.failure(e)
        }
    }

    // 将 WebUserInfo 映射为 App 统一的 User 模型（会员信息）
    fun mapWebUser(info: WebUserInfo): User {
        val memberTypeStr = info.membership_status ?: "普通会员"
        val memberType = when {
            // Any label containing "长期", or exactly "永久会员", is permanent; a null status falls back
            // to "普通会员", which maps to regular.
            memberTypeStr.contains("长期") || memberTypeStr == "永久会员" -> MemberType.PERMANENT
            else -> MemberType.REGULAR
        }
        
        // 转换到期时间字符串为时间戳
        val expireTimestamp = parseIsoExpiryToMillis(info.expire_date)

        // A blank URL becomes null; the avatar goes into avatarData while avatarUrl stays empty.
        val avatar = info.avatar_url?.let { url ->
            if (url.isNotBlank()) url else null
        }

        return User(
            userId = info.account ?: "",
            nickname = info.name ?: info.account ?: "",
            maskedUsername = info.account ?: "",
            maskedEmail = info.phone ?: "",
            avatarUrl = "",
            memberType = memberType,
            expireTimestamp = expireTimestamp,
            avatarData = avatar,
            membershipLabel = memberTypeStr,
            permissions = "",
            realNameVerified = info.real_name_verified == true
        )
    }

    // 登录成功后用获取到的新 token 请求 WebAuth 刷新用户会员信息。
    // 返回新 User（存在会员信息），未成功则 null
    suspend fun refreshUserViaMe(token: String): User? = try {
        val body = WebAuthApi.api.me("Bearer $token").body()
        if (body != null && body.code == 0 && body.data != null) {
            // 保留本地已保存的 customNickname，防止被会员信息覆盖时丢失
            val existing = localStorage.getUser()
            // Nothing is saved here; any failure, including an exception, yields null.
            mapWebUser(body.data).copy(customNickname = existing?.customNickname)
        } else null
    } catch (e: Exception) {
        AppLogger.w("登录后刷新用户信息失败: ${e.message}")
        null
    }

    // 获取支付宝授权跳转链接
    suspend fun fetchAlipayAuthUrl(): Result<String> = withContext(Dispatchers.IO) {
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
            // The raw error is only logged; the caller always gets a generic network message.
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

}
