/*
 * Springs a partly swiped lightbox image back to offset zero, then clears the pending swipe
 * target.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.ui.PhotoLiveItem

internal suspend fun animateSwipeReset(
    swipeOffsetY: MutableState<Float>,
    swipeTarget: MutableState<PhotoLiveItem?>,
) {
    animate(
        initialValue = swipeOffsetY.value,
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
    ) { value, _ ->
        swipeOffsetY.value = value
    }
    // The offset is written as exactly 0 after the spring ends, and the target is cleared only
    // after that.
    swipeOffsetY.value = 0f
    swipeTarget.value = null
}
