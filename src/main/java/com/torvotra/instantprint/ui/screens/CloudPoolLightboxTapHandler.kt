/*
 * Pointer input handler for a lightbox: double tap switches between normal and enlarged scale, and
 * a single tap closes it through onDismiss.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class CloudPoolLightboxTapHandler(
    private val scale: MutableFloatState,
    private val onDismiss: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f },
            onTap = { onDismiss() }
        )
    }
}
