package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumItem

// Default content type for the album items: always null.
internal class CloudAlbumPickerDefaultKey : Function1<AlbumItem, Any?> {
    /**
     * The album is ignored, so all album items share one null content type.
     */
    override fun invoke(item: AlbumItem): Any? = null
}
