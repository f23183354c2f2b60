/*
 * Saves the album's items at once by delegating to saveItemsNow.
 */
package com.torvotra.instantprint.ui

internal suspend fun PhotoLiveViewModel.saveImportedAlbumItems(albumId: Int) {
    saveItemsNow(albumId)
}
