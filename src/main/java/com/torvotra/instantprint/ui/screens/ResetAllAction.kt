/*
 * Wraps resetAll as a no-argument function object usable as a () -> Unit callback. It holds the
 * crop bounds plus the frame, ratio, rotation, mirror and angle state holders, and forwards all of
 * them on each call.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.RectF
import androidx.compose.runtime.MutableState

internal class ResetAllAction(
    private val cropBounds: RectF,
    private val frameDelegate: MutableState<RectF>,
    private val selectedRatioDelegate: MutableState<CropRatio>,
    private val rotated90Delegate: MutableState<Int>,
    private val mirroredDelegate: MutableState<Boolean>,
    private val mirroredVDelegate: MutableState<Boolean>,
    private val angleDelegate: MutableState<Float>,
) : () -> Unit {
    override fun invoke() =
        resetAll(
            cropBounds,
            frameDelegate,
            selectedRatioDelegate,
            rotated90Delegate,
            mirroredDelegate,
            mirroredVDelegate,
            angleDelegate,
        )
}
