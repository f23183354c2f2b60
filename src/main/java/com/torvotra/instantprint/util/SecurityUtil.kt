/*
 * Collects device, time, version and token helpers in one object. On first access, the object
 * initializer checks the class name and throws SecurityException if that check fails.
 * getSecureCsvUrl decodes three Base64 parts and joins them. getSecureAndroidId hashes a
 * well-formed Android ID with versionSalt. getSecureNetworkTime reads the Date header,
 * compareVersion compares versions part by part, and generateToken hashes a random nonce.
 * versionSalt is shared by the hashing, comparison and token code. verifyIntegrity combines the
 * URL decode and the network time fetch.
 */
package com.torvotra.instantprint.util

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.abs

/**
 * 安全工具类 - 提供安全相关的功能
 */
object SecurityUtil {
    // 硬编码关键常量（使用 Base64 编码混淆）
    private val encodedCsvUrl = listOf(
        "aHR0cHM6Ly9naXRlZS5jb20vbHVlbW9edGh1aWd1YW5nL2FuZHJvaWQtcGhvbmUtbG9naW4vcmF3L21hc3Rlci9hbnpkbA==", // 第一段
        "YWJjZGVm", // 第二段
        "Z2hpag=="  // 第三段
    )
    
    // 版本验证盐值
    private val versionSalt = "VERSION_SALT_PLACEHOLDER"
    
    /**
     * A single SecureRandom instance is reused for every token nonce.
     */
    private val secureRandom = SecureRandom()
    
    init {
        // 类完整性的简单检查
        verifyClassIntegrity()
    }
    
    /**
     * 验证类完整性（简单反篡改检查）
     */
    private fun verifyClassIntegrity() {
        // The check reads the fully qualified name at runtime. If the class is renamed so the name
        // no longer contains that text, the exception escapes the initializer and every access to
        // this object fails.
        val className = this::class.java.name
        if (!className.contains("SecurityUtil")) {
            throw SecurityException("Security check failed")
        }
    }
    
    /**
     * 获取 CSV 更新地址（解码）
     */
    fun getSecureCsvUrl(): String {
        return try {
            val part1 = String(Base64.decode(encodedCsvUrl[0], Base64.NO_WRAP), Charsets.UTF_8)
            val part2 = String(Base64.decode(encodedCsvUrl[1], Base64.NO_WRAP), Charsets.UTF_8)
            val part3 = String(Base64.decode(encodedCsvUrl[2], Base64.NO_WRAP), Charsets.UTF_8)
            // The parts are decoded separately and then joined. Malformed Base64 in any part makes
            // the method log the error and return an empty string.
            part1 + part2 + part3
        } catch (e: Exception) {
            AppLogger.e("CSV URL 解码失败: ${e.message}")
            ""
        }
    }
    
