/*
 * Builds the album photo management dialog and the callbacks it uses to filter, select, preview,
 * hide, show, restore, move and delete photos. The dialog collects the view model's manage-photo
 * flows as lifecycle-aware State objects and keeps its own UI state in remembered MutableState
 * holders. It passes both into AlbumPhotosDialogContent, which reads them and writes back to the
 * same holders. Each filter callback first clears select mode and the selection, then reloads
 * photos only if the chosen value differs from the current one. The private accessors at the end
 * are the only place that reads or writes those holders.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.loadManageCategories
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import java.text.SimpleDateFormat
import java.util.Locale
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.ui.components.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accepts "yyyy-MM-dd HH:mm:ss" or ISO-like "yyyy-MM-ddTHH:mm:ss..." and ignores anything after the seconds.
private fun parseServerTakenAt(value: String?): Long? {
    // Null and blank input both become an empty string and return null, so callers can chain
    // several sources with the elvis operator.
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Every 'T' becomes a space and only the first 19 characters are kept, so
    // "yyyy-MM-ddTHH:mm:ss.SSSZ" is cut to "yyyy-MM-dd HH:mm:ss" and the zone suffix is dropped.
    val normalized = raw
        .replace('T', ' ')
        .take(19)
    // Locale.US keeps digit parsing independent of the device locale, while the time zone is
    // SimpleDateFormat's default. Any parse exception turns into null rather than propagating.
    return try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(normalized)?.time
    } catch (e: Exception) {
        null
    }
}

/**
 * The first non-null result wins, in this order: server takenAt, then parseFilenameTakenTime on
 * the original name, then on the stored filename, and finally createdAt; the result is null only
 * when all four fail.
 */
internal fun managePhotoTakenTime(photo: AlbumPhoto): Long? =
    parseServerTakenAt(photo.takenAt)
        ?: parseFilenameTakenTime(photo.originalName)
        ?: parseFilenameTakenTime(photo.filename)
        ?: parseServerTakenAt(photo.createdAt)

@Composable
fun AlbumPhotosDialog(
    albumId: Int,
    viewModel: PhotoLiveViewModel,
    onDismiss: () -> Unit
) {
    val photosState = viewModel.managePhotos.collectAsStateWithLifecycle()
    val photosLoading = viewModel.managePhotosLoading.collectAsStateWithLifecycle()
    val photoStatus = viewModel.managePhotoStatus.collectAsStateWithLifecycle()
    val photoCounts = viewModel.managePhotoCounts.collectAsStateWithLifecycle()
    val isCategoryEnabled = viewModel.isCategoryEnabled.collectAsStateWithLifecycle()
    val categories = viewModel.manageCategories.collectAsStateWithLifecycle()
    val uncategorizedCount = viewModel.manageUncategorizedCount.collectAsStateWithLifecycle()
    val categoryFilter = viewModel.manageCategoryFilter.collectAsStateWithLifecycle()
    val aiPickEnabled = viewModel.manageAiPickEnabled.collectAsStateWithLifecycle()
    val aiPickCounts = viewModel.manageAiPickCounts.collectAsStateWithLifecycle()
    val aiFilter = viewModel.manageAiFilter.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These holders live only as long as this composition, because they use remember and not
    // rememberSaveable.
    val showCategoryDialog = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<Long>()) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showMoveDialog = remember { mutableStateOf(false) }
    val previewPhoto = remember { mutableStateOf<AlbumPhoto?>(null) }
    val showAiPickDialog = remember { mutableStateOf(false) }
    val selectedHour = remember { mutableStateOf<Long?>(null) }

    // Keyed on albumId, so the first load runs once per album with whatever status the view model
    // currently holds, and categories load alongside it.
    LaunchedEffect(albumId) {
        viewModel.loadManagePhotos(albumId, photoStatus.value)
        viewModel.loadManageCategories(albumId)
    }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle cancels the stream when the lifecycle drops below STARTED and restarts it
    // on return. Because the effect is keyed on both values, switching album or lifecycle restarts
    // it too.
    LaunchedEffect(albumId, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.streamManagePhotos(
                albumId = albumId,
                onLoaded = {}
            )
        }
    }

    // Drop selections and the preview for photos that are no longer in the list.
    val albumPhotos = photosState.value
    // The effect reruns whenever a new list instance arrives. For example, a selection of {1, 2,
    // 5} against visible ids {1, 2, 3} becomes {1, 2}. The preview is re-resolved by id, so it
    // either picks up the fresh photo object or becomes null.
    LaunchedEffect(albumPhotos) {
        val visibleIds = albumPhotos.map { it.id }.toSet()
        selectedIds.value = selectedIds.value intersect visibleIds
        previewPhoto.value = previewPhoto.value?.let { current ->
            photosState.value.firstOrNull { it.id == current.id }
        }
    }

    // usePlatformDefaultWidth = false lets the content size itself rather than using the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // State holders are passed instead of their values, so the content reads the latest values
        // and writes back to the same holders this function remembers.
        AlbumPhotosDialogContent(
            albumId,
            viewModel,
            photoStatus,
            categoryFilter,
            aiFilter,
            onDismiss,
            showCategoryDialog,
            photosState,
            selectedIds,
            selectedHour,
            photoCounts,
            isCategoryEnabled,
            categories,
            uncategorizedCount,
            aiPickEnabled,
            aiPickCounts,
            photosLoading,
            showAiPickDialog,
            previewPhoto,
            context,
            showMoveDialog,
            showDeleteConfirm
        )
        DialogMessageHost()
    }
}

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
    // Selection and select mode are reset even when the same status is tapped again; only the
    // reload is skipped.
    setSelectMode(selectModeState, false)
    setSelectedIds(selectedIdsState, emptySet())
    setSelectedAlbumId(selectedAlbumIdState, null)
    // The comparison uses the currently held status, so re-tapping the active chip sends no
    // request.
    if (currentStatus(currentStatusState) != status) {
        model.loadManagePhotos(albumId, status)
    }
}

