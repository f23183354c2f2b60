/*
 * Looks up the album at a lazy-list index and returns contentType's result for it.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumItem

internal class CloudAlbumPickerContentType(
    private val contentType: (AlbumItem) -> Any?,
    private val items: List<AlbumItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
