/*
 * Opens the lightbox for an item, passing its position in visibleItems and that list's size.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem

private class OpenLightbox3(
    private val visibleItems: List<PhotoLiveItem>,
    private val onLightboxOpen: (PhotoLiveItem, Int, Int) -> Unit,
    private val item: PhotoLiveItem,
) : Function0<Unit> {
    override fun invoke() {
        val index = visibleItems.indexOfFirst { it.id == item.id }
        // An item missing from visibleItems gives an index of -1, so the lightbox does not open.
        if (index >= 0) {
            onLightboxOpen(item, index, visibleItems.size)
        }
    }
}