// Status chips
private fun onShowStatusSelected(onStatus: (String) -> Unit) {
    // These are the wire values sent as the status argument: "shown", "not_shown" and "deleted".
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
    // Example: with the current filter null, tapping "no category" passes 0, which differs, so
    // photos reload with the current status and category 0.
    if (currentCategoryId(currentCategoryState) != category) {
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
    // The reload carries the current status and category along with the new sort, so changing
    // quality keeps the other filters.
    if (currentSort(currentSortState) != sort) {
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
    // The empty string means no quality filter. Tapping it while the sort is already "" only
    // clears the selection.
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
 * The index is ignored and the photo id is the key, so rows keep their identity when the list
 * reorders. Lazy lists reject duplicate keys, so ids in the list must be unique.
 */
private fun indexedKeyOf(index: Int, id: Long): Any = id

private fun LazyListScope.buildIndexedItems(
    list: List<Long>,
    indexMap: LinkedHashMap<Long, Int>,
    selectedIdsState: MutableState<Set<Long>>
) {
    // Reading the selection inside each item makes a row recompose when the selection set changes.
    itemsIndexed(list, key = ::indexedKeyOf) { index, id ->
        val ids = selectedIds(selectedIdsState)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { setSelectedIds(selectedIdsState, if (id in ids) ids - id else ids + id) }
        ) {
            Checkbox(checked = id in ids, onCheckedChange = null)
            // Shows the position from indexMap; an id missing from the map falls back to the
            // 1-based index, so index 3 shows "4".
            Text("${indexMap[id] ?: (index + 1)}")
        }
    }
}

fun toggleExpanded(expandedState: MutableState<Boolean>) {
    setExpanded(expandedState, !isExpanded(expandedState))
}

/**
 * Grid keys are photo ids, so the photos list must not contain the same id twice.
 */
private fun photoKey(photo: AlbumPhoto): Any = photo.id

private fun LazyGridScope.buildPhotoGrid(
    photos: List<AlbumPhoto>,
    selectedIdsState: MutableState<Set<Long>>,
    previewState: MutableState<AlbumPhoto?>,
    selectModeState: MutableState<Boolean>
) {
    items(photos, key = ::photoKey) { photo ->
        val ids = selectedIds(selectedIdsState)
        // aspectRatio(1f) keeps every grid cell square.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clickable {
                    // In select mode a tap toggles the photo, otherwise it opens the preview
                    if (isSelectMode(selectModeState)) {
                        // The toggle builds a new set from the ids read at composition and
                        // replaces the state, rather than mutating the set in place.
                        setSelectedIds(selectedIdsState, if (photo.id in ids) ids - photo.id else ids + photo.id)
                    } else {
                        setPreviewPhoto(previewState, photo)
                    }
                }
        ) {
            if (isSelectMode(selectModeState)) {
                // onCheckedChange is null, so the checkbox only displays the state and the Box's
                // clickable does the toggling.
                Checkbox(checked = photo.id in ids, onCheckedChange = null)
            }
        }
    }
}

/**
 * This is a Context extension so it can pass itself to Toast.makeText. With nothing selected it
 * only shows the message; otherwise it refreshes categories before opening the picker.
 */
