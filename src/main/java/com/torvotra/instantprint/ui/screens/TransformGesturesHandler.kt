/*
 * Applies pinch and drag gestures to the scale and offset states: each event multiplies the scale
 * by the zoom factor, keeps it within 0.5 to 5, and moves the offsets by the pan only while the
 * new scale is above 1.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TransformGesturesHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val newScale = (scale.floatValue * zoom).coerceIn(0.5f, 5f)
            scale.floatValue = newScale
            // Panning is only allowed while zoomed in; otherwise the image is recentred.
            if (newScale > 1f) {
                // The pan delta is added as given, without being divided by the current scale.
                offsetX.floatValue = offsetX.floatValue + pan.x
                offsetY.floatValue = offsetY.floatValue + pan.y
            } else {
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        }
    }
}
