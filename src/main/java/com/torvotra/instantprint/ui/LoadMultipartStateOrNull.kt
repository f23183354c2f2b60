/*
 * Loads the item's saved multipart state, turning any exception from the store into null.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.local.PhotoLiveDurableStore

internal suspend fun PhotoLiveUploadPipeline.loadMultipartStateOrNull(
    albumId: Int,
    item: PhotoLiveItem
): PhotoLiveDurableStore.MultipartState? =
    runCatching { durableStore.loadMultipartState(albumId, item.id) }.getOrNull()