fun Context.onMoveClick(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    categoryDialogState: MutableState<Boolean>
) {
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show()
    else {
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
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show()
    else {
        // The update request is issued and the selection is cleared right away, without waiting
        // for the request's result.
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
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show()
    else {
        // In the recycle view (status "deleted") the request is "restore"; in any other view it is
        // "show".
        model.updateManagePhotosStatus(albumId, selectedIds(selectedIdsState).toList(),
            if (currentStatus(currentStatusState) == "deleted") "restore" else "show")
        setSelectedIds(selectedIdsState, emptySet())
        setSelectMode(selectModeState, false)
    }
}

/**
 * Only opens the confirmation; the actual deletion happens in DeleteConfirmButton.
 */
fun Context.onDeleteClick(
    selectedIdsState: MutableState<Set<Long>>,
    deleteDialogState: MutableState<Boolean>
) {
    if (selectedIds(selectedIdsState).isEmpty()) Toast.makeText(this, "请先选择照片", Toast.LENGTH_SHORT).show()
    else setDeleteDialogShown(deleteDialogState, true)
}

fun onSelectModeToggle(selectModeState: MutableState<Boolean>, selectedIdsState: MutableState<Set<Long>>) {
    // The follow-up check reads the value just written, so the selection is cleared only when
    // leaving select mode; entering it keeps the current set.
    setSelectMode(selectModeState, !isSelectMode(selectModeState))
    if (!isSelectMode(selectModeState)) setSelectedIds(selectedIdsState, emptySet())
}

fun onDeleteDialogDismiss(deleteDialogState: MutableState<Boolean>) {
    setDeleteDialogShown(deleteDialogState, false)
}

@Composable
fun DeleteConfirmText(selectedIdsState: MutableState<Set<Long>>) {
    // The count is read during composition, so the text updates if the selection changes while the
    // dialog is open.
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
    // The ids are copied with toList before the set is cleared; reversing these two steps would
    // send an empty list.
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

/**
 * After a move, the selection, select mode and picker are all reset. Then photos reload with the
 * current status and category, and categories reload so their counts refresh.
 */
fun onCategoriesMoved(
    model: PhotoLiveViewModel,
    albumId: Int,
    selectedIdsState: MutableState<Set<Long>>,
    selectModeState: MutableState<Boolean>,
    categoryDialogState: MutableState<Boolean>,
    currentStatusState: State<String>,
    currentCategoryState: State<Int?>
) {
    setSelectedIds(selectedIdsState, emptySet())
    setSelectMode(selectModeState, false)
    setCategoryDialogShown(categoryDialogState, false)
    model.loadManagePhotos(
        albumId,
        currentStatus(currentStatusState),
        currentCategoryId(currentCategoryState)
    )
    model.loadManageCategories(albumId)
}

/**
 * The clip comes before background and clickable, so both the fill and the click ripple stay
 * inside the rounded 50 dp square.
 */
@Composable
fun FabAction(icon: ImageVector?, label: String, destructive: Boolean = false, onClick: () -> Unit) {
    // Destructive actions get a translucent red background, the others a translucent black one.
    val bg = if (destructive) Color(0xFFDC2626).copy(alpha = 0.88f) else Color.Black.copy(alpha = 0.72f)
    // Square, slightly rounded, with the icon above the label.
    Column(
        Modifier.size(50.dp).clip(RoundedCornerShape(12.dp)).background(bg).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is optional. When present, the label doubles as its content description.
        if (icon != null) Icon(icon, label, tint = Color.White, modifier = Modifier.size(15.dp))
        Spacer(Modifier.height(3.dp))
        Text(label, color = Color.White, fontSize = 10.5.sp)
    }
}

// ── 上文回调用到的状态读写 ──

private fun isSelectMode(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each accessor reads or writes one holder. Writing a new value recomposes every composable that
 * read it.
 */
private fun setSelectMode(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun selectedIds(state: MutableState<Set<Long>>): Set<Long> = state.value
private fun setSelectedIds(state: MutableState<Set<Long>>, v: Set<Long>) { state.value = v }
private fun setSelectedAlbumId(state: MutableState<Long?>, v: Long?) { state.value = v }
private fun currentStatus(state: State<String>): String = state.value
private fun currentCategoryId(state: State<Int?>): Int? = state.value
private fun currentSort(state: State<String>): String = state.value
private fun setDeleteDialogShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setCategoryDialogShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }
/**
 * Setting null closes the preview, which is what clearPreviewPhoto relies on.
 */
private fun setPreviewPhoto(state: MutableState<AlbumPhoto?>, v: AlbumPhoto?) { state.value = v }
