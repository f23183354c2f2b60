/*
 * Decodes the camera photo's original file on Dispatchers.IO, then writes the result into the
 * bitmap state. Any exception thrown during decoding is caught, so the state is set to null in
 * that case.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.data.model.CameraPhoto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCameraPhotoBitmap(cameraPhoto: CameraPhoto, bitmap: MutableState<Bitmap?>) {
    val decodedBitmap = withContext(Dispatchers.IO) {
        try {
            decodeFileWithExifOrientation(cameraPhoto.originalPath)
        } catch (_: Exception) {
            null
        }
    }
    bitmap.value = decodedBitmap
}
