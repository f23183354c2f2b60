/*
 * Converts pinch and pan gestures into a shared scale and a pair of offsets, all held in
 * MutableState, and ignores gestures unless editMode is NONE. Each event first zooms around the
 * gesture centroid, then adds the pan. Offsets are then clamped so the scaled image still fills
 * the view.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch-zoom and pan gestures when [editMode] is NONE. */
internal class AlbumLightboxPointerHandler(
    private val editMode: MutableState<LightboxEditMode>,
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            if (editMode.value != LightboxEditMode.NONE) return@detectTransformGestures
            val oldScale = scale.value
            // Scale stays between 1 and 5, so a pinch of 2 from scale 4 stops at 5.
            val newScale = (oldScale * zoom).coerceIn(1f, 5f)
            if (newScale != oldScale) {
                // Keep the point under the gesture centroid in place while zooming.
                val cx = centroid.x - size.width / 2f
                val cy = centroid.y - size.height / 2f
                val factor = newScale / oldScale
                // Offsets are measured from the view centre. For example, with width 1000 and
                // centroid x 750, cx is 250; zooming from 1 to 2 with offset 0 gives 250 - 250*2 =
                // -250.
                offsetX.value = cx - (cx - offsetX.value) * factor
                offsetY.value = cy - (cy - offsetY.value) * factor
                scale.value = newScale
            }
            offsetX.value = offsetX.value + pan.x
            offsetY.value = offsetY.value + pan.y
            // Scales within 0.01 of 1 snap to exactly 1 and recentre, so a tiny leftover zoom
            // cannot leave the image shifted.
            if (scale.value <= 1.01f) {
                scale.value = 1f
                offsetX.value = 0f
                offsetY.value = 0f
            } else {
                // Limit panning so the zoomed image still covers the view.
                val maxX = (scale.value - 1f) * size.width / 2f
                // At scale 2 on width 1000, maxX is 500, so the -250 from the example above is
                // kept.
                val maxY = (scale.value - 1f) * size.height / 2f
                offsetX.value = offsetX.value.coerceIn(-maxX, maxX)
                offsetY.value = offsetY.value.coerceIn(-maxY, maxY)
            }
        }
    }
}
