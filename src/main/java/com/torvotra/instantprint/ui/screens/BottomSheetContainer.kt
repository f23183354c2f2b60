/*
 * Shows caller content in a bottom sheet over a dimmed, tappable backdrop. The sheet slides in on
 * first composition and can be dragged or flung down to dismiss it. One pulled-down offset in
 * pixels is shared by the backdrop's alpha, the sheet's translation, a direct drag handler and a
 * nested-scroll connection. That is why drags on the sheet and overscroll from scrollable content
 * inside it move the same value. When a gesture ends, a settle routine animates that offset either
 * back to zero or to the sheet's height, and in the second case then calls onDismiss.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import com.torvotra.instantprint.util.AppWindow

// Bottom space reserved for the floating bottom nav.
val FLOATING_BOTTOM_NAV_HEIGHT: Dp = 69.dp

/**
 * heightFraction scales the available max height. wrapContent picks between capping the sheet at
 * that height and always filling it. onDismiss runs on a backdrop tap or after a drag dismissal
 * finishes animating.
 */
@Composable
fun BottomSheetContainer(
    heightFraction: Float = 0.85f,
    wrapContent: Boolean = false,
    // When true, the sheet content gets FLOATING_BOTTOM_NAV_HEIGHT of bottom padding
    // so the floating bottom nav doesn't overlap the sheet's actions.
    avoidFloatingBottomNav: Boolean = false,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Starts false and is set true by the effect below, so AnimatedVisibility sees a change and
    // plays its enter transition; starting true would skip the slide-in.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }

    // Drag-to-dismiss: offsetY is how far the sheet has been pulled down (px).
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Measured sheet height from onSizeChanged; it stays 0 until the first layout.
    var heightPx by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onDismiss() },
        contentAlignment = Alignment.BottomCenter
    ) {
        val maxLimitHeight = this.maxHeight * heightFraction
        // The sheet is never wider than AppWindow's sheet max width.
        val contentMaxWidth = AppWindow.sheetMaxWidthDp().dp
        val density = LocalDensity.current
        // Before the sheet is measured, the max limit height stands in; for example 800dp
        // available at fraction 0.85 gives 680dp converted to pixels.
        val sheetHeight = if (heightPx > 0f) heightPx else with(density) { maxLimitHeight.toPx() }
        // A sheet of 1000px gives a 300px pull distance needed for a slow release to dismiss.
        val dragThreshold = sheetHeight * 0.3f

        // Scrim that fades out as the sheet is dragged down.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // progress is the pulled fraction of the sheet height, clamped to 0..1, with a
                    // guard against dividing by zero.
                    val progress = if (sheetHeight > 0f) (offsetY / sheetHeight).coerceIn(0f, 1f) else 0f
                    // copy replaces the colour's own alpha, so opacity is 0.6 at rest and falls to
                    // 0.6 × 0.25 = 0.15 when fully pulled down.
                    drawRect(Color(0x99000000).copy(alpha = (1f - progress * 0.75f) * 0.6f))
                }
        )

        // Settle drag or fling to open or dismiss based on offset position or velocity
        val settle: suspend (Float) -> Unit = { velocity ->
            if (offsetY > 0f) {
                // Flick down fast → dismiss; otherwise threshold decides open vs dismiss.
                val dismiss = offsetY >= dragThreshold || (velocity > 1000f && offsetY > dragThreshold * 0.5f)
                
                // With a 300px threshold, releasing at 300px dismisses, 160px at 1200 px/s
                // dismisses because it passes half the threshold, and 140px springs back. An
                // offset of 0 skips settling entirely.
                if (dismiss) {
                    // animate suspends until the sheet reaches its full height below rest; the
                    // release velocity is not carried into it.
                    animate(
                        initialValue = offsetY,
                        targetValue = sheetHeight,
                        initialVelocity = 0f,
                        animationSpec = tween(durationMillis = 180)
                    ) { value, _ -> offsetY = value }
                    // Called only after the slide-out completes, because animate above suspends
                    // until then.
                    onDismiss()
                } else {
                    animate(
                        initialValue = offsetY,
                        targetValue = 0f,
                        initialVelocity = 0f,
                        animationSpec = spring(
                            dampingRatio = 0.85f,
                            stiffness = 400f
                        )
                    ) { value, _ -> offsetY = value }
                }
            }
        }

        // Nested scroll connection so scrolling content can drag the sheet
        val nestedScrollConnection = object : NestedScrollConnection {
            // Runs before the content scrolls, so an upward gesture first raises a pulled-down
            // sheet.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                return if (available.y < 0f && offsetY > 0f) {
                    val previousOffset = offsetY
                    // Clamped at 0 so the sheet never rises above its resting position.
                    offsetY = (offsetY + available.y).coerceAtLeast(0f)
                    // Reports only what the sheet used. From a 50px offset with -80 available, the
                    // offset becomes 0, -50 is consumed and -30 is left for the content.
                    Offset(0f, offsetY - previousOffset)
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Downward movement the content could not use, such as at the top of a list, pulls
                // the sheet down, and all of it is consumed.
                return if (available.y > 0f) {
                    offsetY += available.y
                    Offset(0f, available.y)
                } else {
                    Offset.Zero
                }
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                return super.onPreFling(available)
            }

            // Leftover fling velocity decides settling just as a direct drag release does;
            // returning zero reports none of it as consumed.
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                settle(available.y)
                return Velocity.Zero
            }
        }

        // Remembered so the no-indication clickable on the sheet keeps one source across
        // recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        // Direct drags on the sheet move the same offset, clamped so it cannot go above rest.
        val draggableState = rememberDraggableState { delta ->
            offsetY = (offsetY + delta).coerceAtLeast(0f)
        }

        // Entering slides up from a full sheet-height below while fading in over 320ms.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(
                animationSpec = tween(320),
                initialOffsetY = { it }
            ) + fadeIn(animationSpec = tween(320), initialAlpha = 0f),
            exit = slideOutVertically(
                animationSpec = tween(240),
                targetOffsetY = { it }
            ) + fadeOut(animationSpec = tween(240), targetAlpha = 0f)
        ) {
            // translationY moves the sheet without a new layout. onSizeChanged sits outside the
            // width and height modifiers, so it records the constrained sheet size. Width is the
            // smaller of the available width and contentMaxWidth. The empty clickable keeps taps
            // on the sheet from reaching the backdrop's dismiss click. Both paddings come after
            // the gesture modifiers, so the padded area still responds to drags.
            Column(
                modifier = Modifier
                    .graphicsLayer { translationY = offsetY }
                    .onSizeChanged { heightPx = it.height.toFloat() }
                    .width(if (maxWidth < contentMaxWidth) maxWidth else contentMaxWidth)
                    .let { if (wrapContent) it.heightIn(max = maxLimitHeight) else it.fillMaxHeight(heightFraction) }
                    .imePadding()
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) { /* swallow taps so dismiss-on-outside doesn't fire */ }
                    .draggable(
                        state = draggableState,
                        orientation = Orientation.Vertical,
                        onDragStopped = { velocity ->
                            settle(velocity)
                        }
                    )
                    .nestedScroll(nestedScrollConnection)
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .padding(bottom = if (avoidFloatingBottomNav) FLOATING_BOTTOM_NAV_HEIGHT else 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Drag handle
                Box(
                    modifier = Modifier
                        .width(44.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFD1D1D6))
                )
                Spacer(Modifier.height(14.dp))
                // Caller content sits below the handle and spacer in the sheet's ColumnScope,
                // centred horizontally.
                content()
            }
        }
    }
}
