/*
 * Reports whether the album already holds a non-pending item with this filename; for the selected
 * album it reads the live list.
 */
package com.torvotra.instantprint.ui

internal fun PhotoLiveViewModel.containsImportedFile(albumId: Int, filename: String): Boolean {
    val currentItems = if (_selectedAlbumId.value == albumId) {
        _items.value
    } else {
        _itemsByAlbum.value[albumId].orEmpty()
    }
    return currentItems.any { it.filename == filename && !it.pendingOriginal }
}
