/*
 * Clears each slot's multipart state for an album, skipping past any slot that fails.
 */
package com.torvotra.instantprint.ui

internal fun clearMultipartStates(slots: List<String>, pipeline: PhotoLiveUploadPipeline, albumId: Int) {
    slots.forEach { slot ->
        runCatching { pipeline.durableStore.clearMultipartState(albumId, slot) }
    }
}
