/*
 * Decodes a photo's original file through the EXIF-orientation decoder, passing 1920.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import com.torvotra.instantprint.data.model.CameraPhoto

internal fun decodeSkippedPhoto(photo: CameraPhoto): Bitmap? =
    decodeSkippedPhotoWithExifOrientation(photo.originalPath, 1920)
