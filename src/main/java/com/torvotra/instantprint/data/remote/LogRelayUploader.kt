/*
 * Sends log text to a relay endpoint in one blocking POST through an OkHttpClient shared by every
 * call. The fixed token and the caller's device serial, model, app version and build marker travel
 * as headers, and the log text as a UTF-8 plain-text body. Failures are logged through AppLogger
 * and reported as false, never thrown.
 */
package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.util.AppLogger
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 日志中转上传客户端。
 *
 * 把日志文本带 token 与机身信息 POST 到中转接口：
 *   POST <BASE>/api/v1/log-relay/upload
 *   Header: X-Log-Token  X-Device-Serial  X-Device-Model  X-App-Version  X-Build-Marker
 *   Body: 日志文本（text/plain）
 *
 * 自带 OkHttpClient，调用方需在后台线程调用。
 */
object LogRelayUploader {
    /**
     * Computed once when the object initialises, so every upload uses the same base.
     */
    private val BASE = com.torvotra.instantprint.util.BackendHost.url("relay", "https://relay.example")
    private const val TOKEN = "YOUR_LOG_RELAY_TOKEN"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * 上传日志。返回 true=服务器响应成功。
     * 调用方需在后台线程执行（client.newCall().execute() 同步阻塞）。
     */
    fun upload(serial: String, model: String, appVersion: String, buildMarker: String, logText: String): Boolean {
        return try {
            val body = logText.toRequestBody("text/plain; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url("$BASE/api/v1/log-relay/upload")
                .header("X-Log-Token", TOKEN)
                .header("X-Device-Serial", serial)
                .header("X-Device-Model", model)
                .header("X-App-Version", appVersion)
                .header("X-Build-Marker", buildMarker)
                .post(body)
                .build()
            // use closes the response; only a 2xx status counts as success, and any other code is
            // logged with its message.
            client.newCall(req).execute().use { resp ->
                resp.isSuccessful.also { ok ->
                    if (!ok) AppLogger.e("日志中转上传失败: HTTP ${resp.code} ${resp.message}")
                }
            }
        } catch (e: Exception) {
            // Any exception, from the network, a timeout or building the request, ends here as
            // false.
            AppLogger.e("日志中转上传异常: ${e.message}")
            false
        }
    }
}
