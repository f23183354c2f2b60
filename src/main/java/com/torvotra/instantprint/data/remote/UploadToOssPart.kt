/*
 * Uploads one part with a single PUT to a given part URL and returns its ETag response header as a
 * Result. Setup matches the whole-file upload, but success also needs a non-blank ETag.
 * Cancellation is rethrown and other errors become failures.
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
 * PUT 一个分片到预签 part URL，返回响应头中的分片 ETag。
 * onUploaded：响应带非空 ETag 时回调该 ETag。
 */
suspend fun uploadToOssPart(
    bytes: ByteArray,
    contentType: String,
    uploadUrl: String,
    onProgress: ((Int) -> Unit)? = null,
    onUploaded: ((etag: String) -> Unit)? = null
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // 独立 client：放宽上传大文件的超时，且不影响全局 client。
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // The progress-wrapping body is used only when a callback is supplied; otherwise the plain
        // byte body is sent.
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
        // The callback reads ETag from the response it receives and skips onUploaded when that
        // header is missing or blank.
        client.newCall(request).awaitUploadResponse({ resp ->
            val etag = resp.header("ETag")
            if (!etag.isNullOrBlank()) onUploaded?.invoke(etag)
        }).use {
            if (it.isSuccessful) {
                val etag = it.header("ETag")
                // A 2xx response without an ETag is still a failure, so a successful result always
                // holds a non-blank ETag.
                if (!etag.isNullOrBlank()) {
                    Result.success(etag)
                } else {
                    Result.failure(Exception("OSS 分片响应缺少 ETag"))
                }
            } else {
                // The error message carries the HTTP status code.
                Result.failure(Exception("OSS 分片直传失败（${it.code}）"))
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
