/*
 * Slides the lightbox image vertically off screen. It then commits the swiped-to item and index,
 * and clears the swipe state for the next gesture.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.ui.PhotoLiveItem

internal suspend fun animateSwipeDismiss(
    direction: Float,
    screenHeightPx: Float,
    onLightboxItemChange: (PhotoLiveItem?) -> Unit,
    target: PhotoLiveItem?,
    onLightboxIndexChange: (Int) -> Unit,
    nextIndex: Int,
    swipeOffsetY: MutableState<Float>,
    swipeTarget: MutableState<PhotoLiveItem?>,
) {
    animate(
        initialValue = swipeOffsetY.value,
        targetValue = direction * screenHeightPx,
        animationSpec = tween(220),
    ) { value, _ ->
        swipeOffsetY.value = value
    }
    // These callbacks run only after the animation has finished, because animate suspends until
    // then.
    onLightboxItemChange(target)
    onLightboxIndexChange(nextIndex)
    swipeOffsetY.value = 0f
    swipeTarget.value = null
}
