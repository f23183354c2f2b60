/*
 * Deletes the photo's original file, silently ignoring any failure it throws.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto

import java.io.File

fun deleteOriginalPhoto(photo: CameraPhoto) {
    try {
        File(photo.originalPath ?: "").delete()
    } catch (e: Exception) { /* ignore */ }
}
