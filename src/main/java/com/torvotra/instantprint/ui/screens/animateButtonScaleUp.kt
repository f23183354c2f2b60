/*
 * Suspends while the button scale springs back to 1f with default spring settings.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateButtonScaleUp(btnScale: Animatable<Float, AnimationVector1D>) {
    btnScale.animateTo(1f, spring())
}
