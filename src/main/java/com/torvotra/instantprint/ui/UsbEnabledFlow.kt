/*
 * Wraps a UsbConnectionMode flow as a Boolean flow, and each collect call collects the source
 * again.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.UsbConnectionMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 UsbConnectionMode 枚举流映射为 Boolean 流，给只关心“开关状态”的订阅者用。
 */
internal class UsbEnabledFlow(
    private val flow: Flow<UsbConnectionMode>
) : Flow<Boolean> {
    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        // Every mode except OFF emits true, so two non-OFF modes in a row emit true twice.
        flow.collect { mode ->
            collector.emit(mode != UsbConnectionMode.OFF)
        }
    }
}
