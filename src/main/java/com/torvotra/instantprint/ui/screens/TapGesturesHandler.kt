/*
 * Handles taps on a zoomable image: a single tap calls onDismiss, and a double tap flips the scale
 * between 1 and 2, zeroing the offsets whenever the scale lands back at 1 so the image is centred
 * again.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapGesturesHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                // Toggle between the original size and 2x zoom.
                scale.floatValue = if (scale.floatValue > 1f) 1f else 2f
                if (scale.floatValue == 1f) {
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                }
            },
            onTap = { onDismiss() },
        )
    }
}
