/*
 * Draws a rounded placeholder box filled by a highlight band that sweeps left to right on an
 * endless loop: one infinite transition animates an offset, which positions a horizontal linear
 * gradient used as the clipped background.
 */
package com.torvotra.instantprint.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 占位骨架（闪烁脉冲）。linearGradient 横向扫过的 shimmer。
 */
@Composable
fun ShimmerPulse(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(12.dp),
    shimmerColor: Color = Color.White.copy(alpha = 0.6f),
    baseColor: Color = Color(0xFFE8E8E8),
    durationMillis: Int = 1200
) {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Runs from 0 to 1000 px over each durationMillis, then snaps back to 0 instead of reversing,
    // so the band always moves rightward.
    val translate by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )
    // The gradient is 200 px wide and ends at translate; at translate 500 it spans x 300 to 500
    // with shimmerColor peaking at 400, and clamping extends baseColor beyond it.
    val brush = Brush.linearGradient(
        colors = listOf(
            baseColor,
            baseColor,
            shimmerColor,
            baseColor,
            baseColor
        ),
        start = Offset(translate - 200f, 0f),
        end = Offset(translate, 0f)
    )
    // Clipping before background keeps the gradient inside the rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(brush)
    )
}

/**
 * 预览图占位。
 */
@Composable
fun ShimmerPreviewPlaceholder(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp)
) {
    // Only the highlight alpha and corner radius differ from the ShimmerPulse defaults.
    ShimmerPulse(
        modifier = modifier,
        shape = shape,
        shimmerColor = Color.White.copy(alpha = 0.7f),
        baseColor = Color(0xFFE8E8E8),
        durationMillis = 1200
    )
}
