/*
 * Decodes a preview's Base64 image text into a Bitmap, giving null when it is missing, blank or
 * cannot be decoded.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.torvotra.instantprint.data.model.PrintPreview

private fun decodePreviewBitmap(preview: PrintPreview?): Bitmap? {
    if (preview == null || preview.image.isBlank()) return null
    return try {
        // Drops any header up to the first comma; with no comma, the whole string is decoded.
        val payload = preview.image.substringAfter(",")
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }
}
