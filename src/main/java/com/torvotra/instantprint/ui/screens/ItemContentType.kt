package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem

private class ItemContentType(private val items: List<PhotoLiveItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is assigned.
        items[index]
        return null
    }
}
