/*
 * Draws the album at a given lazy-list index as an AlbumPickerCard. The card is selected only when
 * the album's id equals selectedAlbumId, so a null selectedAlbumId marks no card. A tap passes the
 * album's id to onPick.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.torvotra.instantprint.data.remote.AlbumItem

internal class CloudAlbumPickerItem(
    private val items: List<AlbumItem>,
    private val selectedAlbumId: Int?,
    private val onPick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val album = items[index]
        AlbumPickerCard(
            album = album,
            selected = selectedAlbumId == album.id,
            onClick = { onPick(album.id) },
        )
    }
}
