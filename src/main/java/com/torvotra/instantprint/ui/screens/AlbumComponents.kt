package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.ui.FtpIpChangedInfo
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadMode
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadPhase
import com.torvotra.instantprint.ui.canChangeShareVisibility
import com.torvotra.instantprint.ui.components.AlertDialog
import com.torvotra.instantprint.ui.loadAlbumCloudRetouch

@Composable
fun AlbumWorkspace(
    mainViewModel: MainViewModel,
    albumId: Int,
    albumName: String,
    viewModel: PhotoLiveViewModel,
    items: List<PhotoLiveItem>,
    isUploading: Boolean,
    uploadMode: PhotoLiveUploadMode,
    categories: List<AlbumCategory>,
    selectedCategoryId: Int?,
    isCategoryEnabled: Boolean,
    cameraConnected: Boolean,
    ftpCameraConnected: Boolean,
    isScanning: Boolean,
    cameraConnecting: Boolean = false,
    cameraConnectElapsedSec: Int = 0,
    cameraSessionUp: Boolean = false,
    cameraConnectHint: String? = null,
    cameraDiscovered: List<DiscoveredCamera>,
    usbConnectionMode: UsbConnectionMode,
    ftpCameraEnabled: Boolean,
    ftpServerIpAddress: String,
    ftpServerError: String? = null,
    topInset: Dp,
    onBack: () -> Unit,
    onPick: () -> Unit,
) {
    var filter by remember { mutableStateOf(PhotoLiveFilter.ALL) }
    var newestFirst by remember { mutableStateOf(true) }
    var showTimeline by remember { mutableStateOf(false) }
    val uploadScope by viewModel.uploadScope.collectAsStateWithLifecycle()
    // Grid scroll state and selected time bucket are kept per filter
    val gridStates = remember { mutableMapOf<String, LazyGridState>() }
    val timeBucketByFilter = remember { mutableMapOf<String, Long?>() }
    // Seeded from the per-filter map so the bucket always belongs to the current filter. The map
    // is a plain map, not state, so writing to it never triggers recomposition.
    var timeBucket by remember { mutableStateOf(timeBucketByFilter[filter.name]) }
    var lightboxItem by remember { mutableStateOf<PhotoLiveItem?>(null) }
    var lightboxIndex by remember { mutableIntStateOf(0) }
    var lightboxCount by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val storage = remember(context) { LocalStorage(context) }
    // Keyed on albumId so each album reads its own stored slot.
    var cameraReadSlot by remember(albumId, storage) { mutableIntStateOf(storage.getAlbumCameraReadSlot(albumId)) }
    var showUploadGuide by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The guide is shown only until the "upload_grid_v1" flag is set. That happens when the
        // bubble is dismissed below.
        if (!context.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
                .getBoolean("upload_grid_v1", false)
        ) {
            showUploadGuide = true
        }
    }
    // Keyed on albumId, so switching albums closes settings and collapses sections. Filter,
    // selection and dialogs are not keyed and carry over.
    var showLiveSettings by remember(albumId) { mutableStateOf(false) }
    var showReconnectConfirm by remember(albumId) { mutableStateOf(false) }
    var categoryExpanded by remember(albumId) { mutableStateOf(false) }
    var retouchExpanded by remember(albumId) { mutableStateOf(false) }
    var ftpIpChangeInfo by remember { mutableStateOf<FtpIpChangedInfo?>(null) }
    LaunchedEffect(Unit) {
        mainViewModel.ftpIpChangedEvent.collect { ftpIpChangeInfo = it }
    }
    // Cloud retouch data is loaded and polling started once per album. The effect relaunches when
    // albumId changes.
    LaunchedEffect(albumId) {
        viewModel.loadAlbumCloudRetouch(albumId)
        viewModel.startRetouchPolling(albumId)
    }
    DisposableEffect(albumId) {
        // Polling stops when this screen leaves composition or the album changes.
        onDispose { viewModel.stopRetouchPolling() }
    }
    LaunchedEffect(showLiveSettings) {
        // Reloaded each time settings opens, so the retouch section never shows data from before
        // polling last updated it.
        if (showLiveSettings) {
            viewModel.loadAlbumCloudRetouch(albumId)
        }
    }
    var multiSelectMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var showBatchMenu by remember { mutableStateOf(false) }
    var showRemoveConfirm by remember { mutableStateOf(false) }
    var showCloudDeleteConfirm by remember { mutableStateOf(false) }
    var showFailedDialog by remember { mutableStateOf(false) }
    var showStatusHelp by remember { mutableStateOf(false) }
    var showRepairDialog by remember { mutableStateOf(false) }
    var showVisibilityDialog by remember { mutableStateOf(false) }
    var noticeText by remember { mutableStateOf<String?>(null) }
    var showTimeBuckets by remember { mutableStateOf(false) }
    var posterUrl by remember { mutableStateOf<String?>(null) }
    val compressLevel by viewModel.compressLevel.collectAsStateWithLifecycle()
    val uploadToRetouch by viewModel.uploadToRetouch.collectAsStateWithLifecycle()
    val manualRetouchForced by viewModel.manualRetouchForced.collectAsStateWithLifecycle()
    val albumCloudRetouch by viewModel.albumCloudRetouch.collectAsStateWithLifecycle()
    val cloudRetouchSaving by viewModel.cloudRetouchSaving.collectAsStateWithLifecycle()
    val cloudRetouchPresets by viewModel.cloudRetouchPresets.collectAsStateWithLifecycle()
    val activityContext = LocalContext.current
    // Null when the context is not a MainActivity. Both reconnect paths then do nothing.
    val activity = remember { activityContext as? MainActivity }
    val screenDensity = LocalDensity.current
    val scope = rememberCoroutineScope()
    var lightboxZoomed by remember { mutableStateOf(false) }

    // Taken times are read once per items list and shared by sorting and bucket filtering.
    val takenTimeById = remember(items) {
        items.associate { it.id to takenTimeOf(activityContext, it) }
    }
    // Photos with a known taken time come first in time order, the rest keep their order at the end
    val sortedItems = remember(items, takenTimeById, newestFirst) {
        // Photos whose taken time is missing or 0 count as undated. Only dated photos are sorted,
        // and undated ones always go after them in their original order, whichever direction is
        // chosen. For example, times [5, 0, 9] with newestFirst give 9, 5, then the undated one.
        val (dated, undated) = items.partition { (takenTimeById[it.id] ?: 0L) != 0L }
        (if (newestFirst) {
            dated.sortedByDescending { takenTimeById[it.id] ?: 0L }
        } else {
            dated.sortedBy { takenTimeById[it.id] ?: 0L }
        }) + undated
    }
    val filteredItems = sortedItems.filter { matchesPhotoFilter(it, filter) }
    val bucketItems = remember(sortedItems, timeBucket) {
        // Bucket items ignore the status filter and apply only the time bucket.
        sortedItems.filter { inTimeBucket(takenTimeById, it, timeBucket) }
    }
    val visibleItems = remember(filteredItems, timeBucket) {
        // Visible items apply both the status filter and the time bucket. The lightbox pages
        // through this list.
        filteredItems.filter { inTimeBucket(takenTimeById, it, timeBucket) }
    }

    val sessionItems = items.filter {
        // A session covers newly added photos plus anything queued, uploading or failed, so
        // earlier finished uploads are left out unless they are new.
        it.isNewPhoto || it.status == PhotoLiveUploadStatus.UPLOADING ||
            it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.FAILED
    }
    val uploadSessionReport by viewModel.uploadSessionReport.collectAsStateWithLifecycle()
    val sessionUploading = sessionItems.count { it.status == PhotoLiveUploadStatus.UPLOADING }
    val sessionQueued = sessionItems.count { it.status == PhotoLiveUploadStatus.QUEUED }
    // Failures are matched through the FAILED filter rather than the status alone, which keeps
    // these counts in line with the failed list and the retry dialog.
    val sessionFailed = sessionItems.count { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
    // Failed photos count toward done, so the done/total ratio tracks finished attempts rather
    // than successes.
    val sessionDone = sessionItems.count {
        it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
            matchesPhotoFilter(it, PhotoLiveFilter.FAILED)
    }
    val sessionTotal = sessionItems.count {
        it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.UPLOADING ||
            it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
            it.status == PhotoLiveUploadStatus.FAILED
    }
    val uploadingPhaseLabel = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }
        ?.let { uploadPhaseLabel(it.phase) }
    val waitingQueue by viewModel.waitingQueue.collectAsStateWithLifecycle()
    val queuePositions = remember(waitingQueue) {
        // Maps each waiting-queue entry to its zero-based position, so [a, b] gives a→0 and b→1.
        // If an entry appears twice, associate keeps the later index.
        waitingQueue.withIndex().associate { it.value to it.index }
    }
    val phaseSummary = remember(items) {
        buildList {
            // Only non-zero phases are listed, joined with " · ", for example "压缩中 2 · 排队 3". When
            // all counts are zero the result is blank, and the pill falls through to its later
            // branches.
            countPhase(items, UploadPhase.COMPRESSING).takeIf { it > 0 }?.let { add("压缩中 $it") }
            countPhase(items, UploadPhase.CHECKING).takeIf { it > 0 }?.let { add("查重中 $it") }
            countPhase(items, UploadPhase.UPLOADING).takeIf { it > 0 }?.let { add("直传中 $it") }
            countPhase(items, UploadPhase.CONFIRMING).takeIf { it > 0 }?.let { add("确认中 $it") }
            items.count { it.status == PhotoLiveUploadStatus.QUEUED }.takeIf { it > 0 }?.let { add("排队 $it") }
        }.joinToString(" · ")
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(showLiveSettings, multiSelectMode) {
                // Swipe right to go back, unless settings or multi-select are open
                if (!showLiveSettings && !multiSelectMode) {
                    // Drag distance builds up across one gesture and is reset on end or cancel, so
                    // separate short drags never add up to a swipe. Rightward drags are positive.
                    var dragTotal = 0f
                    // 80 dp in pixels. At density 2.75 this is 220 px.
                    val swipeThreshold = with(screenDensity) { 80.dp.toPx() }
                    detectHorizontalDragGestures(
                        onDragEnd = { dragTotal = 0f },
                        onDragCancel = { dragTotal = 0f },
                    ) { _, dragAmount ->
                        dragTotal += dragAmount
                        if (dragTotal > swipeThreshold) {
                            onBack()
                            // Resetting after firing means only a further 80 dp in the same drag
                            // would call onBack again.
                            dragTotal = 0f
                        }
                    }
                }
            }
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(top = topInset)) {
            AlbumWorkspaceHeader(
                albumId,
                albumName,
                viewModel,
                onBack,
                { posterUrl = it },
                { showStatusHelp = true },
            )
            Spacer(Modifier.height(4.dp))
            noticeText?.let { notice ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFE1F5EE))
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(notice, color = Color(0xFF0F6E56), fontSize = 12.sp)
                }
                Spacer(Modifier.height(4.dp))
            }

            val trackedCount = items.count {
                it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.UPLOADING ||
                    it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
                    it.status == PhotoLiveUploadStatus.FAILED
            }
            val finishedCount = items.count {
                it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
                    it.status == PhotoLiveUploadStatus.FAILED
            }
            val failedCount = items.count { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
            val successCount = items.count { it.status == PhotoLiveUploadStatus.SUCCESS }
            // Progress comes from the first uploading photo only. It is 0 when nothing is
            // uploading.
            val uploadingProgress = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }?.progress ?: 0
            val currentUpload = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }
            val currentPhaseLabel = currentUpload?.let { uploadPhaseLabel(it.phase) }
            val uploadingCount = items.count { it.status == PhotoLiveUploadStatus.UPLOADING }
            // Tracked covers QUEUED, UPLOADING, SUCCESS, SKIPPED and FAILED, and finished covers
            // the last three, so this leaves the queued count. For example, 10 tracked, 6 finished
            // and 1 uploading gives 3. The clamp keeps the value from going below zero.
            val pendingCount = (trackedCount - finishedCount - uploadingCount).coerceAtLeast(0)
            val usbMode by mainViewModel.usbConnectionMode.collectAsStateWithLifecycle()
            AlbumCameraCard(
                cameraConnected,
                ftpCameraConnected,
                isScanning,
                cameraDiscovered,
                cameraConnecting,
                cameraConnectElapsedSec,
                cameraSessionUp,
                cameraConnectHint,
                compressLevel,
                uploadMode,
                ftpCameraEnabled,
                isUploading,
                finishedCount,
                trackedCount,
                failedCount,
                successCount,
                uploadingProgress,
                currentUpload?.uri,
                currentUpload?.filename,
                currentPhaseLabel,
                pendingCount,
                items.size,
                {
                    // The slot is reread from storage on every open rather than relying on the
                    // value remembered when the screen was first composed.
                    cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                    categoryExpanded = false
                    retouchExpanded = false
                    showLiveSettings = true
                },
                { showFailedDialog = true },
                { viewModel.retryFailedUploads() },
                usbMode,
            )
            Spacer(Modifier.height(6.dp))
            // Each filter name keeps its own LazyGridState, so switching filters returns to that
            // filter's own scroll position instead of a shared one.
            val gridState = gridStates.getOrPut(filter.name) { LazyGridState() }
            AlbumPhotoGridSection(
                items,
                filteredItems,
                visibleItems,
                bucketItems,
                isUploading,
                multiSelectMode,
                selectedIds,
                filter,
                timeBucket,
                showTimeBuckets,
                newestFirst,
                showTimeline,
                { newestFirst = it },
                { showTimeline = it },
                queuePositions,
                categories,
                selectedCategoryId,
                isCategoryEnabled,
                viewModel,
                gridState,
                onPick,
                {
                    cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                    categoryExpanded = false
                    retouchExpanded = false
                    showLiveSettings = true
                },
                { newFilter ->
                    timeBucketByFilter[filter.name] = timeBucket
                    filter = newFilter
                    // This restores the bucket last used with the new filter. It is null when that
                    // filter has never had one.
                    timeBucket = timeBucketByFilter[newFilter.name]
                },
                { bucket ->
                    timeBucket = bucket
                    timeBucketByFilter[filter.name] = bucket
                },
                { showTimeBuckets = it },
                { selectedIds = it },
                { id ->
                    multiSelectMode = true
                    selectedIds = setOf(id)
                },
                { item, index, count ->
                    lightboxItem = item
                    lightboxIndex = index
                    lightboxCount = count
                },
            )
        }

        // Pill text: phase summary first, then uploading, waiting, failures, confirmation, last session report
        val pillText: String? = if (phaseSummary.isNotBlank()) {
            buildString {
                append(phaseSummary)
                // The ratio is added only when the session has tracked items. The uploading branch
                // below always adds it.
                if (sessionTotal > 0) {
                    append(" · ")
                    append("$sessionDone/$sessionTotal")
                }
                if (sessionFailed > 0) {
                    append(" · ")
                    append("$sessionFailed 失败")
                }
            }
        } else if (sessionUploading > 0) {
            buildString {
                append("上传中")
                if (!uploadingPhaseLabel.isNullOrBlank()) {
                    append("（")
                    append(uploadingPhaseLabel)
                    append("）")
                }
                append(" · ")
                append("$sessionDone/$sessionTotal")
                if (sessionFailed > 0) {
                    append(" · ")
                    append("$sessionFailed 失败")
                }
            }
        } else if (sessionQueued > 0) {
            "等待上传 · $sessionDone/$sessionTotal"
        } else if (sessionFailed > 0) {
            "有 $sessionFailed 张上传失败，点此处理"
        } else if (items.any { it.phase == UploadPhase.AWAITING_CONFIRMATION }) {
            "待服务器确认 " + items.count { it.phase == UploadPhase.AWAITING_CONFIRMATION } + " 张"
        } else {
            uploadSessionReport?.let {
                "本轮入库 ${it.success} · 相册已有 ${it.skipped} · 失败 ${it.failed}"
            }
        }

        if (showUploadGuide) {
            UploadGuideBubble(
                {
                    context.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("upload_grid_v1", true)
                        .apply()
                    showUploadGuide = false
                },
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = topInset + 10.dp, end = 12.dp),
            )
        }
        pillText?.let { text ->
            UploadSessionPill(
                text,
                {
                    // A tap goes to the failed list when there are failures, and to the status
                    // help otherwise.
                    if (sessionFailed > 0) {
                        showFailedDialog = true
                    } else {
                        showStatusHelp = true
                    }
                },
                onDismiss = { viewModel.dismissUploadSessionReport() },
            )
        }
        AlbumFloatingActions(
            multiSelectMode,
            items,
            selectedIds,
            viewModel,
            { multiSelectMode = it },
            { selectedIds = it },
            { showBatchMenu = true },
            { showVisibilityDialog = true },
            {
                val picked = items.filter { it.id in selectedIds }
                // Links come from the selected photos anywhere in the album. The result is shown
                // in the notice banner.
                noticeText = copySelectedLinks(activityContext, picked)
                multiSelectMode = false
            },
            uploadScope,
            { viewModel.setUploadScope(it) },
        )
        val ftpServerRunning by mainViewModel.ftpServerRunning.collectAsStateWithLifecycle()
        ConnectModeDialog(
            usbConnectionMode,
            ftpCameraEnabled,
            ftpServerIpAddress,
            { mode -> mainViewModel.setUsbConnectionMode(mode, activity) },
            { enabled -> mainViewModel.setFtpCameraEnabled(enabled) },
            onPick,
            { showLiveSettings = false },
            ftpServerError = ftpServerError,
            onReconnect = {
                if (cameraConnected) {
                    showLiveSettings = false
                    showReconnectConfirm = true
                } else {
                    activity?.let { mainViewModel.reconnectUsbCamera(it, usbConnectionMode) }
                }
            },
            cameraConnected = cameraConnected,
            visible = showLiveSettings,
            topInset = topInset,
            ftpServerRunning = ftpServerRunning,
            cameraReadSlot = cameraReadSlot,
            onCameraReadSlotChange = { slot ->
                storage.setAlbumCameraReadSlot(albumId, slot)
                cameraReadSlot = slot
            },
            uploadSection = {
                UploadCategorySection(
                    uploadMode,
                    categories,
                    selectedCategoryId,
                    isCategoryEnabled,
                    viewModel,
                    categoryExpanded,
                ) { categoryExpanded = it }
            },
            retouchSection = {
                CloudRetouchSection(
                    viewModel,
                    albumId,
                    albumCloudRetouch,
                    uploadToRetouch,
                    manualRetouchForced,
                    cloudRetouchSaving,
                    cloudRetouchPresets,
                    retouchExpanded,
                ) { retouchExpanded = it }
            },
            compressSection = {
                CompressLevelSection(compressLevel) { viewModel.setCompressLevel(it) }
            },
        )
    }

    if (showBatchMenu) {
        AlertDialog(
            onDismissRequest = { showBatchMenu = false },
            confirmButton = {
                TextButton(onClick = {
                    showBatchMenu = false
                    showRemoveConfirm = true
                }) { Text("移出相册") }
                TextButton(onClick = {
                    showBatchMenu = false
                    showCloudDeleteConfirm = true
                }) { Text("从云端删除") }
            },
            dismissButton = {
                TextButton(onClick = { showBatchMenu = false }) { Text("取消") }
            },
            title = { Text("批量操作") },
            text = { Text("已选 ${visibleItems.count { it.id in selectedIds }} 张") },
        )
    }
    if (showRemoveConfirm) {
        AlertDialog(
            onDismissRequest = { showRemoveConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.removeItems(albumId, selectedIds)
                    selectedIds = emptySet()
                    multiSelectMode = false
                    showRemoveConfirm = false
                }) { Text("移出") }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirm = false }) { Text("取消") }
            },
            title = { Text("移出相册") },
            text = { Text("选中的照片将从本相册移出") },
        )
    }
    if (showCloudDeleteConfirm) {
        // This is worked out while the dialog is composed, so the count in the text and the list
        // passed to delete are the same. Only selected photos with a remote id above 0 and a
        // SUCCESS or SKIPPED status qualify.
        val cloudTargets = items.filter {
            it.id in selectedIds && it.remotePhotoId > 0L &&
                (it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED)
        }
        AlertDialog(
            onDismissRequest = { showCloudDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteRemotePhotos(cloudTargets)
                    selectedIds = emptySet()
                    multiSelectMode = false
                    showCloudDeleteConfirm = false
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showCloudDeleteConfirm = false }) { Text("取消") }
            },
            title = { Text("从云端删除") },
            text = { Text("将删除 ${cloudTargets.size} 张已上传的照片") },
        )
    }
    if (showVisibilityDialog) {
        val selectedItems = items.filter { it.id in selectedIds }
        // Each button acts only on the photos that can move to its state. A selected photo that
        // fits neither is left alone by both buttons.
        val hideTargets = selectedItems.filter { canChangeShareVisibility(it, true) }
        val showTargets = selectedItems.filter { canChangeShareVisibility(it, false) }
        AlertDialog(
            onDismissRequest = { showVisibilityDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setShareVisibility(hideTargets, true)
                    selectedIds = emptySet()
                    multiSelectMode = false
                    showVisibilityDialog = false
                }) { Text("隐藏 ${hideTargets.size}") }
                TextButton(onClick = {
                    viewModel.setShareVisibility(showTargets, false)
                    selectedIds = emptySet()
                    multiSelectMode = false
                    showVisibilityDialog = false
                }) { Text("显示 ${showTargets.size}") }
            },
            dismissButton = {
                TextButton(onClick = { showVisibilityDialog = false }) { Text("取消") }
            },
            title = { Text("分享可见性") },
            text = { Text("已选 ${selectedItems.size} 张") },
        )
    }
    if (showFailedDialog) {
        // This lists every failed photo in the album, not just the selection.
        val failedItems = items.filter { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
        AlertDialog(
            onDismissRequest = { showFailedDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.retryUploads(failedItems)
                    showFailedDialog = false
                }) { Text("重试") }
            },
            dismissButton = {
                TextButton(onClick = { showFailedDialog = false }) { Text("关闭") }
            },
            title = { Text("上传失败 ${failedItems.size} 张") },
            text = {
                Column {
                    failedItems.forEach { Text(it.filename, fontSize = 12.sp) }
                    TextButton(onClick = {
                        showFailedDialog = false
                        showStatusHelp = true
                    }) { Text("状态说明") }
                    TextButton(onClick = {
                        showFailedDialog = false
                        showRepairDialog = true
                    }) { Text("修复上传") }
                }
            },
        )
    }
    if (showReconnectConfirm) {
        AlertDialog(
            onDismissRequest = {
                showReconnectConfirm = false
                cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                categoryExpanded = false
                retouchExpanded = false
                showLiveSettings = true
            },
            confirmButton = {
                TextButton(onClick = {
                    showReconnectConfirm = false
                    activity?.let { mainViewModel.reconnectUsbCamera(it, usbConnectionMode) }
                }) { Text("重新连接") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showReconnectConfirm = false
                    cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                    categoryExpanded = false
                    retouchExpanded = false
                    showLiveSettings = true
                }) { Text("取消") }
            },
            title = { Text("重新连接相机") },
            text = { Text("相机已连接，重新连接会中断当前会话") },
        )
    }
    ftpIpChangeInfo?.let { info ->
        FtpIpChangeDialog(info) { ftpIpChangeInfo = null }
    }
    // Keep the open lightbox item in sync with the latest item list
    LaunchedEffect(items, lightboxItem?.id) {
        // The effect restarts on each new list. It swaps in the updated copy of the open photo so
        // status and progress stay current. If the photo is no longer in the list, the lightbox
        // keeps showing the last copy it had.
        val current = lightboxItem ?: return@LaunchedEffect
        val fresh = items.firstOrNull { it.id == current.id }
        if (fresh != null && fresh != current) {
            lightboxItem = fresh
        }
    }
    if (showStatusHelp) {
        UploadStatusHelpDialog { showStatusHelp = false }
    }
    if (showRepairDialog) {
        UploadRepairDialog(albumId, viewModel) { showRepairDialog = false }
    }
    posterUrl?.let { url ->
        AlbumPosterDialog(url) { posterUrl = null }
    }
    lightboxItem?.let { current ->
        AlbumLightbox(
            current,
            lightboxIndex,
            lightboxCount,
            visibleItems,
            viewModel,
            { lightboxItem = it },
            { lightboxIndex = it },
            scope,
            lightboxZoomed,
            { lightboxZoomed = it },
        )
    }
    val visibilityPrompt by viewModel.shareVisibilityPrompt.collectAsStateWithLifecycle()
    visibilityPrompt?.let { promptItem ->
        val hide = !promptItem.remoteHidden
        // The action flips the current visibility: a shown photo offers hide, and a hidden one
        // offers restore.
        val actionLabel = if (!promptItem.remoteHidden) "隐藏照片" else "恢复显示"
        AlertDialog(
            onDismissRequest = viewModel::dismissShareVisibilityPrompt,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setShareVisibility(listOf(promptItem), hide)
                    viewModel.dismissShareVisibilityPrompt()
                }) { Text(actionLabel) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissShareVisibilityPrompt() }) { Text("取消") }
            },
            title = { Text(actionLabel) },
            text = { Text(if (hide) "隐藏后访客将看不到这张照片" else "恢复后访客可以再次看到这张照片") },
        )
    }
}
