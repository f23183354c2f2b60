/*
 * Swaps in a snapshot only for the same-id item that still awaits its preview, in the selected
 * album.
 */
package com.torvotra.instantprint.ui

internal suspend fun PhotoLiveViewModel.replaceSnapshotInAlbum(albumId: Int, snapshot: PhotoLiveItem) {
    if (_selectedAlbumId.value != albumId) return
    _items.value = _items.value.map { current ->
        if (current.id != snapshot.id || !current.pendingPreview) current else snapshot
    }
}
