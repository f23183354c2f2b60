/*
 * Toggles one item's id in the selected set and reports the resulting set.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem

private class ToggleSelection2(
    private val onSelectedIdsChange: (Set<String>) -> Unit,
    private val selectedIds: Set<String>,
    private val item: PhotoLiveItem,
) : Function0<Unit> {
    override fun invoke() {
        // A new set is built each time: with {a, b}, item b gives {a} and item c gives {a, b, c}.
        onSelectedIdsChange(if (item.id in selectedIds) selectedIds - item.id else selectedIds + item.id)
    }
}
