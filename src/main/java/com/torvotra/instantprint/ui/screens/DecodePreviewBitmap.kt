package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.torvotra.instantprint.data.model.PrintPreview

private suspend fun decodePreviewBitmap(preview: PrintPreview): Bitmap? = try {
    // Drops everything up to the first comma, such as a data-URL header. A string with no comma is
    // decoded whole.
    val bytes = Base64.decode(preview.image.substringAfter(","), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (_: Exception) {
    null
}
