package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.loadManageCategories

// Callbacks and item builders of the album photos dialog: status, category and
// quality filters, selection, hide/show/restore/delete actions and the delete
// confirmation buttons. The state accessors they use (isSelectMode, selectedIds,
// currentStatus, ...) are declared together with the dialog.

fun onStatusChanged(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    selectedAlbumIdState: MutableState<Long?>,
    currentStatusState: State<String>,
    status: String
) {
    // Selected ids refer to the list being replaced, so they are cleared before any reload to keep
    // actions off photos that are no longer shown.
    setSelectMode(selectModeState, false)
    setSelectedIds(selectedIdsState, emptySet())
    setSelectedAlbumId(selectedAlbumIdState, null)
    // Selection and select mode are reset even when the same chip is tapped again, but the list
    // reloads only when the status actually changes.
    if (currentStatus(currentStatusState) != status) {
        model.loadManagePhotos(albumId, status)
    }
}

// Status chips
private fun onShowStatusSelected(onStatus: (String) -> Unit) {
    onStatus("shown")
}

private fun onHideStatusSelected(onStatus: (String) -> Unit) {
    onStatus("not_shown")
}

private fun onRecycleStatusSelected(onStatus: (String) -> Unit) {
    onStatus("deleted")
}

fun onCategoryChanged(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    selectedAlbumIdState: MutableState<Long?>,
    currentCategoryState: State<Int?>,
    currentStatusState: State<String>,
    category: Int?
) {
    setSelectMode(selectModeState, false)
    setSelectedIds(selectedIdsState, emptySet())
    setSelectedAlbumId(selectedAlbumIdState, null)
    if (currentCategoryId(currentCategoryState) != category) {
        // The current status is passed along, so switching category keeps the status filter.
        model.loadManagePhotos(albumId, currentStatus(currentStatusState), category)
    }
}

// Category chips: null shows every category, 0 the photos without one
private fun onAllCategories(onCategory: (Int?) -> Unit) {
    onCategory(null)
}

private fun onNoCategory(onCategory: (Int?) -> Unit) {
    onCategory(0)
}

private fun onCategory(onCategory: (Int?) -> Unit, category: AlbumCategory) {
    onCategory(category.id)
}

fun onSortChanged(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    selectedAlbumIdState: MutableState<Long?>,
    currentSortState: State<String>,
    currentStatusState: State<String>,
    currentCategoryState: State<Int?>,
    sort: String
) {
    setSelectMode(selectModeState, false)
    setSelectedIds(selectedIdsState, emptySet())
    setSelectedAlbumId(selectedAlbumIdState, null)
    if (currentSort(currentSortState) != sort) {
        // Status and category are passed along, so the quality filter combines with both.
        model.loadManagePhotos(
            albumId,
            currentStatus(currentStatusState),
            currentCategoryId(currentCategoryState),
            sort
        )
    }
}

// Quality filter chips
private fun onAnyQuality(onSort: (String) -> Unit) {
    onSort("")
}

private fun onFineQuality(onSort: (String) -> Unit) {
    onSort("fine")
}

private fun onBadQuality(onSort: (String) -> Unit) {
    onSort("bad")
}

fun isFilterPanelOpen(state: MutableState<Boolean>): Boolean = state.value

fun setFilterPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

fun isCategoryPanelOpen(state: MutableState<Boolean>): Boolean = state.value

fun setCategoryPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * The key is the photo id rather than the index, so a row keeps its identity when the list
 * reorders; ids in the list must be unique, since Compose rejects duplicate keys.
 */
private fun indexedKeyOf(index: Int, id: Long): Any = id

private fun LazyListScope.buildIndexedItems(
    list: List<Long>,
    indexMap: LinkedHashMap<Long, Int>,
    selectedIdsState: MutableState<Set<Long>>
) {
    itemsIndexed(list, key = ::indexedKeyOf) { index, id ->
        val ids = selectedIds(selectedIdsState)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { setSelectedIds(selectedIdsState, if (id in ids) ids - id else ids + id) }
        ) {
            Checkbox(checked = id in ids, onCheckedChange = null)
            // Shows the number from indexMap, falling back to the 1-based position; an id missing
            // from the map at index 2 shows "3".
            Text("${indexMap[id] ?: (index + 1)}")
        }
    }
}

fun toggleExpanded(expandedState: MutableState<Boolean>) {
    setExpanded(expandedState, !isExpanded(expandedState))
}

private fun photoKey(photo: AlbumPhoto): Any = photo.id

