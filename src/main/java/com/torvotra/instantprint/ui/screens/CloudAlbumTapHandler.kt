/*
 * Pointer input handler that flips a shared zoom flag on each double tap, so any composable
 * reading zoomed recomposes between states.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class CloudAlbumTapHandler(
    private val zoomed: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is given, so single taps and long presses are ignored here.
        detectTapGestures(
            onDoubleTap = { zoomed.value = !zoomed.value }
        )
    }
}
