/*
 * Gets a server-reported wall-clock time by sending a HEAD request and parsing the HTTP Date
 * header, then uses it to judge whether the device clock has drifted. getNetworkTime keeps a
 * successfully parsed time in two volatile fields and reuses it for two hours.
 * isSystemTimeTampered calls it and compares the result with the local clock. Every failure path
 * returns the local clock instead, which makes the difference close to zero.
 */
package com.torvotra.instantprint.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkTimeUtil {

    // 请求节流：缓存时间（毫秒），2小时更新一次
    private const val THROTTLE_MS = 2 * 60 * 60 * 1000L // 2小时
    @Volatile private var lastFetchTime: Long = 0
    @Volatile private var cachedNetworkTime: Long = 0

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    fun getNetworkTime(): Long {
        val now = System.currentTimeMillis()

        // 节流：2小时内不重复请求
        if (cachedNetworkTime > 0 && (now - lastFetchTime) < THROTTLE_MS) {
            return cachedNetworkTime
        }

        return try {
            val request = Request.Builder()
                .url(BackendHost.url("time", "https://www.baidu.com"))
                .head()
                .build()
            
            val response = client.newCall(request).execute()
            val dateHeader = response.header("Date")
            response.close()
            
            if (dateHeader != null) {
                // Locale.ENGLISH keeps the day and month names in the header parseable on devices
                // that use other languages.
                val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                sdf.timeZone = TimeZone.getTimeZone("GMT")
                val date = sdf.parse(dateHeader)
                val time = date?.time ?: System.currentTimeMillis()
                
                // 更新缓存
                cachedNetworkTime = time
                // The fetch time is stored from the device clock, so the two-hour window is
                // measured locally.
                lastFetchTime = now
                time
            } else {
                // When the Date header is missing nothing is cached, so the next call tries the
                // network again.
                System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.e("NetworkTimeUtil", "Failed to get network time", e)
            System.currentTimeMillis()
        }
    }

    fun isSystemTimeTampered(): Boolean {
        val networkTime = getNetworkTime()
        val systemTime = System.currentTimeMillis()
        // 如果相差超过 5 分钟，认为时间被篡改
        val diff = Math.abs(networkTime - systemTime)
        Log.d("NetworkTimeUtil", "Network time: $networkTime, System time: $systemTime, Diff: ${diff}ms")
        // The threshold is 300,000 ms. For example, a clock 6 minutes off gives a diff of 360,000
        // and returns true.
        return diff > 5 * 60 * 1000L
    }
}