private fun LazyGridScope.buildPhotoGrid(
    photos: List<AlbumPhoto>,
    selectedIdsState: MutableState<Set<Long>>,
    previewState: MutableState<AlbumPhoto?>,
    selectModeState: MutableState<Boolean>
) {
    items(photos, key = ::photoKey) { photo ->
        val ids = selectedIds(selectedIdsState)
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clickable {
                    // In select mode a tap toggles the photo, otherwise it opens the preview
                    if (isSelectMode(selectModeState)) {
                        setSelectedIds(selectedIdsState, if (photo.id in ids) ids - photo.id else ids + photo.id)
                    } else {
                        setPreviewPhoto(previewState, photo)
                    }
                }
        ) {
            if (isSelectMode(selectModeState)) {
                // onCheckedChange is null, so the tap reaches the enclosing clickable, which does
                // the toggle.
                Checkbox(checked = photo.id in ids, onCheckedChange = null)
            }
        }
    }
}

fun Context.onMoveClick(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    categoryDialogState: MutableState<Boolean>
) {
    // With nothing selected, only a prompt is shown and no dialog opens.
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", 0).show()
    else {
        // Categories are requested before the dialog opens, so it lists the album's current ones.
        model.loadManageCategories(albumId)
        setCategoryDialogShown(categoryDialogState, true)
    }
}

fun Context.onHideClick(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    selectModeState: MutableState<Boolean>
) {
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", 0).show()
    else {
        // The ids are copied to a list before the set is cleared; clearing first would send an
        // empty list.
        model.updateManagePhotosStatus(albumId, selectedIds(selectedIdsState).toList(), "hidden")
        setSelectedIds(selectedIdsState, emptySet())
        setSelectMode(selectModeState, false)
    }
}

fun Context.onRestoreOrShowClick(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    currentStatusState: State<String>,
    selectModeState: MutableState<Boolean>
) {
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", 0).show()
    else {
        // Inside the recycle bin ("deleted") the action restores; in other statuses it shows the
        // photos.
        model.updateManagePhotosStatus(albumId, selectedIds(selectedIdsState).toList(),
            if (currentStatus(currentStatusState) == "deleted") "restore" else "show")
        setSelectedIds(selectedIdsState, emptySet())
        setSelectMode(selectModeState, false)
    }
}

fun Context.onDeleteClick(
    selectedIdsState: MutableState<Set<Long>>,
    deleteDialogState: MutableState<Boolean>
) {
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", 0).show()
    else setDeleteDialogShown(deleteDialogState, true)
}

fun onSelectModeToggle(selectModeState: MutableState<Boolean>, selectedIdsState: MutableState<Set<Long>>) {
    // Entering select mode keeps the current set; it is emptied only on leaving select mode.
    setSelectMode(selectModeState, !isSelectMode(selectModeState))
    if (!isSelectMode(selectModeState)) setSelectedIds(selectedIdsState, emptySet())
}

fun onDeleteDialogDismiss(deleteDialogState: MutableState<Boolean>) {
    setDeleteDialogShown(deleteDialogState, false)
}

@Composable
fun DeleteConfirmText(selectedIdsState: MutableState<Set<Long>>) {
    Text("将选中的 ${selectedIds(selectedIdsState).size} 张照片移入回收站吗？\n7 天后自动从云端彻底清除，期间可恢复。")
}

@Composable
fun DeleteConfirmButton(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    selectModeState: MutableState<Boolean>,
    deleteDialogState: MutableState<Boolean>
) {
    // The ids are read for the delete call before the selection is cleared, and the dialog closes
    // last.
    TextButton(onClick = {
        model.deleteManagePhotos(albumId, selectedIds(selectedIdsState).toList())
        setSelectedIds(selectedIdsState, emptySet())
        setSelectMode(selectModeState, false)
        setDeleteDialogShown(deleteDialogState, false)
    }) { Text("确定删除") }
}

@Composable
fun DeleteCancelButton(deleteDialogState: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteDialogShown(deleteDialogState, false) }) { Text("取消") }
}

fun clearPreviewPhoto(previewState: MutableState<AlbumPhoto?>) {
    setPreviewPhoto(previewState, null)
}

fun dismissCategoryDialog(categoryDialogState: MutableState<Boolean>) {
    setCategoryDialogShown(categoryDialogState, false)
}

fun onCategoriesMoved(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    selectModeState: MutableState<Boolean>,
    categoryDialogState: MutableState<Boolean>,
    currentStatusState: State<String>,
    currentCategoryState: State<Int?>
) {
    // After a move the same status and category are reloaded, since moved photos may no longer
    // match the current category filter.
    setSelectedIds(selectedIdsState, emptySet())
    setSelectMode(selectModeState, false)
    setCategoryDialogShown(categoryDialogState, false)
    model.loadManagePhotos(
        albumId,
        currentStatus(currentStatusState),
        currentCategoryId(currentCategoryState)
    )
    // Categories are reloaded too, so the category list reflects the move.
    model.loadManageCategories(albumId)
}
