/*
 * Builds the full-screen photo management view for one album: a top bar, status tabs, optional
 * category and AI quality chips, a collapsible time sidebar, a three-column photo grid and
 * floating batch-action buttons. All state is hoisted: the caller passes the filters, the photo
 * list, counts and loading flags as read-only State, and the selection, time slot, sidebar,
 * preview and dialog flags as MutableState that this code writes. Filter changes go to the
 * PhotoLiveViewModel, and the list it returns is grouped here into 30-minute slots and sorted
 * newest first before display. Taps either toggle selection or open a preview, and the batch
 * buttons call the model with callbacks that leave selection mode. The delete confirmation,
 * preview and reclassify dialogs are drawn after the main Box, each only while its state flag or
 * preview photo is set.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AiPickCounts
import com.torvotra.instantprint.data.remote.PhotoCounts
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.AlertDialog
import com.torvotra.instantprint.ui.components.CoilImage
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * Read-only State parameters are owned by the caller or model and only read here. Every
 * MutableState parameter is written from this code, so the caller must keep the same instances
 * across recompositions for selection and dialog flags to survive.
 */
@Composable
internal fun AlbumPhotosDialogContent(
    albumId: Int,
    model: PhotoLiveViewModel,
    filterState: State<String>,
    selectedCategoryId: State<Int?>,
    qualityFilter: State<String>,
    onBack: () -> Unit,
    selectionMode: MutableState<Boolean>,
    photos: State<List<AlbumPhoto>>,
    selectedIds: MutableState<Set<Long>>,
    selectedHour: MutableState<Long?>,
    photoCounts: State<PhotoCounts>,
    showCategories: State<Boolean>,
    categories: State<List<AlbumCategory>>,
    uncategorizedCount: State<Int>,
    showQualityFilters: State<Boolean>,
    qualityCounts: State<AiPickCounts>,
    loading: State<Boolean>,
    sidebarCollapsed: MutableState<Boolean>,
    previewPhoto: MutableState<AlbumPhoto?>,
    context: Context,
    showReclassify: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // The root Box stacks two layers: the main column fills the screen, and the action row is
    // aligned to the bottom-right afterwards so it floats over the grid instead of taking layout
    // space.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Main column
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Top bar: back + title + optional photo count (hidden in selection mode)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only invokes onBack; selection, time slot and dialog flags are left as they
                // are for the caller to handle.
                IconButton(
                    onClick = onBack,
                    content = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            modifier = Modifier.size(22.dp),
                            tint = textPrimary,
                        )
                    },
                )
                // The weight lets the title take all leftover width, which pushes the optional
                // count text to the right edge.
                Text(
                    text = "管理照片",
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Photo count on right — hide in selection mode
                if (!selectionMode.value) {
                    // The count is the size of the whole list from the model under the current
                    // filters, not the subset left after a time slot is picked in the sidebar.
                    Text(
                        text = "${photos.value.size} 张",
                        modifier = Modifier.padding(end = 8.dp),
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }

            // Changing the status filter leaves selection mode and clears the time filter
            val onStatusChange: (String) -> Unit = { status ->
                selectionMode.value = false
                selectedIds.value = emptySet()
                selectedHour.value = null
                model.changeAlbumFilter(albumId, status)
            }

            // Status tabs: 已显示 / 未显示 / 回收站
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tab is highlighted by comparing filterState with its literal status string;
                // the same strings ("shown", "not_shown", "deleted") are sent back through
                // onStatusChange, and they are also used further down to choose which batch
                // buttons appear.
                ManageStatusTab(
                    label = "已显示",
                    count = photoCounts.value.shownCount,
                    selected = filterState.value == "shown",
                    onClick = { onStatusChange("shown") },
                    modifier = Modifier.weight(1f),
                )
                // Uses notShownCount from the same PhotoCounts snapshot as the other two tabs.
                ManageStatusTab(
                    label = "未显示",
                    count = photoCounts.value.notShownCount,
                    selected = filterState.value == "not_shown",
                    onClick = { onStatusChange("not_shown") },
                    modifier = Modifier.weight(1f),
                )
                // The recycle-bin tab reads the deleted field; when it is selected, filterState is
                // "deleted", which later switches the restore button label to the plain restore
                // text.
                ManageStatusTab(
                    label = "回收站",
                    count = photoCounts.value.deleted,
                    selected = filterState.value == "deleted",
                    onClick = { onStatusChange("deleted") },
                    modifier = Modifier.weight(1f),
                )
            }

            // Like onStatusChange, this clears selection and the time slot before asking the model
            // to change the filter, because selected ids and the chosen slot refer to the list
            // that is about to be replaced. Clearing selectedHour also keeps the grid from showing
            // a slot that may not exist in the new list.
            val onCategoryChange: (Int?) -> Unit = { categoryId ->
                selectionMode.value = false
                selectedIds.value = emptySet()
                selectedHour.value = null
                model.changeCategoryFilter(albumId, categoryId)
            }

            // Category chips row (horizontally scrollable)
            if (showCategories.value) {
                // The chip row scrolls horizontally so any number of categories fits; its scroll
                // state is remembered only while showCategories is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null category id means no category filter, so this chip is selected
                    // whenever selectedCategoryId is null.
                    CategoryChip(
                        label = "全部",
                        selected = selectedCategoryId.value == null,
                        onClick = { onCategoryChange(null) },
                    )
                    // Categories are drawn in the order the model provides, each selected by
                    // comparing its id with selectedCategoryId.
                    for (cat in categories.value) {
                        CategoryChip(
                            label = cat.name,
                            selected = selectedCategoryId.value == cat.id,
                            onClick = { onCategoryChange(cat.id) },
                        )
                    }
                    // The uncategorized chip is shown only when uncategorizedCount is positive. It
                    // uses id 0 as its filter value, so 0 stands apart from both null (all) and
                    // real category ids.
                    if (uncategorizedCount.value > 0) {
                        // Picking this chip sends 0 through onCategoryChange, the same path as the
                        // other chips.
                        CategoryChip(
                            label = "未分类",
                            selected = selectedCategoryId.value == 0,
                            onClick = { onCategoryChange(0) },
                        )
                    }
                }
            }

            // Quality changes follow the same reset rule as status and category changes before
            // calling changeQualityFilter.
            val onQualityChange: (String) -> Unit = { quality ->
                selectionMode.value = false
                selectedIds.value = emptySet()
                selectedHour.value = null
                model.changeQualityFilter(albumId, quality)
            }

            // Quality filter chips (horizontally scrollable)
            if (showQualityFilters.value) {
                // The quality row scrolls horizontally like the category row and is drawn only
                // while showQualityFilters is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A plain label ahead of the chips; it is not clickable.
                    Text("AI 挑图", color = textSecondary, fontSize = 12.sp, maxLines = 1)
                    // An empty quality string means no quality filter, so this chip is selected
                    // when qualityFilter is empty and sends "" when tapped.
                    CategoryChip(
                        label = "全部",
                        selected = qualityFilter.value.isEmpty(),
                        onClick = { onQualityChange("") },
                    )
                    // The label embeds the count from qualityCounts, for example fine = 12 gives
                    // "精选 12".
                    CategoryChip(
                        label = "精选 ${qualityCounts.value.fine}",
                        selected = qualityFilter.value == "fine",
                        onClick = { onQualityChange("fine") },
                    )
                    // Same pattern for the "bad" value, with its count taken from
                    // qualityCounts.bad.
                    CategoryChip(
                        label = "疑似废片 ${qualityCounts.value.bad}",
                        selected = qualityFilter.value == "bad",
                        onClick = { onQualityChange("bad") },
                    )
                }
            }

            // Precompute time index from photos
            val photoTimes = remember(photos.value) {
                // Maps each photo id to its taken time once per list. associate keeps the last
                // value when two photos share an id, and a null time stays in the map as null,
                // which the grouping, sort and filter below all have to handle.
                photos.value.associate { it.id to managePhotoTakenTime(it) }
            }
            // Photos are grouped into 30-minute slots
            val hourGroups: Map<Long, Int> = remember(photos.value, photoTimes) {
                // The map counts photos per slot key; photos whose time is null never get a slot.
                val map = mutableMapOf<Long, Int>()
                // Walks the unsorted list; order does not matter because only counts are
                // collected.
                for (p in photos.value) {
                    // Photos without a time are skipped, so they appear under "全部" but under no
                    // time slot.
                    val time = photoTimes[p.id] ?: continue
                    // Integer division by 1,800,000 ms (30 minutes) gives a slot index. Example: a
                    // time of 5,399,999 ms gives 2 and 5,400,000 ms gives 3, so every time in the
                    // same half-hour shares a key.
                    val hourKey = time / 1800_000L
                    // Increments the slot count, starting from 0 for a new key.
                    map[hourKey] = (map[hourKey] ?: 0) + 1
                }
                // Returned as the remembered value; it is rebuilt only when the photo list or the
                // time map changes.
                map
            }
            // The sorted list is cached under the same keys as photoTimes, so a recomposition that
            // changes only selection or the sidebar does not sort again.
            val sortedPhotos = remember(photos.value, photoTimes) {
                // Sorts newest first by taken time. With sortedByDescending, null times compare
                // lowest, so photos without a time go to the end.
                photos.value.sortedByDescending { photoTimes[it.id] }
            }
            // Slot keys are sorted newest first to match the grid order. This list is not
            // remembered, so it is rebuilt on each recomposition from the cached hourGroups.
            val hourKeys = hourGroups.keys.sortedDescending()

            // Filter photos by the selected time slot
            val displayedPhotos = if (selectedHour.value == null) sortedPhotos
            else sortedPhotos.filter { p ->
                val time = photoTimes[p.id] ?: return@filter false
                // Uses the same division as the grouping, so a photo shows under a slot exactly
                // when it was counted in that slot's total; photos with no time are dropped from
                // every slot view.
                time / 1800_000L == selectedHour.value
            }

            // Loading is checked before emptiness, so the spinner shows even when the list is
            // still empty from a previous load.
            if (loading.value) {
                // Loading state
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = primary,
                        strokeWidth = 2.5.dp,
                    )
                }
            } else if (photos.value.isEmpty()) {
                // Empty state
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // This empty message depends on photos.value being empty; a non-empty list
                    // whose selected slot has no matches is handled separately inside the grid
                    // area.
                    Text(
                        text = "相册暂无照片",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // gridState, isDragging and dragToSelect are remembered inside this branch, so
                // they are created fresh each time the branch is re-entered after loading or an
                // empty list. For example, the grid scroll goes back to the top after a reload.
                val gridState = rememberLazyGridState()

                // Shared with the pointer handler to track whether a drag gesture is in progress;
                // it starts as false.
                val isDragging = remember { mutableStateOf(false) }
                // Shared with the pointer handler; it starts as true and stays remembered when the
                // handler itself is rebuilt for a new list.
                val dragToSelect = remember { mutableStateOf(true) }

                // Layout: time sidebar + photo grid
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Left: time index sidebar (collapsible)
                    Box(
                        modifier = Modifier
                            .width(if (sidebarCollapsed.value) 20.dp else 56.dp)
                            .fillMaxHeight()
                            .background(Color(0xFFF0F1F3)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Time index list
                        if (!sidebarCollapsed.value) {
                            // The slot list is drawn only while the sidebar is expanded. The 34 dp
                            // bottom padding lets the last entries scroll above the floating
                            // collapse toggle drawn at the bottom of the same Box.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 34.dp),
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                            ) {
                                // The first entry clears the time filter by setting selectedHour
                                // to null, and is highlighted when no slot is selected.
                                item {
                                    // Clip comes before background and clickable so both the
                                    // highlight and the ripple keep the rounded shape.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(if (selectedHour.value == null) primary.copy(alpha = 0.12f) else Color.Transparent)
                                            .clickable { selectedHour.value = null }
                                            .padding(horizontal = 6.dp, vertical = 4.dp),
                                    ) {
                                        // A single line with no count.
                                        Text("全部", color = textSecondary, fontSize = 10.sp, maxLines = 1)
                                    }
                                }
                                // Slot keys come from map keys, so they are unique and usable as
                                // stable item keys.
                                items(hourKeys, key = { it }) { hourKey ->
                                    val timeLabel = managePhotoTimeLabel(hourKey)
                                    // The count shown is the number of photos grouped into that
                                    // slot; the fallback of 0 covers a key missing from the map.
                                    val count = hourGroups[hourKey] ?: 0
                                    // Highlighting compares with selectedHour, so exactly one
                                    // entry (or "全部") is highlighted at a time.
                                    val isHourSelected = selectedHour.value == hourKey
                                    // Tapping a slot sets selectedHour, which recomposes
                                    // displayedPhotos with only that slot's photos.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(if (isHourSelected) primary.copy(alpha = 0.12f) else Color.Transparent)
                                            .clickable { selectedHour.value = hourKey }
                                            .padding(horizontal = 6.dp, vertical = 4.dp),
                                    ) {
                                        // The label takes the leftover width via weight, and the
                                        // count sits at the right edge.
                                        Row( verticalAlignment = Alignment.CenterVertically) {
                                            // maxLines = 1 keeps long labels from wrapping in the
                                            // narrow 56 dp sidebar.
                                            Text(timeLabel, color = textSecondary, fontSize = 10.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                            // The count uses a smaller font than the label so both
                                            // fit in the narrow sidebar.
                                            Text("$count", color = textSecondary, fontSize = 8.sp)
                                        }
                                    }
                                }
                            }
                        }
                        // Collapse toggle — always show at bottom of sidebar (floating, not occupying sidebar height)
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black.copy(alpha = 0.06f))
                                .clickable { sidebarCollapsed.value = !sidebarCollapsed.value }
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Holds the arrow icon and, only when expanded, the collapse text.
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The arrow points right when collapsed (expand) and left when
                                // expanded (collapse), with a content description that names the
                                // action for accessibility.
                                Icon(
                                    imageVector = if (sidebarCollapsed.value) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowLeft,
                                    contentDescription = if (sidebarCollapsed.value) "展开时间栏" else "折叠时间栏",
                                    modifier = Modifier.size(14.dp),
                                    tint = textSecondary,
                                )
                                // When collapsed, the sidebar is 20 dp wide, so only the icon is
                                // shown.
                                if (!sidebarCollapsed.value) {
                                    // Collapse label, drawn only while the sidebar is expanded.
                                    Text(
                                        "收起",
                                        modifier = Modifier.padding(start = 2.dp, end = 2.dp),
                                        color = textSecondary,
                                        fontSize = 10.sp,
                                    )
                                }
                            }
                        }
                    }

                    // Right: photo grid
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Copied to a local value so the emptiness check, the handler and the grid
                        // all use the same list instance during this composition.
                        val displayList = displayedPhotos
                        // Covers a selected time slot that has no matching photos, while the
                        // overall photo list is non-empty.
                        if (displayList.isEmpty()) {
                            // No photos in this time range
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Shown in place of the grid; picking "全部" or another slot brings
                                // photos back.
                                Text("该时间段暂无照片", color = textSecondary, fontSize = 12.sp)
                            }
                        } else {
                            // The pointer handler is rebuilt whenever the grid state or the
                            // displayed list changes. It gets the current list together with the
                            // shared selection, drag and mode states, so positions it works with
                            // refer to the photos actually on screen.
                            val pointerHandler = remember(gridState, displayList) {
                                // The handler gets the same selectionMode and selectedIds
                                // instances that the tap handler and action buttons use, so
                                // selection changes from either path show up in the same set.
                                PhotoGridPointerHandler(selectionMode, gridState, displayList, selectedIds, dragToSelect, isDragging)
                            }
                            // Fixed at three columns; the gesture is installed with displayList
                            // and selectionMode.value as keys, so it restarts when the list
                            // changes or selection mode is toggled.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(displayList, selectionMode.value, pointerHandler),
                                state = gridState,
                                contentPadding = PaddingValues(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Photo ids are used as keys, and a lazy grid requires each key to
                                // be unique within the list.
                                items(displayList, key = { it.id }) { photo ->
                                    val isSelected = selectedIds.value.contains(photo.id)
                                    // aspectRatio(1f) makes every cell square, and the image
                                    // inside uses Fit, so non-square photos are letterboxed on the
                                    // light gray background.
                                    Box(
                                        modifier = Modifier
                                            .aspectRatio(1f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Color(0xFFF0F0F0))
                                            .clickable {
                                                // A tap does one of two things depending on the
                                                // mode: in selection mode it toggles this photo's
                                                // id, otherwise it opens the preview.
                                                if (selectionMode.value) {
                                                    // A new Set is assigned instead of changing the old
                                                    // one, because MutableState only triggers
                                                    // recomposition when its value is replaced.
                                                    selectedIds.value = if (isSelected) selectedIds.value - photo.id
                                                    else selectedIds.value + photo.id
                                                } else {
                                                    // Setting previewPhoto makes the preview dialog
                                                    // below appear; its dismiss resets this to null.
                                                    previewPhoto.value = photo
                                                }
                                            },
                                    ) {
                                        // Loads the thumbnail, falling back to the full url when
                                        // thumbUrl is an empty string.
                                        CoilImage(
                                            uri = photo.thumbUrl.ifEmpty { photo.url },
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Fit,
                                            shape = RoundedCornerShape(10.dp),
                                            placeholder = com.torvotra.instantprint.ui.components.ImagePlaceholderType.LoadingSpinner,
                                        )
                                        // Selection checkbox overlay
                                        if (selectionMode.value) {
                                            // The same check icon marks both states, told apart by
                                            // tint (primary when selected, white otherwise) over a
                                            // dark circle so it stays visible on light photos.
                                            Icon(
                                                imageVector = Icons.Default.CheckCircle,
                                                contentDescription = if (isSelected) "已选中" else "未选中",
                                                modifier = Modifier
                                                    .align(Alignment.TopStart)
                                                    .padding(6.dp)
                                                    .background(Color.Black.copy(alpha = 0.35f), CircleShape)
                                                    .size(20.dp),
                                                tint = if (isSelected) primary else Color.White,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom-right controls: selected count, batch actions and the selection toggle
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Count and batch buttons exist only in selection mode; outside it, only the main
            // toggle button is drawn.
            if (selectionMode.value) {
                // Selected count text — left of buttons
                Text(
                    "已选 ${selectedIds.value.size}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(primary.copy(alpha = 0.85f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                )

                // Buttons row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Batch move button — only on 已显示 tab with categories
                    if (filterState.value == "shown" && showCategories.value) {
                        // Moving needs categories to move into, so this button appears only on the
                        // shown tab while category chips are visible.
                        FabAction(
                            icon = null,
                            label = "移动",
                            destructive = false,
                            onClick = {
                                if (selectedIds.value.isNotEmpty()) {
                                    // Opening the reclassify dialog is the only effect here; the
                                    // actual move happens in that dialog.
                                    showReclassify.value = true
                                } else {
                                    // With nothing selected, a toast is shown instead of opening
                                    // an empty dialog.
                                    Toast.makeText(context, "请选择要移动的照片", Toast.LENGTH_SHORT).show()
                                }
                            },
                        )
                    }
                    // Batch hide button — only on 已显示 tab
                    if (filterState.value == "shown") {
                        // Hiding is offered only on the shown tab. The model gets the album, the
                        // selected ids, a success callback that leaves selection mode and clears
                        // the set, and a callback that shows the message it passes as a short
                        // toast.
                        FabAction(
                            icon = Icons.Default.VisibilityOff,
                            label = "隐藏",
                            destructive = false,
                            onClick = { model.hideSelectedPhotos(albumId, selectedIds.value, { selectionMode.value = false; selectedIds.value = emptySet() }, { toast -> Toast.makeText(context, toast, Toast.LENGTH_SHORT).show() }) },
                        )
                    }
                    // Restore button — only visible in non-shown tabs (未显示/回收站)
                    if (filterState.value != "shown") {
                        // Restore is offered on every tab other than shown. Its label depends on
                        // the tab: the recycle bin gets the plain restore text, and the not-shown
                        // tab gets the restore-to-shown text; both call restoreSelectedPhotos with
                        // the same callback pair as hide.
                        FabAction(
                            icon = Icons.Default.Visibility,
                            label = if (filterState.value == "deleted") "恢复" else "恢复显示",
                            destructive = false,
                            onClick = { model.restoreSelectedPhotos(albumId, selectedIds.value, { selectionMode.value = false; selectedIds.value = emptySet() }, { toast -> Toast.makeText(context, toast, Toast.LENGTH_SHORT).show() }) },
                        )
                    }
                    // Delete button — visible in selection mode on ALL tabs
                    FabAction(
                        icon = Icons.Default.Delete,
                        label = "删除",
                        destructive = true,
                        onClick = {
                            if (selectedIds.value.isNotEmpty()) {
                                // Deletion is split into two steps: this only raises the confirm
                                // flag, and the call to deleteSelectedPhotos runs from the dialog
                                // below.
                                showDeleteConfirm.value = true
                            } else {
                                // An empty selection gets a toast and never opens the confirmation
                                // dialog.
                                Toast.makeText(context, "请选择要删除的照片", Toast.LENGTH_SHORT).show()
                            }
                        },
                    )
                }
            }

            // Main FAB — enter / exit selection mode
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(if (selectionMode.value) Color(0xFF6B7280) else primary)
                    .clickable {
                        // Toggles between browsing and selection mode.
                        selectionMode.value = !selectionMode.value
                        // Leaving selection mode clears the set so a later entry starts with
                        // nothing selected; entering keeps whatever set is present.
                        if (!selectionMode.value) {
                            // Cleared only when leaving; the time slot and filters are left
                            // unchanged.
                            selectedIds.value = emptySet()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Shows a close icon while selecting and a check icon otherwise; the button
                // background also switches from primary to gray.
                Icon(
                    imageVector = if (selectionMode.value) Icons.Default.Close else Icons.Default.CheckCircle,
                    contentDescription = if (selectionMode.value) "收起多选" else "多选",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }

    // The dialogs are composed after the main Box, so they sit above the screen and appear only
    // while their flags are set.
    if (showDeleteConfirm.value) {
        // Confirming closes the dialog first, then passes the current selection to
        // deleteSelectedPhotos, whose callback leaves selection mode and clears the set.
        // Dismissing or cancelling only resets the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showDeleteConfirm.value = false
                    model.deleteSelectedPhotos(albumId, selectedIds.value) { selectionMode.value = false; selectedIds.value = emptySet() }
                }) { Text("确定删除") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") }
            },
            title = { Text("确认删除") },
            text = { Text("确定要删除已选中的 ${selectedIds.value.size} 张照片吗？删除后可在回收站找回。") },
        )
    }

    // Photo preview (reuses shared component from AlbumManageWidgets)
    val preview = previewPhoto.value
    // The preview is driven by a nullable photo rather than a boolean, so the photo tapped in the
    // grid is the one shown.
    if (preview != null) {
        // Dismissing resets previewPhoto to null, which removes the dialog on the next
        // recomposition.
        ManagePhotoPreviewDialog(
            photo = preview,
            viewModel = model,
            albumId = albumId,
            onDismiss = { previewPhoto.value = null },
        )
    }

    // Reclassify dialog
    if (showReclassify.value) {
        // After a successful move, the callback closes the dialog and sends the current category
        // and status values to the model again, using the same two calls the chips and tabs make
        // (category first, then status). It then leaves selection mode and clears the set.
        ReclassifyDialog(
            albumId = albumId,
            viewModel = model,
            selectedIds = selectedIds.value,
            onDismiss = { showReclassify.value = false },
            onReclassified = {
                showReclassify.value = false
                model.changeCategoryFilter(albumId, selectedCategoryId.value)
                model.changeAlbumFilter(albumId, filterState.value)
                selectionMode.value = false
                selectedIds.value = emptySet()
            },
        )
    }
}
