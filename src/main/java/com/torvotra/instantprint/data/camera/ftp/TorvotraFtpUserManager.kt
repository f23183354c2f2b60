/*
 * Serves Apache FtpServer logins from an in-memory map of BaseUser entries keyed by normalised
 * name. register builds each user with write permission, an unlimited concurrent-login permission
 * and the shared home directory. save, delete and every lookup go through normalize, so any casing
 * or surrounding spaces of a name reach the same entry. authenticate accepts anonymous logins only
 * when a user is registered under the anonymous name, checks named users by direct password
 * equality, logs each outcome through onLog and throws AuthenticationFailedException on failure.
 */
package com.torvotra.instantprint.data.camera.ftp

import java.util.Locale
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.AuthenticationFailedException
import org.apache.ftpserver.ftplet.Authority
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.usermanager.AnonymousAuthentication
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication
import org.apache.ftpserver.usermanager.impl.AbstractUserManager
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.WritePermission

/**
 * UserManager 实现：内存用户表 + 明文密码比对。
 *
 * 行为约束：
 *  - 不持久化；
 *  - homeDirectory 由调用方决定；
 *  - 用户名比较不区分大小写（去首尾空白后转小写）。
 *  - [describeUsers] 列出已注册的用户名及其权限简报，便于排查认证问题。
 */
class TorvotraFtpUserManager(
    private val homeDirectory: String,
    adminName: String = "kl",
    /** 可选的认证日志回调。*/
    private val onLog: ((String) -> Unit)? = null,
) : AbstractUserManager(adminName, ClearTextPasswordEncryptor()) {

    /**
     * LinkedHashMap keeps registration order for getAllUserNames and the log listings;
     * re-registering a name replaces the user but keeps its original position.
     */
    private val users = LinkedHashMap<String, BaseUser>()

    fun register(name: String, password: String) {
        val user = BaseUser().apply {
            this.name = name
            // The name is stored as given, so describeUsers and success logs show that spelling
            // while registeredNames shows the normalised keys.
            this.password = password
            this.homeDirectory = this@TorvotraFtpUserManager.homeDirectory
            // 可写 + 不限制并发登录数（0 表示不设上限），允许同一用户同时开多个会话。
            authorities = listOf<Authority>(
                WritePermission(),
                ConcurrentLoginPermission(0, 0),
            )
        }
        // Example: registering " KL " and later "kl" leaves one entry under key kl that holds the
        // second password.
        users[normalize(name)] = user
    }

    override fun getUserByName(username: String?): User? = username?.let { users[normalize(it)] }

    /**
     * Returns the normalised keys, not the names as registered.
     */
    override fun getAllUserNames(): Array<String> = users.keys.toTypedArray()

    override fun doesExist(username: String?): Boolean =
        username != null && users.containsKey(normalize(username))

    override fun save(user: User?) {
        user ?: return
        // Re-registration rebuilds the user, so the saved user's own authorities and home
        // directory are replaced by this manager's defaults; a null password is stored as empty.
        register(user.name, user.password ?: "")
    }

    override fun delete(username: String?) {
        username ?: return
        users.remove(normalize(username))
    }

    @Suppress("DEPRECATION")
    @Throws(AuthenticationFailedException::class)
    override fun authenticate(authentication: Authentication): User {
        // 支持匿名登录（需已注册 anonymous 账号）与用户名密码登录，其他方式一律拒绝；每个分支都记录日志。
        return when (authentication) {
            is AnonymousAuthentication -> {
                // Anonymous access depends only on a user registered under the anonymous name; no
                // password is checked on this path.
                val user = users[normalize(ANONYMOUS_USER)]
                if (user == null) {
                    onLog?.invoke("FTP 认证失败: 相机使用匿名登录，但本服务未启用匿名账号")
                    throw AuthenticationFailedException("Authentication failed")
                }
                onLog?.invoke("FTP 认证成功: 匿名登录（anonymous）")
                user
            }
            is UsernamePasswordAuthentication -> {
                val reqUser = authentication.username ?: ""
                val reqPwd: String? = authentication.password
                val key = normalize(reqUser)
                // The password itself is never logged, only its length.
                onLog?.invoke("FTP 认证请求: 用户名='${reqUser}'（规范化='${key}'）密码长度=${reqPwd?.length ?: 0}")
                val matched = users[key]
                if (matched == null) {
                    onLog?.invoke(
                        "FTP 认证失败: 未知用户名 '${reqUser}'" +
                            "（已注册账号: ${registeredNames()}；用户名不区分大小写）",
                    )
                    throw AuthenticationFailedException("Authentication failed")
                }
                val expected = matched.password ?: ""
                // 明文比较，区分大小写；未提供密码时一律失败。
                if (reqPwd != null && reqPwd == expected) {
                    onLog?.invoke("FTP 认证成功: 用户 '${matched.name}'（请求名 '${reqUser}'）")
                    matched
                } else {
                    onLog?.invoke(
                        "FTP 认证失败: 用户 '${reqUser}' 密码不匹配" +
                            "（收到 ${reqPwd?.length ?: 0} 位，应为 ${expected.length} 位；密码区分大小写）",
                    )
                    throw AuthenticationFailedException("Authentication failed")
                }
            }
            else -> {
                onLog?.invoke(
                    "FTP 认证失败: 不支持的认证方式 ${authentication.javaClass.simpleName}",
                )
                throw AuthenticationFailedException("Authentication failed")
            }
        }
    }

    /**
     * Used in failure logs: prints the normalised keys joined by "/", or 无 when no user is
     * registered.
     */
    fun registeredNames(): String = users.keys.joinToString("/").ifEmpty { "无" }

    /** 启动日志用：列出已注册用户及其权限类名。 */
    fun describeUsers(): String = users.values.joinToString("；") { u ->
        val perms = u.authorities?.joinToString(",") { it.javaClass.simpleName } ?: ""
        "'${u.name}'[${perms.ifEmpty { "无权限" }}]"
    }

    /**
     * Example: normalize turns "  Anonymous " into anonymous, matching the key that ANONYMOUS_USER
     * is looked up under.
     */
    companion object {
        const val ANONYMOUS_USER: String = "anonymous"

        // 用户名规范化：去首尾空白并转小写，使比较与大小写无关。
        fun normalize(name: String): String = name.trim().lowercase(Locale.US)
    }
}
