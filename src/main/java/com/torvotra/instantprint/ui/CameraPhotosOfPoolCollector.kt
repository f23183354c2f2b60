/*
 * Forwards each upstream photo list downstream filtered to photos whose poolKey equals key; an
 * empty list is still emitted when nothing matches.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.flow.FlowCollector

internal class CameraPhotosOfPoolCollector(
    private val collector: FlowCollector<List<CameraPhoto>>,
    private val key: String
) : FlowCollector<List<CameraPhoto>> {
    override suspend fun emit(value: List<CameraPhoto>) {
        collector.emit(value.filter { it.poolKey == key })
    }
}
