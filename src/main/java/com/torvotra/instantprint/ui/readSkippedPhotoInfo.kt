/*
 * Builds the (filename, size, thumbnail) triple for a photo after upload, taking the server's
 * filename from the JSON reply when present.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto

internal suspend fun MainViewModel.readSkippedPhotoInfo(
    photo: CameraPhoto,
    responseBody: String,
): Triple<String, Long, String?> {
    /** 返回 (服务端文件名, 文件大小, 缩略图路径) */
    var newName = photo.name
    try {
        // Malformed JSON or a missing or non-string filename keeps photo.name.
        val map = com.google.gson.Gson().fromJson(responseBody, Map::class.java)
        (map?.get("filename") as? String)?.let { newName = it }
    } catch (_: Exception) {}
    val fileSize = java.io.File(photo.originalPath ?: "").length()
    val printSrcPath = printSourcePath(photo)
    // The thumbnail comes from the print source file, or from thumbnailPath when that is null.
    val thumb = savePrintAnimationThumbFromFile(printSrcPath ?: photo.thumbnailPath, newName)
    return Triple(newName, fileSize, thumb)
}
