/*
 * Finishes an add for the still-selected album: saves items, then starts uploads only when
 * something was filled.
 */
package com.torvotra.instantprint.ui

internal suspend fun PhotoLiveViewModel.finishAddPhotos(albumId: Int, filled: List<PhotoLiveItem>) {
    if (_selectedAlbumId.value != albumId) return
    saveItemsToFile()
    if (filled.isNotEmpty()) {
        uploadImportedPhotosIfNeeded()
    }
}
