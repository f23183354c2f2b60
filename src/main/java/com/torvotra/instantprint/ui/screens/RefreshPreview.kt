/*
 * Rebuilds the preview from the small bitmap and the current rotation, mirror and angle settings,
 * then publishes it into preview state.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshPreview(
    ang: Float,
    smallBitmapDelegate: MutableState<Bitmap?>,
    rotated90Delegate: MutableState<Int>,
    mirroredDelegate: MutableState<Boolean>,
    mirroredVDelegate: MutableState<Boolean>,
    previewBitmapDelegate: MutableState<Bitmap?>,
) {
    // The transform runs on Dispatchers.Default, off the caller's thread.
    val preview =
        withContext(Dispatchers.Default) {
            transformSmallBitmap(
                ang = ang,
                smallBitmapDelegate = smallBitmapDelegate,
                rotated90Delegate = rotated90Delegate,
                mirroredDelegate = mirroredDelegate,
                mirroredVDelegate = mirroredVDelegate,
            )
        }
    // This write happens back on the caller's context after withContext returns, and a null result
    // clears the preview.
    previewBitmapDelegate.value = preview
}
