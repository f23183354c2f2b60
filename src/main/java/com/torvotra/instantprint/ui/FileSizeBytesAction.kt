/*
 * Returns the byte size of a photo's original file.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import kotlinx.coroutines.CoroutineScope

class FileSizeBytesAction(private val photo: CameraPhoto) {
    suspend operator fun invoke(scope: CoroutineScope): Long {
        // A null path or a missing file gives 0, and any exception also yields 0.
        return try { File(photo.originalPath ?: "").length() } catch (_: Exception) { 0L }
    }
}
