/*
 * Uploads a whole byte array with one HTTP PUT to a given URL on the IO dispatcher and reports the
 * outcome as a Result instead of throwing. Each call builds its own client, the body reports
 * progress only when asked, and the response is closed once its status has been checked.
 */
package com.torvotra.instantprint.data.remote

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * PUT 到 OSS，可回传上传进度。请求头 Content-Type 使用传入的 contentType。
 * onUploaded：收到上传响应时回调。
 */
suspend fun uploadToOss(
    bytes: ByteArray,
    contentType: String,
    uploadUrl: String,
    onProgress: ((Int) -> Unit)? = null,
    onUploaded: (() -> Unit)? = null
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // 独立 client：放宽上传大文件的超时，且不影响全局 client。
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // 有进度回调才包进度 RequestBody；否则用原生 bytes.toRequestBody。
        val body = if (onProgress != null) {
            PhotoLiveApi.ProgressRequestBody(bytes, contentType.toMediaType(), onProgress)
        } else {
            bytes.toRequestBody(contentType.toMediaType())
        }
        val request = Request.Builder()
            .url(uploadUrl)
            .put(body)
            .header("Content-Type", contentType)
            .build()
        // onUploaded is run from the callback handed to awaitUploadResponse, and use closes the
        // response after the status check.
        client.newCall(request).awaitUploadResponse { onUploaded?.invoke() }.use {
            if (it.isSuccessful) {
                Result.success(Unit)
            } else {
                // Any non-2xx status becomes a failure that carries the HTTP code.
                Result.failure(Exception("OSS 直传失败（${it.code}），请重试"))
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being turned into a
        // failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
