/*
 * Builds the photo area of the album workspace: a row of filter and view chips, an optional
 * time-bucket index column, and a lazy grid showing either three thumbnails or one list row per
 * item. The filter, sort order, selection and time bucket are owned by the caller and change only
 * through the callbacks. This section keeps just the cell bounds map, the grid's window origin and
 * the two info-dialog items. In multi-select mode a pointer handler reads the bounds map and the
 * origin to select photos by dragging. A view-model action target opens the lightbox for the
 * matching visible item and is then cleared.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.CoilImage
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/** 照片在格子/列表上的状态文字。 */
private fun photoStatusLabel(item: PhotoLiveItem, queueAhead: Int?): String = when (item.status) {
    PhotoLiveUploadStatus.PENDING -> "待上传"
    // queueAhead counts the items ahead of this one, so it is shown one-based: 0 ahead reads 排队 1.
    // With no position it falls back to 排队中.
    PhotoLiveUploadStatus.QUEUED -> if (queueAhead != null) "排队 ${queueAhead + 1}" else "排队中"
    // Uses the text from uploadPhaseLabel when it returns one, otherwise a generic label, and
    // appends the progress either way; e.g. progress 42 ends in "42%".
    PhotoLiveUploadStatus.UPLOADING -> uploadPhaseLabel(item.phase)?.let { "$it ${item.progress}%" } ?: "上传中 ${item.progress}%"
    // A successful upload that is still awaiting retouch gets its own label, and the same flag
    // makes the badge tappable.
    PhotoLiveUploadStatus.SUCCESS -> if (item.awaitingRetouch) "待修图" else "已上传"
    // Pairs with the skip-info dialog, which tells the user the photo matched one already in the
    // album.
    PhotoLiveUploadStatus.SKIPPED -> "相册已有"
    PhotoLiveUploadStatus.FAILED -> "失败"
}

/**
 * Colour depends only on the status, so awaitingRetouch does not change it, and PENDING and QUEUED
 * share the grey fallback.
 */
private fun photoStatusColor(status: PhotoLiveUploadStatus): Color = when (status) {
    PhotoLiveUploadStatus.SUCCESS -> Color(0xFF22A35A)
    PhotoLiveUploadStatus.FAILED -> Color(0xFFE53935)
    PhotoLiveUploadStatus.SKIPPED -> Color(0xFFF59E0B)
    PhotoLiveUploadStatus.UPLOADING -> primary
    else -> Color(0xFF6B7280)
}

@Composable
private fun PhotoActionsMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onSelectAsBest: (() -> Unit)?,
    onRetouch: () -> Unit,
    onShare: () -> Unit,
    onPrint: () -> Unit,
    onDelete: () -> Unit,
    item: PhotoLiveItem,
    onStartUpload: () -> Unit,
    onRetry: () -> Unit,
    onCancelUpload: () -> Unit,
    onToggleProtected: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // 单张照片的上传操作：排队或上传中可取消，失败可重试，未开始可上传
        when (item.status) {
            // At most one upload action is offered per status: cancel for QUEUED or UPLOADING,
            // retry for FAILED, upload for PENDING. SUCCESS and SKIPPED get none.
            PhotoLiveUploadStatus.QUEUED, PhotoLiveUploadStatus.UPLOADING ->
                DropdownMenuItem(text = { Text("取消上传") }, onClick = { onDismiss(); onCancelUpload() })
            PhotoLiveUploadStatus.FAILED -> DropdownMenuItem(text = { Text("重试") }, onClick = { onDismiss(); onRetry() })
            PhotoLiveUploadStatus.PENDING -> DropdownMenuItem(text = { Text("上传") }, onClick = { onDismiss(); onStartUpload() })
            else -> {}
        }
        // Every item closes the menu before running its action, so an action that opens a dialog
        // or changes the list does not leave the menu expanded.
        DropdownMenuItem(text = { Text(if (item.isProtected) "取消保护" else "保护") }, onClick = { onDismiss(); onToggleProtected() })
        // Shown only when a cover callback is given. The list row passes null, so only grid
        // thumbnails offer 设为封面.
        onSelectAsBest?.let { DropdownMenuItem(text = { Text("设为封面") }, onClick = { onDismiss(); it() }) }
        DropdownMenuItem(text = { Text("修图") }, onClick = { onDismiss(); onRetouch() })
        DropdownMenuItem(text = { Text("分享") }, onClick = { onDismiss(); onShare() })
        DropdownMenuItem(text = { Text("打印") }, onClick = { onDismiss(); onPrint() })
        DropdownMenuItem(text = { Text("删除", color = Color(0xFFE53935)) }, onClick = { onDismiss(); onDelete() })
    }
}

