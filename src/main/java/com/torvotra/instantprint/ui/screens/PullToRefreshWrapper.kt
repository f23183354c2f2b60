/*
 * Turns a long enough downward drag over its content into one onRefresh call per gesture.
 * Remembered state holds the running drag total and a fired flag, which the gesture callbacks
 * update.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Custom pull-to-refresh wrapper using pointerInput for gesture detection.
 *
 * Accumulates downward vertical drag and triggers onRefresh once when the
 * threshold is reached; the state resets when a drag starts, ends or is cancelled.
 */
@Composable
fun PullToRefreshWrapper(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // 80 dp in pixels; at density 2.0 a refresh needs 160 px of downward drag.
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Sums downward deltas only; upward movement never reduces it.
    var accumulatedDrag by remember { mutableStateOf(0f) }
    // Keeps onRefresh to one call per gesture, even as the drag continues past the threshold.
    var triggered by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectVerticalDragGestures(
                    onDragStart = {
                        accumulatedDrag = 0f
                        triggered = false
                    },
                    onDragEnd = {
                        accumulatedDrag = 0f
                        triggered = false
                    },
                    onDragCancel = {
                        accumulatedDrag = 0f
                        triggered = false
                    },
                    onVerticalDrag = { _, dragAmount ->
                        if (dragAmount > 0) {
                            accumulatedDrag += dragAmount
                            // Deltas of 60 then 110 px against a 160 px threshold sum to 170, so
                            // the second delta fires; a refresh already in progress suppresses the
                            // call.
                            if (accumulatedDrag >= threshold && !triggered && !isRefreshing) {
                                triggered = true
                                onRefresh()
                            }
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Content is shown unchanged; no pull indicator is drawn.
        content()
    }
}
