package com.torvotra.instantprint.ui

/**
 * Persiste chaque item du lot en QUEUED par album.
 */
internal suspend fun PhotoLiveViewModel.markQueued(
    toUpload: List<PhotoLiveItem>,
    albumId: Int
) {
    // One checkpoint per item, each stamped with the compress level current at that call.
    toUpload.forEach {
        uploadPipeline.markCheckpoint(albumId, it, "QUEUED", _compressLevel.value)
    }
}
