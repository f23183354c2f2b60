/*
 * Runs a per-frame loop that passes elapsed seconds to Axis.phase and stores the result in shared
 * state, calling onFinished once at the end.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

// Updates the phase on every frame until 3.2 seconds have passed since startNanos.
internal suspend fun awaitPrintAnimation(
    startNanos: Long,
    onFinished: () -> Unit,
    phase: MutableState<Double>,
) {
    var finished = false
    while (!finished) {
        withFrameNanos { now ->
            val elapsed = (now - startNanos) / 1_000_000_000.0
            if (elapsed >= 3.2) {
                finished = true
                onFinished()
            } else {
                phase.value = Axis.phase(elapsed)
            }
        }
    }
}
