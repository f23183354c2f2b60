/*
 * Reacts to taps by writing the scale and offset states the caller passes in, or by calling the
 * close callback. A double tap flips between two states: any zoom becomes a reset, and no zoom
 * becomes a fixed 2.5× zoom.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 双击在原始大小与放大之间切换，单击关闭
internal class TapToggleHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                if (scale.floatValue > 1f) {
                    // Any scale above 1, even 1.1, counts as zoomed, so the double tap resets the
                    // scale and recentres the image.
                    scale.floatValue = 1f
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                } else {
                    // The offsets are left as they are, so the zoom applies around whatever offset
                    // is current.
                    scale.floatValue = 2.5f
                }
            },
            onTap = {
                onClose()
            }
        )
    }
}
