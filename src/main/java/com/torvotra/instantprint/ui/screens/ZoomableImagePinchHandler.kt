/*
 * Turns two-finger pinches into zoom and pan on caller-owned scale and offset states, and leaves
 * one-finger input unconsumed for other handlers. Each two-finger frame is compared with the
 * previous frame's finger distance and midpoint. isPinching marks an active pinch. On release, a
 * scale near 1x is animated back through scaleAnimatable and then reset along with the offsets.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.sqrt

internal class ZoomableImagePinchHandler(private val scope: CoroutineScope, private val isPinching: MutableState<Boolean>, private val scale: MutableFloatState, private val offsetX: MutableFloatState, private val offsetY: MutableFloatState, private val scaleAnimatable: Animatable<Float, AnimationVector1D>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerScope = this
        pointerScope.awaitPointerEventScope {
                    awaitFirstDown(requireUnconsumed = false)
                    // These hold the previous frame's baseline. A zero distance makes the first
                    // zoom ratio fall back to 1.
                    var prevDist = 0f
                    var prevCentroid = Offset.Zero
                    var wasPinching = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        // Only the first two pressed pointers count, so a third finger is ignored.
                        if (pressed.size >= 2) {
                            val p1 = pressed[0].position
                            val p2 = pressed[1].position
                            val dist = sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y))
                            val centroid = Offset((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
                            // The first two-finger frame only records the baseline distance and centroid
                            if (!wasPinching) { wasPinching = true; isPinching.value = true } else {
                                val zoom = if (prevDist > 0f) dist / prevDist else 1f
                                // Example: fingers going from 100 to 150 px apart give a zoom of
                                // 1.5, so a scale of 2 becomes 3. Results stay within 1 to 5.
                                val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                                scale.floatValue = newScale
                                // The pan follows the midpoint only while zoomed in. At exactly 1x
                                // the image is recentred.
                                if (newScale > 1f) {
                                    offsetX.floatValue = offsetX.floatValue + (centroid.x - prevCentroid.x)
                                    offsetY.floatValue = offsetY.floatValue + (centroid.y - prevCentroid.y)
                                } else { offsetX.floatValue = 0f; offsetY.floatValue = 0f }
                            }
                            // Consuming both pointers keeps other handlers from treating the pinch
                            // as taps.
                            pressed.forEach { it.consume() }; prevDist = dist; prevCentroid = centroid
                        } else {
                            if (wasPinching) {
                                wasPinching = false; isPinching.value = false
                                // Snap back to the unzoomed view when the pinch ends close to 1x
                                if (scale.floatValue < 1.06f) scope.launch { scaleAnimatable.animateTo(1f, spring(dampingRatio = 1f, stiffness = 1500f)); scale.floatValue = 1f; offsetX.floatValue = 0f; offsetY.floatValue = 0f }
                            }
                            // Once every finger is up, wait for the next touch and clear the
                            // baseline so the new gesture starts fresh.
                            if (pressed.isEmpty()) { awaitFirstDown(requireUnconsumed = false); prevDist = 0f; prevCentroid = Offset.Zero; wasPinching = false }
                        }
                    }
                }
    }
}
