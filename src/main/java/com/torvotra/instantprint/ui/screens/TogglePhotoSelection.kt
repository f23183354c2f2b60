/*
 * A reusable tap handler that removes the photo's id from the selected set if it is there and adds
 * it otherwise, storing a new set each time.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto

internal class TogglePhotoSelection(
    private val photo: AlbumPhoto,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        val selected = photo.id in selectedIds.value
        selectedIds.value =
        if (selected) selectedIds.value - photo.id else selectedIds.value + photo.id
    }
}
