/*
 * Scales the current source bitmap with scaleBitmapToMaxSide and 1200; a null source returns null.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun scaleSourceForPreview(srcBitmapDelegate: MutableState<Bitmap?>): Bitmap? =
    srcBitmapDelegate.value?.let { bitmap ->
        scaleBitmapToMaxSide(bitmap, 1200)
    }
