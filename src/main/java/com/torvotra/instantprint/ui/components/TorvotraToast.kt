package com.torvotra.instantprint.ui.components

import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TorvotraToast {
    data class Message(
        val id: Long,
        val text: String,
        val durationMs: Long
    )

    /**
     * Holds one message at a time. A later show replaces the current one instead of queueing.
     */
    private val _message = MutableStateFlow<Message?>(null)
    val message: StateFlow<Message?> = _message.asStateFlow()

    fun show(text: String, durationMs: Long = 2200L) {
        /**
         * Blank text is dropped and leaves any current message showing.
         */
        if (text.isBlank()) return
        _message.value = Message(
            id = System.nanoTime(),
            text = text,
            durationMs = durationMs
        )
    }

    // Only clears the message if it is still the one with the given id.
    fun clear(id: Long) {
        if (_message.value?.id == id) {
            _message.value = null
        }
    }
}

/** Shows [TorvotraToast]'s current message as a capsule and clears it after its duration. */
@androidx.compose.runtime.Composable
fun TorvotraToastHost() {
    val message = TorvotraToast.message.collectAsStateWithLifecycle().value ?: return
    com.torvotra.instantprint.ui.CapsuleToast(message.text, onDismiss = { TorvotraToast.clear(message.id) }, durationMs = message.durationMs)
}
