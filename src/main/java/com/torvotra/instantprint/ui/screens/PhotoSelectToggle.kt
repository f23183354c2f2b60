/*
 * Builds the new selection from the snapshot taken at construction and passes it to the callback.
 * For example, with {a, b}, item b gives {a} and item c gives {a, b, c}.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem

/**
 * Toggles the item's membership in the selection.
 */
internal class PhotoSelectToggle(
    private val onSelectedIdsChange: (Set<String>) -> Unit,
    private val selectedIds: Set<String>,
    private val item: PhotoLiveItem
) : () -> Unit {
    override fun invoke() {
        val wasSelected = item.id in selectedIds
        onSelectedIdsChange(if (wasSelected) selectedIds - item.id else selectedIds + item.id)
    }
}
