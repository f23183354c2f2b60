/*
 * Lets one drag across the photo grid select or deselect many photos while multi-select mode is
 * on. The drag start picks a mode from the cell under the finger. It adds if that spot is empty
 * space or an unselected photo, and removes if the photo is selected. Each movement then applies
 * that mode to whichever visible cell the pointer is over. swipeSelecting marks a drag in progress
 * and is cleared when the drag ends or is cancelled.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.torvotra.instantprint.data.remote.AlbumPhoto

private class SwipeSelectHandler(
    private val multiSelect: MutableState<Boolean>,
    private val gridState: LazyGridState,
    private val filteredPhotos: List<AlbumPhoto>,
    private val selectedIds: MutableState<Set<Long>>,
    private val swipeAddMode: MutableState<Boolean>,
    private val swipeSelecting: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The mode is read once, when this input block starts. If it is off then, this run sets up
        // no drag detection.
        if (!multiSelect.value) return
        // Indices from visibleItemsInfo index straight into filteredPhotos, so grid positions must
        // match that list. With getOrNull, an index that has no match is skipped and does not
        // crash.
        detectDragGestures(
            onDragStart = { offset ->
            // Determine mode from the first cell under the finger.
            val firstIndex = gridState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.isInside(offset.x, offset.y) }?.index
            val firstId = firstIndex?.let { filteredPhotos.getOrNull(it)?.id }
            swipeAddMode.value = firstId == null || firstId !in selectedIds.value
            swipeSelecting.value = true
        },
            onDragEnd = { swipeSelecting.value = false },
            onDragCancel = { swipeSelecting.value = false },
            onDrag = { change, _ ->
            change.consume()
            if (!swipeSelecting.value) return@detectDragGestures
            val item = gridState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.isInside(change.position.x, change.position.y) }
                ?: return@detectDragGestures
            val photo = filteredPhotos.getOrNull(item.index) ?: return@detectDragGestures
            val current = selectedIds.value
            val isSelected = photo.id in current
            when {
                // The set is written only when it would change. For example, in add mode with {1},
                // passing over photo 2 gives {1, 2}, and passing over 2 again writes nothing.
                swipeAddMode.value && !isSelected -> selectedIds.value = current + photo.id
                !swipeAddMode.value && isSelected -> selectedIds.value = current - photo.id
            }
        },
        )
    }

    /**
     * Tests a point against the item's laid-out rectangle. Points on an edge count as inside, so a
     * point on a shared border matches the first visible item found.
     */
    private fun LazyGridItemInfo.isInside(x: Float, y: Float): Boolean =
        x >= offset.x && x <= offset.x + size.width &&
            y >= offset.y && y <= offset.y + size.height
}
