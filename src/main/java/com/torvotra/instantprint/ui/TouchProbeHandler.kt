package com.torvotra.instantprint.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

// Диагностика тачей: в Final-фазе логирует нажатия и отпускания (TORVOTRA_TOUCH)
// с позицией и флагом consumed; сам ничего не перехватывает.
private fun Modifier.touchProbe(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        // Ends only when the pointerInput coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            // Only the first pointer is logged; other fingers are ignored.
            val ch = event.changes.firstOrNull()
            // Press changes only; moves are skipped.
            if (ch != null && ch.pressed != ch.previousPressed) {
                android.util.Log.i(
                    "TORVOTRA_TOUCH",
                    "pos=${ch.position} down=${ch.pressed} consumed=${ch.isConsumed}"
                )
            }
        }
    }
}
