/*
 * Handles taps on the zoomable image. A double tap sets the shared scale to its target, clears the
 * pan offsets and animates scaleAnimatable there with an underdamped spring. A single tap calls
 * onDismiss.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ZoomableImageTapGestures(private val scope: CoroutineScope, private val scale: MutableFloatState, private val offsetX: MutableFloatState, private val offsetY: MutableFloatState, private val scaleAnimatable: Animatable<Float, AnimationVector1D>, private val onDismiss: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerScope = this
        // Because onDoubleTap is supplied, detectTapGestures holds onTap until the double-tap
        // window passes, so a double tap never dismisses. Example: a scale of 1.3 goes back to 1,
        // and a scale of 1 goes to 2.5.
        pointerScope.detectTapGestures(
                // Double tap toggles between the fitted view and a 2.5x zoom
                onDoubleTap = { _ ->
                        val cur = scale.floatValue
                        val target = if (cur > 1f) 1f else 2.5f
                        scale.floatValue = target
                        offsetX.floatValue = 0f
                        offsetY.floatValue = 0f
                        scope.launch { scaleAnimatable.animateTo(target, spring(dampingRatio = 0.5f, stiffness = 200f)) }
                    },
                onTap = { onDismiss() },
            )
    }
}
