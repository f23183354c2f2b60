/*
 * Listens for taps in the pointer input scope through detectTapGestures and calls onFullScreen
 * once for each completed tap.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ComputerPreviewTapHandler(
    private val onFullScreen: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onFullScreen() })
    }
}
