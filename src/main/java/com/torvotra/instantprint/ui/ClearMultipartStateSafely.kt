/*
 * Deletes the item's stored multipart state, catching any exception into a failed Result.
 */
package com.torvotra.instantprint.ui

internal suspend fun PhotoLiveUploadPipeline.clearMultipartStateSafely(
    albumId: Int,
    item: PhotoLiveItem
): Result<Unit> = runCatching {
    durableStore.clearMultipartState(albumId, item.id)
    Unit
}
