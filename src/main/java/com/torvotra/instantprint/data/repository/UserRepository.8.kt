package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.MemberType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.WebAuthApi
import com.torvotra.instantprint.data.remote.WebStorageInfo
import com.torvotra.instantprint.util.AppLogger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class UserRepository(private val localStorage: LocalStorage) {

    suspend fun getStorageInfo(): Result<WebStorageInfo> = withContext(Dispatchers.IO) {
        // Without a token this fails before any network call.
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            val response = WebAuthApi.api.storage("Bearer $token")
            val body = response.body()
            if (response.isSuccessful && body != null && body.code == 0 && body.data != null) {
                Result.success(body.data!!)
            } else {
                val msg = extractErrorMsg(body, response.errorBody(), response.code())
                AppLogger.w("获取云盘信息失败: $msg")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            AppLogger.w("获取云盘信息异常: ${e.message}")
            // Any exception, parse failures included, gives the same network message; the real
            // cause only reaches the log.
            Result.failure(Exception("网络连接失败，请检查网络后重试"))
        }
    }

    /** 解析 ISO8601 时间为毫秒，兼容带时区与无时区格式 */
    private fun parseIsoExpiryToMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd"
        )
        // Patterns are tried in order and the first that parses wins. parse(String) ignores
        // trailing text, so the date-only pattern stays last; placed earlier it would match full
        // timestamps and drop the time.
        for (p in patterns) {
            try {
                // UTC applies to patterns without an offset, so a date-only value becomes midnight
                // UTC. A fresh formatter is built per attempt because SimpleDateFormat is not
                // thread-safe.
                val sdf = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                return sdf.parse(iso)?.time
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * 保存用户到本地
     */
    fun saveUser(user: User) {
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
        // The nickname is also stored on its own, so it is kept even when no user is saved.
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
        // With no saved user, the path is dropped.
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
        val token = localStorage.getAuthToken()
            ?: return@withContext Result.failure(Exception("登录已失效，请重新登录"))
        try {
            // The bytes are always sent as image/jpeg, whatever extension fileName has.
            val requestBody = imageBytes.toRequestBody("image/jpeg".toMediaType())
            val part = MultipartBody.Part.createFormData("file", fileName, requestBody)

            val response = WebAuthApi.api.uploadAvatar("Bearer $token", part)
            val body = response.body()

            // The local avatar changes only after the server returns a URL. It is then written
            // both as the per-account path and into the saved user.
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

    fun logout() {
        localStorage.logout()
    }

    fun getLastLoginCredentials(): Pair<String?, String?> {
        return Pair(localStorage.getLastAccount(), localStorage.getLastPassword())
    }

    fun clearLastLoginCredentials() {
        localStorage.clearLastLoginCredentials()
    }

    fun isAutoLogin(): Boolean = localStorage.isAutoLogin()

    /**
     * Returns the same flag as isAutoLogin().
     */
    fun isAutoLoginEnabled(): Boolean = localStorage.isAutoLogin()

    fun setAutoLogin(enabled: Boolean) {
        localStorage.setAutoLogin(enabled)
    }

    // ── 读取 localStorage 中配置信息的公开方法 ──

    fun getCustomerServiceWechat() = localStorage.getCustomerServiceWechat()
    fun getGlobalVersion() = localStorage.getGlobalVersion()
    fun getUpdateLink() = localStorage.getUpdateLink()

    fun getDisplayName(user: User): String {
        // A custom nickname takes precedence over the username.
        return user.customNickname ?: user.username
    }

    fun getMemberTypeText(type: MemberType): String {
        return when (type) {
            MemberType.PERMANENT -> "长期会员"
            MemberType.TRIAL -> "试用会员"
            MemberType.REGULAR -> "普通会员"
        }
    }

    private data class RecoverResult(
        val status: RecoverStatus,
        val user: User? = null
    ) {
        /**
         * A SUCCESS status without a user still counts as not successful.
         */
        fun isSuccess() = status == RecoverStatus.SUCCESS && user != null
        fun isTransient() = status == RecoverStatus.TRANSIENT
    }

    private enum class RecoverStatus {
        SUCCESS,
        REJECTED,
        TRANSIENT
    }

}
