/*
 * Filters every upstream photo list down to one pool key; each collect call starts its own
 * upstream collection through CameraPhotosOfPoolCollector.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CameraPhotosOfPoolFlow(
    private val upstream: Flow<List<CameraPhoto>>,
    private val key: String
) : Flow<List<CameraPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<CameraPhoto>>) {
        upstream.collect(CameraPhotosOfPoolCollector(collector, key))
    }
}
