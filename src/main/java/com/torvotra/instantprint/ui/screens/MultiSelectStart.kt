/*
 * Starts multi-select mode from one photo. The first call turns the mode on and selects only that
 * photo. Later calls change nothing while the mode stays on.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto

private class MultiSelectStart(
    private val photo: AlbumPhoto,
    private val multiSelect: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (!multiSelect.value) {
            multiSelect.value = true
            selectedIds.value = setOf(photo.id)
        }
    }
}
