/*
 * Compose pieces for a real-name verification screen: an animated status badge, a label/value row
 * and a full-width gradient action button. In the badge, one infinite 0-to-1 progress value drives
 * a halo that grows and fades behind a fixed gradient circle. The button passes one interaction
 * source to both its click handler and a press-scale layer, so the shrink follows the same presses
 * that fire onClick. None of them keeps state beyond what Compose remembers for each call site.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RealnamePulseIcon(verified: Boolean, iconSize: Dp = 72.dp) {
    val anim = rememberInfiniteTransition(label = "realnamePulse")
    // Progress runs linearly from 0 to 1 over 1600 ms and then restarts at 0 instead of reversing,
    // so the halo jumps back to base size each cycle.
    val t = anim.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "realnamePulseRing",
    )
    val accent = if (verified) Color(0xFF34C759) else Color(0xFF1677FF)
    val mainGradient = if (verified) {
        Brush.verticalGradient(listOf(Color(0xFF4CD964), Color(0xFF28A745)))
    } else {
        Brush.verticalGradient(listOf(Color(0xFF5AC8FA), Color(0xFF1677FF)))
    }

    Box(contentAlignment = Alignment.Center) {
        // The halo is declared first, so it draws beneath the badge. Scaling in graphicsLayer
        // leaves layout size alone, so the outer Box stays iconSize even as the halo grows past
        // it.
        Box(
            modifier = Modifier
                .size(iconSize)
                .graphicsLayer {
                    // Worked example: at t=0.5 the scale is 1.45 and alpha 0.2. At t=1 the scale
                    // is 1.9 and alpha 0, so the ring vanishes at its largest just before
                    // restarting. Reading t.value inside this block updates only the layer each
                    // frame, not the composition.
                    val s = 1f + 0.9f * t.value
                    scaleX = s
                    scaleY = s
                    alpha = 0.4f * (1f - t.value)
                }
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.3f)),
        )
        Box(
            modifier = Modifier
                .size(iconSize)
                .clip(CircleShape)
                .background(mainGradient)
                .shadow(12.dp, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is half the badge, so 36 dp for the default 72 dp. A null description
            // means screen readers skip it.
            Icon(
                imageVector = if (verified) Icons.Filled.VerifiedUser else Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(iconSize * 0.5f),
                tint = Color.White,
            )
        }
    }
}

@Composable
fun RealnameInfoRow(icon: ImageVector, label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(17.dp), tint = Color(0xFF9AA5A2))
        Spacer(Modifier.width(10.dp))
        // A fixed 72 dp label width lines values up in one column when rows are stacked.
        Text(
            label,
            modifier = Modifier.width(72.dp),
            color = Color(0xFF8E8E93),
            fontSize = 13.sp,
        )
        Text(
            text = value,
            color = Color(0xFF1C1C1E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun RealnamePrimaryButton(
    text: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    gradient: Brush = Brush.horizontalGradient(listOf(Color(0xFF5AC8FA), Color(0xFF1677FF))),
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(25.dp)
    val interaction = remember { MutableInteractionSource() }
    // This State is read only inside graphicsLayer, so a press change re-runs the layer block
    // rather than the whole button.
    val pressed = interaction.collectIsPressedAsState()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .graphicsLayer {
                // Shrinking to 97% while held is the only press feedback, because the ripple is
                // turned off below.
                val c = if (pressed.value) 0.97f else 1f
                scaleX = c
                scaleY = c
            }
            .clip(shape)
            .background(if (enabled) gradient else Brush.horizontalGradient(listOf(Color(0xFFB8C6D8), Color(0xFFA6B6CA))))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the text's place inside the fixed 50 dp box, so the button keeps its
        // size while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
