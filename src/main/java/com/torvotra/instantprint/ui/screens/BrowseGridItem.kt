/*
 * Renders one cell of a lazy grid of camera photo handles. It passes the handle's selected and
 * imported flags to BrowsePhotoCell, along with a click action that toggles selection.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.torvotra.instantprint.data.camera.CameraBrowseCapability

internal class BrowseGridItem(
    private val items: List<Int>,
    private val manager: CameraBrowseCapability,
    private val selected: MutableState<Set<Int>>,
    private val imported: MutableState<Set<Int>>,
    private val importing: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The index must be inside items; the value found there is the handle used for every state
        // lookup.
        val handle = items[index]
        // The click lambda is remembered per handle and reads state only when clicked, so it stays
        // valid while selection changes.
        BrowsePhotoCell(
            manager,
            handle,
            handle in selected.value,
            handle in imported.value,
            remember(handle) {
                {
                    // Taps are ignored while importing is true. For example, tapping handle 7 with
                    // {3} selected gives {3, 7}, and tapping it again gives {3}.
                    if (!importing.value) {
                        // Toggle selection of this photo
                        selected.value = if (handle in selected.value) selected.value - handle else selected.value + handle
                    }
                }
            },
        )
    }
}
