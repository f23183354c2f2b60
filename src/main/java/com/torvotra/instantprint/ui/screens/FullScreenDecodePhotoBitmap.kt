/*
 * Returns whatever decodeSampledCameraPhoto yields for the photo's originalPath, which may be
 * null.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import com.torvotra.instantprint.data.model.CameraPhoto

internal class FullScreenDecodePhotoBitmap(private val photo: CameraPhoto) {
    operator fun invoke(): Bitmap? = decodeSampledCameraPhoto(photo.originalPath)
}