/** 网格中的一张照片：缩略图、状态角标、多选勾选；长按进入多选，点按打开大图。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoThumbnail(
    item: PhotoLiveItem,
    isUploading: Boolean,
    multiSelectMode: Boolean,
    isSelected: Boolean,
    queueAhead: Int?,
    onToggleSelect: () -> Unit,
    onTap: () -> Unit,
    onSelectAsBest: () -> Unit,
    onRetouch: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onPrint: () -> Unit,
    onLongPressSelect: () -> Unit,
    onSkipInfoTap: () -> Unit,
    onRetouchInfoTap: () -> Unit,
    onBoundsChanged: ((Float, Float, Float, Float) -> Unit)?,
    isGridScrolling: Boolean,
    onStartUpload: () -> Unit,
    onRetry: () -> Unit,
    onCancelUpload: () -> Unit,
    onToggleProtected: () -> Unit,
) {
    // Menu state belongs to each cell; the grid keys items by photo id, so this flag stays with
    // the same photo when the list reorders.
    var menuOpen by remember { mutableStateOf(false) }
    // In multi-select mode both tap and long-press toggle the selection. Otherwise a tap opens the
    // photo and a long-press calls onLongPressSelect.
    Box(
        Modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFE5E7EB))
            .let { m ->
                if (onBoundsChanged == null) m else m.onGloballyPositioned {
                    // Reported on every layout pass, including during scrolling, as left, top,
                    // right and bottom in window coordinates. A null callback skips attaching the
                    // listener at all.
                    val r = it.boundsInWindow()
                    onBoundsChanged(r.left, r.top, r.right, r.bottom)
                }
            }
            .combinedClickable(
                onClick = { if (multiSelectMode) onToggleSelect() else onTap() },
                onLongClick = { if (multiSelectMode) onToggleSelect() else onLongPressSelect() },
            ),
    ) {
        // A non-null placeholderUri takes precedence over uri.
        CoilImage(uri = item.placeholderUri ?: item.uri, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Text(
            photoStatusLabel(item, queueAhead),
            color = Color.White,
            fontSize = 9.sp,
            modifier = Modifier.align(Alignment.BottomStart).padding(3.dp)
                .background(photoStatusColor(item.status).copy(alpha = 0.85f), RoundedCornerShape(3.dp))
                .clickable(enabled = item.status == PhotoLiveUploadStatus.SKIPPED || item.awaitingRetouch) {
                    // The badge is clickable only for SKIPPED or awaitingRetouch. If both hold,
                    // SKIPPED wins and the skip dialog opens.
                    if (item.status == PhotoLiveUploadStatus.SKIPPED) onSkipInfoTap() else onRetouchInfoTap()
                }
                .padding(horizontal = 3.dp, vertical = 1.dp),
        )
        // In selection mode a check circle replaces the menu button, and outside it the menu
        // button is hidden while the grid is scrolling.
        if (multiSelectMode) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp)
                    .background(if (isSelected) primary else Color(0x66000000), CircleShape),
                contentAlignment = Alignment.Center,
            ) { if (isSelected) Text("✓", color = Color.White, fontSize = 11.sp) }
        } else if (!isGridScrolling) {
            // This branch leaves composition while the grid scrolls but menuOpen is not reset, so
            // a menu that was open shows again once scrolling stops.
            Box(Modifier.align(Alignment.TopEnd)) {
                Text("⋯", color = Color.White, fontSize = 14.sp, modifier = Modifier.clickable { menuOpen = true }.padding(horizontal = 5.dp))
                // Arguments are positional and must follow PhotoActionsMenu's parameter order. The
                // thumbnail passes its cover callback, unlike the list row.
                PhotoActionsMenu(menuOpen, { menuOpen = false }, onSelectAsBest, onRetouch, onShare, onPrint, onDelete, item, onStartUpload, onRetry, onCancelUpload, onToggleProtected)
            }
        }
    }
}

/** 单列模式的一行：缩略图 + 文件名 + 状态。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoListRow(
    item: PhotoLiveItem,
    isUploading: Boolean,
    multiSelectMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onTap: () -> Unit,
    onRetouch: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onPrint: () -> Unit,
    onSkipInfoTap: () -> Unit,
    onRetouchInfoTap: () -> Unit,
    queueAhead: Int?,
    context: Context,
    onStartUpload: () -> Unit,
    onRetry: () -> Unit,
    onCancelUpload: () -> Unit,
    onToggleProtected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // Unlike the thumbnail, a long-press here always toggles the selection directly, even outside
    // multi-select mode. Selected rows get a faint primary tint.
    Row(
        modifier.fillMaxWidth()
            .background(if (isSelected) primary.copy(alpha = 0.08f) else Color.White)
            .combinedClickable(onClick = { if (multiSelectMode) onToggleSelect() else onTap() }, onLongClick = onToggleSelect)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CoilImage(uri = item.placeholderUri ?: item.uri, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop, shape = RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f)) {
            Text(item.filename, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Appends the failure reason after a dot when there is one; e.g. reason r gives "失败 ·
            // r". maxLines 1 keeps a long reason to a single line.
            Text(
                photoStatusLabel(item, queueAhead) + (item.failReason?.let { " · $it" } ?: ""),
                color = photoStatusColor(item.status),
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.clickable(enabled = item.status == PhotoLiveUploadStatus.SKIPPED || item.awaitingRetouch) {
                    if (item.status == PhotoLiveUploadStatus.SKIPPED) onSkipInfoTap() else onRetouchInfoTap()
                },
            )
        }
        // Selection mode shows a check or an empty circle instead of the menu. Unlike the
        // thumbnail, this menu is not hidden during scrolling.
        if (multiSelectMode) {
            Text(if (isSelected) "✓" else "○", color = if (isSelected) primary else textSecondary, fontSize = 16.sp)
        } else {
            Box {
                Text("⋯", color = textSecondary, fontSize = 18.sp, modifier = Modifier.clickable { menuOpen = true }.padding(horizontal = 6.dp))
                // null for the cover action, so the list row menu has no 设为封面 entry.
                PhotoActionsMenu(menuOpen, { menuOpen = false }, null, onRetouch, onShare, onPrint, onDelete, item, onStartUpload, onRetry, onCancelUpload, onToggleProtected)
            }
        }
    }
}

/**
 * 相册工作台的照片区：状态筛选、排序/列表切换、时间分组索引与照片网格（多选时可拖动连选）。
 * 照片列表为空时给出"从手机导入照片"。
 */
