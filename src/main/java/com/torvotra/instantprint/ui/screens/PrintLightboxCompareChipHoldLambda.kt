/*
 * Press handler that reports true when a press starts and false once it ends, whether the press is
 * released or cancelled.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class PrintLightboxCompareChipHoldLambda(
    private val onHold: (Boolean) -> Unit
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        onHold(true)
        scope.tryAwaitRelease()
        onHold(false)
    }
}
