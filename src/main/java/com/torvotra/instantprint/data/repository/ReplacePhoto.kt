/*
 * Uploads replacement bytes for a named photo as a multipart "photo" part labelled image/jpeg, and
 * succeeds only on a successful API response; any exception becomes a failed Result.
 */
package com.torvotra.instantprint.data.repository

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 替换照片
 */
suspend fun PrintRepository.replacePhoto(filename: String, bytes: ByteArray): Result<Unit> = try {
    if (filename.isBlank() || bytes.isEmpty()) {
        throw Exception("缺少文件名或图片数据")
    }
    val rb = bytes.toRequestBody("image/jpeg".toMediaType())
    val part = MultipartBody.Part.createFormData("photo", filename, rb)
    val resp = apiService?.replacePhoto(filename, part)
    // A null apiService leaves resp null, so the message then shows null for the code and message.
    if (resp == null || !resp.isSuccessful) throw Exception("替换失败: ${resp?.code()} ${resp?.message()}")
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
