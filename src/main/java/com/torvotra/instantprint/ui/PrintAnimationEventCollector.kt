/*
 * Pushes each collected print animation event into shared Compose state for readers to observe.
 */
package com.torvotra.instantprint.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PrintAnimationEventCollector(private val printAnimEvent: MutableState<PrintAnimationEvent?>) : FlowCollector<PrintAnimationEvent> {
    override suspend fun emit(value: PrintAnimationEvent) {
        // This overwrites without queuing, so only the most recent event remains visible.
        printAnimEvent.value = value
    }
}
