/*
 * Posts a photo's print source file as multipart to the server's upload endpoint and wraps the
 * outcome in a Result: the response body on a 2xx code, or an exception otherwise.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.uploadPhotoToMacResult(
    photo: CameraPhoto,
    serverUrl: String,
    safeCount: Int,
    albumId: Int?,
): Result<String> = try {
    val file = java.io.File(printSourcePath(photo) ?: "")
    if (!file.exists()) {
        Result.failure(Exception("照片文件不存在: ${photo.originalPath}"))
    } else {
        // For example, count 3 with album 7 gives /upload?count=3&album_id=7.
        val albumParam = if (albumId != null) "&album_id=$albumId" else ""
        val (respCode, reqBody, respBody) = postPhotoMultipart("$serverUrl/upload?count=$safeCount$albumParam", file, photo.name)
        if (respCode in 200..299) {
            Result.success(respBody)
        } else {
            Result.failure(Exception("服务器返回 $respCode $reqBody: $respBody"))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
