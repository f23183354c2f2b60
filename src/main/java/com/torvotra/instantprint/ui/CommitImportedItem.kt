/*
 * Puts a new imported item at the front of the album's list and updates the per-album map and, if
 * the album is selected, the live list; returns false when a non-pending item already has that
 * filename.
 */
package com.torvotra.instantprint.ui

internal fun PhotoLiveViewModel.commitImportedItem(
    albumId: Int,
    item: PhotoLiveItem,
    filename: String,
): Boolean {
    val selected = _selectedAlbumId.value == albumId
    val currentItems = if (selected) _items.value else _itemsByAlbum.value[albumId].orEmpty()
    if (currentItems.any { it.filename == filename && !it.pendingOriginal }) return false
    val updated = listOf(item) + currentItems
    _itemsByAlbum.value = _itemsByAlbum.value + (albumId to updated)
    if (selected) _items.value = updated
    return true
}