@Composable
internal fun AlbumPhotoGridSection(
    items: List<PhotoLiveItem>,
    filteredItems: List<PhotoLiveItem>,
    visibleItems: List<PhotoLiveItem>,
    bucketItems: List<PhotoLiveItem>,
    isUploading: Boolean,
    multiSelectMode: Boolean,
    selectedIds: Set<String>,
    filter: PhotoLiveFilter,
    timeBucket: Long?,
    showTimeBuckets: Boolean,
    newestFirst: Boolean,
    showTimeline: Boolean,
    onNewestFirstChange: (Boolean) -> Unit,
    onShowTimelineChange: (Boolean) -> Unit,
    queuePositions: Map<String, Int>,
    categories: List<AlbumCategory>,
    selectedCategoryId: Int?,
    isCategoryEnabled: Boolean,
    viewModel: PhotoLiveViewModel,
    gridState: LazyGridState,
    onPick: () -> Unit,
    onOpenLiveSettings: () -> Unit,
    onFilterChange: (PhotoLiveFilter) -> Unit,
    onTimeBucketChange: (Long?) -> Unit,
    onShowTimeBucketsChange: (Boolean) -> Unit,
    onSelectedIdsChange: (Set<String>) -> Unit,
    onLongPressSelect: (String) -> Unit,
    onOpenLightbox: (PhotoLiveItem, Int, Int) -> Unit,
) {
    val context = LocalContext.current
    // A non-null value opens the skip-info or retouch-info dialog at the end of this function, and
    // setting it back to null closes that dialog.
    val skipInfoItem = remember { mutableStateOf<PhotoLiveItem?>(null) }
    val retouchInfoItem = remember { mutableStateOf<PhotoLiveItem?>(null) }
    // A plain HashMap rather than state: cell bounds keyed by photo id are written during layout
    // and read by the drag handler, and writing to it never triggers recomposition.
    val cellRects = remember { HashMap<String, Rect>() }
    // The grid's top-left corner in window coordinates as [x, y], refreshed on each grid layout
    // and read by the drag handler.
    val gridOrigin = remember { FloatArray(2) }
    val gridScope = rememberCoroutineScope()
    // The pointerInput block restarts only when multiSelectMode changes, so it reads the current
    // selection and callback through these holders instead of values captured when it started.
    val selectedState = rememberUpdatedState(selectedIds)
    val onSelectState = rememberUpdatedState(onSelectedIdsChange)

    Column(Modifier.fillMaxSize()) {
        LazyRow(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per filter entry, labelled with that filter's label and the count of all
            // items, not just the filtered list, that match it.
            items(PhotoLiveFilter.entries.size) { i ->
                val f = PhotoLiveFilter.entries[i]
                RetouchOptionChip("${f.label} ${items.count { matchesPhotoFilter(it, f) }}", f == filter, { onFilterChange(f) })
            }
            // The sort chip is never shown as selected. The layout chip names the current mode: it
            // reads 列表 and is selected while the single-column timeline is on.
            item { RetouchOptionChip(if (newestFirst) "最新在前" else "最早在前", false, { onNewestFirstChange(!newestFirst) }) }
            item { RetouchOptionChip(if (showTimeline) "列表" else "网格", showTimeline, { onShowTimelineChange(!showTimeline) }) }
            item { RetouchOptionChip("时间", showTimeBuckets, { onShowTimeBucketsChange(!showTimeBuckets) }) }
        }
        // Only a fully empty item list shows the import prompt; an empty filtered list still goes
        // on to the grid below.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有照片，连接相机或从手机导入", color = textSecondary, fontSize = 13.sp)
                    OutlinedButton(onClick = onPick, content = ComposableSingletonsAlbumPhotoGridSection.lambda_importFromPhoneButton)
                    TextButton(onClick = onOpenLiveSettings) { Text("直播设置", color = primary) }
                }
            }
            // Returns from the Column lambda only, so the info dialogs after the Column are still
            // composed.
            return@Column
        }
        Row(Modifier.fillMaxSize()) {
            if (showTimeBuckets) {
                // 时间索引：按拍摄时间 30 分钟一格计数，新的在上
                val bucketMap = remember(bucketItems, items) {
                    items.mapNotNull { it.dateTaken.takeIf { t -> t > 0L } ?: parseFilenameTakenTime(it.filename) }
                        .groupingBy { it / BUCKET_MS }.eachCount()
                }
                // Sorted descending so the newest bucket comes first. The 全部 row above them is the
                // one selected while timeBucket is null.
                val keys = remember(bucketMap) { bucketMap.keys.sortedDescending() }
                val content = TimeBucketItemContent(keys, keys, bucketMap, timeBucket, onTimeBucketChange)
                LazyColumn(Modifier.width(76.dp).fillMaxSize()) {
                    item { TimeBucketItem("全部", items.size, timeBucket == null) { onTimeBucketChange(null) } }
                    // Bucket keys double as item keys and are unique because they come from a map.
                    items(keys.size, key = { keys[it] }) { i -> content(this, i) }
                }
            }
            val singleColumn = showTimeline
            val actionTarget by viewModel.photoActionTarget.collectAsState()
            // Runs whenever the view model publishes a new target. It opens the lightbox only if
            // that photo is in visibleItems, then clears the target in both cases, so one request
            // is handled once.
            LaunchedEffect(actionTarget) {
                val target = actionTarget ?: return@LaunchedEffect
                val index = visibleItems.indexOfFirst { it.id == target.id }
                // Index and count both come from visibleItems, so the lightbox position matches
                // the list currently shown.
                if (index >= 0) onOpenLightbox(target, index, visibleItems.size)
                viewModel.clearPhotoActionTarget()
            }
            // Built on every recomposition rather than remembered, so the cells always see the
            // current selection and isScrollInProgress value.
            val cell = AlbumPhotoGridItemContent(
                visibleItems, multiSelectMode, cellRects, singleColumn, isUploading, selectedIds, onSelectedIdsChange,
                visibleItems, { list, item, index -> onOpenLightbox(item, index, list.size) }, viewModel, queuePositions,
                context, { onLongPressSelect(it.id) }, gridState.isScrollInProgress, skipInfoItem, retouchInfoItem,
            )
            // Three columns in grid mode, one in list mode.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (singleColumn) 1 else 3),
                state = gridState,
                modifier = Modifier.weight(1f).fillMaxSize()
                    .onGloballyPositioned { val p = it.positionInWindow(); gridOrigin[0] = p.x; gridOrigin[1] = p.y }
                    .pointerInput(multiSelectMode) {
                        if (multiSelectMode) awaitEachGesture {
                            photoGridDragSelect(gridScope, gridState, cellRects, gridOrigin, selectedState, onSelectState)
                        }
                    },
            ) {
                // Keyed by photo id, so each cell's remembered state, such as its menu flag,
                // follows its photo when items are inserted or reordered.
                items(visibleItems.size, key = { visibleItems[it].id }) { i -> with(cell) { invoke(i) } }
            }
        }
    }

    // Opened by tapping a SKIPPED badge. The buttons force the upload, remove the item from the
    // list or just close, and each one clears the holder before acting.
    skipInfoItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { skipInfoItem.value = null },
            title = ComposableSingletonsAlbumPhotoGridSection.lambda_alreadyInAlbumText,
            text = { Text("${item.filename} 与相册中的照片相同，已跳过上传。") },
            confirmButton = {
                TextButton(onClick = { skipInfoItem.value = null; viewModel.forceUpload(item) }, content = ComposableSingletonsAlbumPhotoGridSection.lambda_stillUploadText)
            },
            dismissButton = {
                Row {
                    // Uses the view model's currently selected album id, or 0 when none is
                    // selected, and removes only this one item.
                    TextButton(onClick = { skipInfoItem.value = null; viewModel.removeItems(viewModel.selectedAlbumId.value ?: 0, setOf(item.id)) }, content = ComposableSingletonsAlbumPhotoGridSection.lambda_removeFromListText)
                    TextButton(onClick = { skipInfoItem.value = null }, content = ComposableSingletonsAlbumPhotoGridSection.lambda_gotItText)
                }
            },
        )
    }
    // Informational only: the single button just closes the dialog.
    retouchInfoItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { retouchInfoItem.value = null },
            title = { Text("等待修图") },
            text = { Text("${item.filename} 已上传，云端修图完成后会自动替换为修图版。") },
            confirmButton = { TextButton(onClick = { retouchInfoItem.value = null }, content = ComposableSingletonsAlbumPhotoGridSection.lambda_gotItDialogText) },
        )
    }
}