    /**
     * 获取 Android ID（合法格式时返回哈希值）
     */
    fun getSecureAndroidId(context: android.content.Context): String {
        return try {
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver, 
                android.provider.Settings.Secure.ANDROID_ID
            )
            
            // 验证 Android ID 格式
            if (androidId != null && androidId != "未知" && isValidAndroidId(androidId)) {
                hashAndroidId(androidId)
            } else {
                androidId ?: "未知"
            }
        } catch (e: Exception) {
            AppLogger.e("获取 Android ID 异常: ${e.message}")
            "未知"
        }
    }
    
    /**
     * 验证 Android ID 格式
     */
    private fun isValidAndroidId(androidId: String): Boolean {
        // Android ID 应该是 16 位十六进制字符
        val pattern = java.util.regex.Pattern.compile("^[0-9a-fA-F]{16}$")
        return pattern.matcher(androidId).matches()
    }
    
    /**
     * 对 Android ID 进行哈希处理
     */
    private fun hashAndroidId(androidId: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest((androidId + versionSalt).toByteArray())
            // SHA-256 produces 64 hex characters. take(16) keeps the first 8 bytes, which matches
            // the length of a raw ID.
            hash.joinToString("") { "%02x".format(it) }.take(16)
        } catch (e: Exception) {
            androidId
        }
    }
    
    /**
     * 获取网络时间（取服务器响应的 Date 头）
     * 获取失败时返回本地系统时间
     */
    fun getSecureNetworkTime(): Long {
        var networkTime = 0L
        
        try {
            // 直接从网络获取时间
            val url = URL(BackendHost.url("time", "https://www.baidu.com"))
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            // Redirects are not followed, so the Date comes from the first response, even a 3xx.
            connection.instanceFollowRedirects = false
            connection.connect()
            // connection.date is 0 when the response has no Date header. The networkTime > 0 check
            // below treats that as a failure.
            networkTime = connection.date
            connection.disconnect()
        } catch (e: Exception) {
            AppLogger.e("获取网络时间失败: ${e.message}")
        }
        
        // 如果获取到了网络时间，直接返回网络时间
        // 如果没有获取到，返回本地时间
        return if (networkTime > 0) {
            // 检查时间差，如果差异过大，记录警告，仍使用网络时间
            val localTime = System.currentTimeMillis()
            val timeDiff = abs(networkTime - localTime)
            
            // The one-hour check only adds a warning. Both branches return networkTime.
            if (timeDiff > 60 * 60 * 1000) { // 超过1小时
                AppLogger.w("网络时间与本地时间差异过大: ${timeDiff}ms，使用网络时间")
                networkTime
            } else {
                networkTime
            }
        } else {
            System.currentTimeMillis()
        }
    }
    
    /**
     * 验证版本号
     */
    fun compareVersion(currentVersion: String, requiredVersion: String): Boolean {
        // 未要求版本时直接通过
        if (requiredVersion.isBlank()) {
            return true
        }
        
        // 添加盐值混淆
        val saltedCurrent = currentVersion + versionSalt
        val saltedRequired = requiredVersion + versionSalt
        
        try {
            // The salt is appended and then removed, so each list holds the dot-separated parts
            // that parse as integers. mapNotNull drops the rest, so "1.2.beta" becomes [1, 2].
            val current = saltedCurrent.replace(versionSalt, "").split(".").mapNotNull { it.toIntOrNull() }
            val required = saltedRequired.replace(versionSalt, "").split(".").mapNotNull { it.toIntOrNull() }
            
            val maxLength = maxOf(current.size, required.size)
            
            for (i in 0 until maxLength) {
                // Missing parts count as 0. So "1.2" against "1.2.0" is equal and returns true,
                // while "1.2" against "1.10" compares 2 with 10 and returns false.
                val currentPart = current.getOrElse(i) { 0 }
                val requiredPart = required.getOrElse(i) { 0 }
                
                if (currentPart < requiredPart) {
                    return false
                } else if (currentPart > requiredPart) {
                    return true
                }
            }
            
            return true // 版本相等
        } catch (e: Exception) {
            // 降级到简单比较
            return currentVersion.compareTo(requiredVersion) >= 0
        }
    }
    
    /**
     * 生成安全的 Token
     */
    fun generateToken(username: String): String {
        val timestamp = System.currentTimeMillis()
        // The nonce is 32 random bytes written as 64 hex characters, so two tokens for the same
        // user in the same millisecond still differ.
        val nonce = ByteArray(32).also { secureRandom.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val raw = "$username:$timestamp:$nonce:$versionSalt"
        
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The result is "TORVOTRA_" plus the first 32 hex characters of the hash. The nonce is
            // not kept, so the token cannot be rebuilt from its inputs later.
            val hash = digest.digest(raw.toByteArray())
            "TORVOTRA_" + hash.joinToString("") { "%02x".format(it) }.take(32)
        } catch (e: Exception) {
            "ERROR"
        }
    }
    
    /**
     * 验证应用完整性
     */
    fun verifyIntegrity(): Boolean {
        return try {
            // 检查关键方法是否可用
            val urlExists = getSecureCsvUrl().isNotEmpty()
            
            // The && short-circuits, so no network call is made when the URL is empty.
            // getSecureNetworkTime falls back to the local clock, which keeps the second condition
            // positive even when the fetch fails.
            urlExists && getSecureNetworkTime() > 0
        } catch (e: Exception) {
            false
        }
    }
}
