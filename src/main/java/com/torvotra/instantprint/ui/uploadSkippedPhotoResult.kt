/*
 * Re-posts a photo's print source file to the upload endpoint with a replaces parameter naming the
 * photo, and returns the response body on 2xx or a failure otherwise.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.uploadSkippedPhotoResult(
    photo: CameraPhoto,
    serverUrl: String,
    safeCount: Int,
): Result<String> = try {
    val file = java.io.File(printSourcePath(photo) ?: "")
    if (!file.exists()) {
        Result.failure(Exception("照片文件不存在: ${photo.originalPath}"))
    } else {
        // The album ID is read from the current print settings. If the settings, project or ID is
        // null, the parameter is left out.
        val skipAlbumId = _printSettings.value?.currentProject?.effectiveAlbumId
        val skipAlbumParam = if (skipAlbumId != null) "&album_id=$skipAlbumId" else ""
        // Encoding keeps names with spaces or & intact in the query, so "a b.jpg" becomes a+b.jpg.
        val replacesParam = "&replaces=${java.net.URLEncoder.encode(photo.name, "UTF-8")}"
        val (skipCode, reqBody, skipBody) = postPhotoMultipart(
            "$serverUrl/upload?count=$safeCount$skipAlbumParam$replacesParam", file, photo.name,
        )
        if (skipCode in 200..299) {
            Result.success(skipBody)
        } else {
            Result.failure(Exception("服务器返回 $skipCode $reqBody: $skipBody"))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
