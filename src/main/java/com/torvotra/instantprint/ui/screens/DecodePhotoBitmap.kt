package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.torvotra.instantprint.data.model.CameraPhoto

/** Decode image bytes into a Bitmap off the main thread (null on failure). */
internal suspend fun decodePhotoBitmap(bytes: ByteArray): Bitmap? = withContext(Dispatchers.IO) {
    // BitmapFactory returns null for undecodable bytes, and runCatching also maps thrown errors to
    // null.
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
}

internal class DecodePhotoBitmap(private val photo: CameraPhoto) {
    /**
     * Blocking file decode; LoadPhotoBitmap runs it on Dispatchers.IO.
     */
    operator fun invoke(): Bitmap? = decodeSampledCameraPhoto(photo.originalPath)
}
