/*
 * Decodes a preview image on Dispatchers.Default, then publishes the result to a Compose state and
 * recycles the bitmap it replaces.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.model.PrintPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 디코딩/기록/이전 비트맵 recycle 처리.
 */
internal suspend fun updateComputerPreviewBitmap(
    displayPreview: PrintPreview,
    decodedBitmap: MutableState<Bitmap?>,
) {
    val newBitmap = withContext(Dispatchers.Default) {
        try {
            // A data URI and bare base64 both decode: without "base64," the whole string is kept.
            val bytes = Base64.decode(displayPreview.image.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            // A malformed base64 string makes Base64.decode throw IllegalArgumentException, which
            // ends here as null.
            null
        }
    }
    val old = decodedBitmap.value
    // The identity check keeps the bitmap being published from being recycled; when decoding
    // fails, the old bitmap is still recycled and the state becomes null.
    if (old != null && !old.isRecycled && old !== newBitmap) {
        try { old.recycle() } catch (_: Exception) {}
    }
    decodedBitmap.value = newBitmap
}
