/*
 * Applies the current rotation and mirror flags, plus the given angle, to the small bitmap with no
 * crop rectangle.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * A null small bitmap yields null without calling applyCropTransform.
 */
internal suspend fun transformSmallBitmap(
    ang: Float,
    smallBitmapDelegate: MutableState<Bitmap?>,
    rotated90Delegate: MutableState<Int>,
    mirroredDelegate: MutableState<Boolean>,
    mirroredVDelegate: MutableState<Boolean>,
): Bitmap? =
    smallBitmapDelegate.value?.let { small ->
        applyCropTransform(
            small,
            null,
            rotated90Delegate.value,
            mirroredDelegate.value,
            ang,
            mirroredVDelegate.value,
        )
    }
