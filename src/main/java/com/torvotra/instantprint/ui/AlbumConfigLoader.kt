/*
 * Loads an album's saved upload config and passes it to AlbumConfigApplier on the main dispatcher.
 * If loading fails or finds nothing, it stores the initial level and its max edge with autoUpload
 * left null, and applies nothing.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.ImageCompressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AlbumConfigLoader(
    private val initialLevel: String,
    private val model: PhotoLiveViewModel,
    private val aid: Int,
) {
    suspend fun load() {
        // A load that throws is handled the same as a missing config.
        val cfg = runCatching { model.durableStore.loadUploadConfig(aid) }.getOrNull()
        if (cfg == null) {
            // coerceAtLeast(0) turns a negative max edge into 0 before it is stored.
            val fallbackMaxEdge = ImageCompressor.maxEdgeFor(initialLevel).coerceAtLeast(0)
            // A failed write is ignored, so the next load falls back again.
            runCatching {
                model.durableStore.saveUploadConfig(
                    albumId = aid,
                    compressLevel = initialLevel,
                    longestSide = fallbackMaxEdge,
                    autoUpload = null,
                )
            }
            return
        }
        withContext(Dispatchers.Main) {
            AlbumConfigApplier(
                model = model,
                aid = aid,
                cfg = cfg,
            ).applyConfig()
        }
    }
}
