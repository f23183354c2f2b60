/*
 * Redirects fixed service addresses to one backend host named by a system property, or leaves them
 * unchanged.
 */
package com.torvotra.instantprint.util

/**
 * 后端地址设置
 * 系统属性 torvotra.backend（如 http://127.0.0.1:8080）在首次取用时读一次；未设置时各固定地址原样使用，
 * 设置后每个服务的地址换成该主机下的一个路径前缀，路径部分保留：
 * https://service.example/ → http://127.0.0.1:8080/service/
 */
object BackendHost {
    private val backend: String? = System.getProperty("torvotra.backend")?.trimEnd('/')?.takeIf { it.isNotBlank() }

    fun url(prefix: String, default: String): String {
        val base = backend ?: return default
        val rest = default.substringAfter("://")
        return "$base/$prefix" + rest.substring(rest.indexOf('/').takeIf { it >= 0 } ?: rest.length)
    }
}
