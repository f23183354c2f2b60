/*
 * Applies the crop, rotation, mirror and angle values to the current source bitmap and passes the
 * result to saveEditedBitmap, returning that function's string.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableState

internal suspend fun saveCroppedUri(
    context: Context,
    cropForSave: RectF,
    rotateForSave: Int,
    mirrorHForSave: Boolean,
    angleForSave: Float,
    mirrorVForSave: Boolean,
    srcBitmapDelegate: MutableState<Bitmap?>,
): String? {
    // With no source bitmap, returns null.
    val src = srcBitmapDelegate.value ?: return null
    // A null transform result also returns null before anything is saved.
    val edited =
        applyCropTransform(
            src,
            cropForSave,
            rotateForSave,
            mirrorHForSave,
            angleForSave,
            mirrorVForSave,
        ) ?: return null
    return saveEditedBitmap(context, edited)
}
