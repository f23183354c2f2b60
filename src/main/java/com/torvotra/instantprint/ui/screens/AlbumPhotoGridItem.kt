/*
 * Renders one photo cell of a lazy grid from the shared multi-select flag, selected-id set and
 * preview state. It hands ManagePhotoCell the photo's selection status and three click handlers
 * built over that same state.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.remote.AlbumPhoto

class AlbumPhotoGridItem(
    private val items: List<AlbumPhoto>,
    private val multiSelect: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val previewPhoto: MutableState<AlbumPhoto?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val photo = items[index]
        // Reading these state values during composition makes the cell recompose when the mode or
        // the selection changes.
        val isMultiSelect = multiSelect.value
        // A photo counts as selected whenever its id is in the set.
        val isSelected = selectedIds.value.contains(photo.id)
        // Keyed on photo, so the handler is rebuilt only when a different photo occupies this
        // index.
        val onToggle =
            remember(photo) { TogglePhotoSelection(photo, selectedIds) }
        val onClick =
            remember(photo) { PhotoClickAction(photo, multiSelect, selectedIds) }
        // Has no key because it depends only on previewPhoto, so one instance serves this slot.
        val onPreview =
            remember { PreviewPhotoAction(previewPhoto) }
        ManagePhotoCell(photo, isMultiSelect, isSelected, onToggle, onClick, onPreview)
    }
}
