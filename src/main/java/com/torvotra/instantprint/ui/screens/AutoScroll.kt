package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.jvm.internal.Ref

internal suspend fun autoScroll(
    isDragging: Ref.BooleanRef,
    position: Ref.LongRef,
    viewportHeight: Int,
    gridState: LazyGridState,
    add: Boolean,
    selection: Ref.ObjectRef<Set<String>>,
    onSelectState: State<(Set<String>) -> Unit>,
    cellRects: HashMap<String, Rect>,
    gridWindowOrigin: FloatArray,
    edge: Float,
    maxPerFrame: Float,
) {
    // Scroll speed from the pointer's distance into the `edge` band near
    // the top or bottom of the viewport. In the middle band this is 0,
    // so selecting cards in the middle of the grid doesn't scroll it.
    // The y coordinate is the low 32 bits of the packed position.
    fun velocityForCurrentY(): Float {
        val y = Float.fromBits((position.element and 0xffffffffL).toInt())
        val overTop = y < edge
        val overBottom = y > viewportHeight - edge
        return when {
            // With edge 100 and y 25, speed is -(75 / 100) = -0.75, scrolling up at three quarters
            // of maxPerFrame.
            overTop -> -((edge - y) / edge)
            // With viewportHeight 1000, edge 100 and y 950, speed is (950 - 900) / 100 = 0.5; a
            // pointer past the viewport is clamped to 1.
            overBottom -> ((y - viewportHeight + edge) / edge)
            else -> 0f
        }.coerceIn(-1f, 1f)
    }

    // Runs once per frame; scrolls only while [isDragging] is true and
    // the pointer is inside an edge band.
    while (true) {
        // Yield to the frame so we re-evaluate every paint.
        withFrameNanos { }
        val velocity = velocityForCurrentY()
        if (isDragging.element && velocity != 0f) {
            // scrollBy returns the distance actually scrolled, which is 0 once the grid is at its
            // start or end.
            val consumed = gridState.scrollBy(maxPerFrame * velocity)
            if (consumed != 0f) {
                // After auto-scrolling, recompute the hit-rect so cells
                // that just came into range also get toggled.
                withFrameNanos { }
                // The packed position holds x in the high and y in the low 32 bits.
                val point = Offset(
                    Float.fromBits((position.element ushr 32).toInt()),
                    Float.fromBits((position.element and 0xffffffffL).toInt()),
                )
                selection.element = applyPath(
                    viewportHeight,
                    add,
                    selection.element,
                    onSelectState,
                    gridState,
                    cellRects,
                    gridWindowOrigin,
                    point,
                    point,
                )
            }
        }
    }
}
