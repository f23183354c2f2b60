/*
 * Takes each flag pair and copies its first value into PhotoUploadKeepAlive.backgroundEnabled and
 * its second into queueActive, keeping no other state.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.service.PhotoUploadKeepAlive
import kotlinx.coroutines.flow.FlowCollector

object UploadFlagSink : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (background, queue) = value
        PhotoUploadKeepAlive.backgroundEnabled = background
        PhotoUploadKeepAlive.queueActive = queue
    }
}
