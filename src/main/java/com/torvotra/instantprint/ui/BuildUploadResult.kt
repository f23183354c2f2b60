/*
 * Returns the server's filename, the original's byte size and the thumbnail path saved under that
 * filename after an upload.
 */
package com.torvotra.instantprint.ui

import com.google.gson.Gson
import com.torvotra.instantprint.data.model.CameraPhoto

import java.io.File

fun buildUploadResult(photo: CameraPhoto, responseBody: String, model: MainViewModel): Triple<String, Long, String?> {
    // Any parse failure, non-object body or missing string filename falls back to the photo's own
    // name.
    val serverFilename = try {
        @Suppress("UNCHECKED_CAST")
        val map = Gson().fromJson(responseBody, Map::class.java) as? Map<String, Any?>
        (map?.get("filename") as? String) ?: photo.name
    } catch (e: Exception) {
        photo.name
    }
    val originalSize = File(photo.originalPath ?: "").length()
    val printSrc = model.printSourcePath(photo)
    val thumbPathOut = model.savePrintAnimationThumbFromFile(
        printSrc ?: photo.thumbnailPath,
        serverFilename
    )
    return Triple(serverFilename, originalSize, thumbPathOut)
}
