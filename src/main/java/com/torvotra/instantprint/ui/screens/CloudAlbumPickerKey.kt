/*
 * Resolves a lazy-list index to its album and returns key applied to that album.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumItem

internal class CloudAlbumPickerKey(
    private val key: (AlbumItem) -> Any,
    private val items: List<AlbumItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
