/*
 * Writes an edited bitmap as a JPEG into an app-private folder and returns its absolute path, or
 * null if any step throws.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import java.io.FileOutputStream

internal suspend fun saveEditedBitmap(context: Context, photo: CameraPhoto, bitmap: Bitmap): String? {
    return try {
        val dir = File(context.filesDir, "修图版").apply { mkdirs() }
        // The file is named by photo id, so saving the same photo again overwrites the earlier
        // file.
        val file = File(dir, "${photo.id}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        file.absolutePath
    } catch (_: Exception) {
        null
    }
}
