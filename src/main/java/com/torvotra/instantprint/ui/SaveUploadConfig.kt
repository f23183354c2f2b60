/*
 * Persists an album's upload settings, deriving the max edge from the compression level.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.ImageCompressor

/** [PhotoLiveViewModel.selectAlbum] 中保存上传配置的部分。 */
internal suspend fun saveUploadConfig(
    model: PhotoLiveViewModel,
    aid: Int,
    cfgLevel: String,
    cfg: PhotoLiveDurableStore.AlbumUploadConfig
) {
    // runCatching discards storage errors so album selection proceeds; a negative max edge is
    // stored as 0.
    runCatching {
        model.durableStore.saveUploadConfig(
            aid,
            cfgLevel,
            ImageCompressor.maxEdgeFor(cfgLevel).coerceAtLeast(0),
            cfg.autoUpload
        )
    }
}
