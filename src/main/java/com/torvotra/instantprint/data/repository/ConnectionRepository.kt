/*
 * Finds and probes HTTP servers on the device's local IPv4 networks and keeps the chosen server
 * URL in LocalStorage, the class's only state. getLocalIpPrefixes builds prefixes of the form
 * "a.b.c." from active interfaces, puts hotspot interfaces first, and appends the saved URL's
 * prefix. findConnectableUrl, scanLocalNetwork and scanAllPrefixes join those prefixes with a last
 * octet and call /ping. A host counts as reachable when it returns any HTTP response without an
 * exception, whatever the status code.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.local.LocalStorage
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ConnectionRepository(
    private val localStorage: LocalStorage
) {

    /**
     * Returns whatever LocalStorage holds, which may be null.
     */
    fun getServerUrl(): String? = localStorage.getServerUrl()

    /**
     * Takes the first entry of the sorted list, so a hotspot prefix is chosen when one exists;
     * returns null when nothing is found.
     */
    fun getLocalIpPrefix(): String? = getLocalIpPrefixes().firstOrNull()

    /**
     * 返回所有本地网卡的 IPv4 前缀（如 ["192.168.1.", "10.0.0."]）
     * 热点网卡（ap0 / softap / wlan1）优先，其余按地址段排序
     * 如果 localStorage 中已保存 serverUrl，也将其 IP 前缀加入结果
     */
    fun getLocalIpPrefixes(): List<String> = try {
        // Holds each distinct prefix, paired with the hotspot flag of the interface that first
        // produced it; later duplicates are dropped, so that first flag wins.
        val softApPrefixes = mutableListOf<Pair<String, Boolean>>() // (prefix, isSoftAp)

        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .forEach { iface ->
                val ifaceName = iface.name?.lowercase() ?: ""
                // Hotspots are recognised by name only: exactly "ap0" or "wlan1", or any name
                // containing "softap", compared in lower case.
                val isSoftAp = ifaceName == "ap0" || ifaceName.contains("softap") ||
                               ifaceName == "wlan1"
                iface.inetAddresses.asSequence()
                    .filter { !it.isLoopbackAddress && it is Inet4Address }
                    .forEach { addr ->
                        val hostAddr = addr.hostAddress ?: return@forEach
                        // 过滤 Link-local 地址
                        if (hostAddr.startsWith("169.254.")) return@forEach
                        val lastDot = hostAddr.lastIndexOf('.')
                        if (lastDot > 0) {
                            val prefix = hostAddr.substring(0, lastDot + 1)
                            if (softApPrefixes.none { it.first == prefix }) {
                                softApPrefixes.add(prefix to isSoftAp)
                            }
                        }
                    }
            }

        // 排序：热点 > 192.168 > 17 > 172 > 10 > 其他
        val result = softApPrefixes
            .sortedBy { (prefix, isSoftAp) ->
                when {
                    // sortedBy is stable, so prefixes with the same rank keep discovery order; a
                    // hotspot "10.0.0." (rank -1) comes before a Wi-Fi "192.168.1." (rank 0).
                    isSoftAp -> -1          // 热点（SoftAP）优先
                    prefix.startsWith("192.168.") -> 0
                    prefix.startsWith("17.") -> 1
                    prefix.startsWith("172.") -> 2
                    prefix.startsWith("10.") -> 3
                    else -> 4               // 其他在最后
                }
            }
            .map { it.first }
            .toMutableList()

        // 如果 localStorage 中已保存 serverUrl，将其 IP 前缀补充进列表
        val savedUrl = localStorage.getServerUrl()
        // The saved prefix is added after sorting, so it always comes last, and only if it is not
        // already in the list.
        if (!savedUrl.isNullOrBlank()) {
            extractUrlIpPrefix(savedUrl)?.let { saved ->
                if (saved !in result) result.add(saved)
            }
        }

        result
    } catch (e: Exception) {
        // Any exception during enumeration gives an empty list, which makes findConnectableUrl and
        // scanAllPrefixes return null.
        emptyList()
    }

    /** 取 URL 中主机的 IP 前缀，如 "http://192.168.1.100:8080" → "192.168.1." */
    private fun extractUrlIpPrefix(url: String): String? = try {
        val hostPart = url.substringAfter("://").substringBefore(":")
        val lastDot = hostPart.lastIndexOf('.')
        if (lastDot > 0) hostPart.substring(0, lastDot + 1) else null
    } catch (e: Exception) {
        null
    }

    /**
     * 用户输入 IP 最后一段时：依次用各本地前缀拼出候选 URL 并测试，返回第一个可连接的地址
     */
    suspend fun findConnectableUrl(lastOctet: String): String? {
        val prefixes = getLocalIpPrefixes()
        val octet = lastOctet.trim()
        // The octet is not checked for being numeric; any non-blank text is put into the URL as
        // typed.
        if (octet.isBlank()) return null
        for (prefix in prefixes) {
            // Prefixes are tried one after another, and each failed attempt can take up to 2 s to
            // connect plus 2 s to read.
            val url = "http://$prefix$octet:8080"
            if (testConnection(url).isSuccess) return url
        }
        return null
    }

    fun saveServerUrl(url: String) {
        // Once saved, this URL's prefix is also offered by later getLocalIpPrefixes calls.
        localStorage.setServerUrl(url)
    }

    /**
     * 网络层测试：只要请求 /ping 得到任意响应即视为成功，不关心状态码
     * 成功时返回耗时（毫秒）
     */
    suspend fun testConnection(url: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Only the scheme is checked. Any other malformed URL fails inside URL() and is caught
            // by the outer catch.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return@withContext Result.failure(Exception("Invalid URL format"))
            }

            val start = System.currentTimeMillis()
            val endpoint = "$url/ping"

            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            // Redirects are not followed, so a 3xx reply counts as this host being reachable.
            conn.instanceFollowRedirects = false
            try {
                // 只要没有抛异常，即判定服务器可达（含 404/401/500 等）
                conn.responseCode
                // Latency covers connection setup and the wait for response headers.
                val latency = (System.currentTimeMillis() - start).toInt()
                Result.success(latency)
            } catch (e: Exception) {
                // 抛异常 = 网络不可达 / 连接被重置 / 超时
                Result.failure(e)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 在 I/O 线程上请求 /ping，返回耗时（毫秒）
     * 不检查状态码：只要没有抛异常即判定可达，-1 表示不可达
     */
    suspend fun ping(url: String): Int = withContext(Dispatchers.IO) {
        // Works like testConnection but with 3 s timeouts and no scheme check, and it returns -1
        // instead of a Result.
        try {
            val start = System.currentTimeMillis()
            val endpoint = "$url/ping"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.instanceFollowRedirects = false
            try {
                conn.responseCode
                val latency = (System.currentTimeMillis() - start).toInt()
                latency
            } catch (e: Exception) {
                -1
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 扫描本地网段 prefix.1 ~ prefix.254 的 /ping，返回第一个有响应的 IP 最后一段，找不到返回 null
     */
    suspend fun scanLocalNetwork(prefix: String): Int? = withContext(Dispatchers.IO) {
        val port = 8080
        val concurrency = 30
        coroutineScope {
            // 分批并发扫描，每批 30 个地址
            for (batch in (1..254).toList().chunked(concurrency)) {
                val deferreds = batch.map { i ->
                    async {
                        val url = "http://$prefix$i:$port"
                        try {
                            val conn = URL("$url/ping").openConnection() as HttpURLConnection
                            conn.requestMethod = "GET"
                            conn.connectTimeout = 1500
                            conn.readTimeout = 1500
                            conn.instanceFollowRedirects = false
                            try {
                                conn.responseCode
                                i
                            } catch (e: Exception) {
                                null
                            } finally {
                                conn.disconnect()
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                // 按顺序等待，返回本批第一个命中的结果
                for (deferred in deferreds) {
                    val hit = deferred.await()
                    // Awaiting in order returns the lowest-numbered responding host in the first
                    // batch that has a hit. coroutineScope still waits for the rest of that batch
                    // to finish before returning.
                    if (hit != null) return@coroutineScope hit
                }
            }
            null
        }
    }

    /**
     * 依次扫描所有本地前缀
     * 返回 (prefix, 最后一段) 或 null
     */
    suspend fun scanAllPrefixes(): Pair<String, Int>? {
        val prefixes = getLocalIpPrefixes()
        if (prefixes.isEmpty()) return null
        for (prefix in prefixes) {
            // Each prefix is scanned completely before the next one, in the order given by
            // getLocalIpPrefixes.
            val i = scanLocalNetwork(prefix)
            if (i != null) return prefix to i
        }
        return null
    }

    /**
     * 通过网关 IP 依次尝试常见端口，返回第一个可连接的 base url
     * 端口：18080 / 8080
     */
    suspend fun scanViaGateway(gatewayIp: String): String? = withContext(Dispatchers.IO) {
        // 18080 is tried before 8080; each attempt uses testConnection's 2 s timeouts.
        val ports = listOf(18080, 8080)
        for (port in ports) {
            val url = "http://$gatewayIp:$port"
            if (testConnection(url).isSuccess) return@withContext url
        }
        null
    }
}
