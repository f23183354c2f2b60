/*
 * Turns pinch and drag gestures into writes on the scale and offset states that the caller passes
 * in and reads to transform an image. Each gesture event multiplies the scale by the zoom factor
 * and clamps it. It then either adds the pan delta or resets both offsets.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 缩放限制在 1 到 5 倍之间，仅在放大时允许平移
internal class PanZoomHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->

            scale.floatValue = (scale.floatValue.times(zoom)).coerceIn(1f, 5f)
            if (scale.floatValue > 1f) {
                offsetX.floatValue = offsetX.floatValue.plus(pan.x)
                offsetY.floatValue = offsetY.floatValue.plus(pan.y)
            } else {
                // At scale 1 the image is recentred, e.g. 1.2 × 0.5 = 0.6 clamps to 1, so both
                // offsets drop to 0.
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        }
    }
}
