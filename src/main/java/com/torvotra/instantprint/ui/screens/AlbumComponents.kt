/*
 * Renders the album workspace for live photo upload: a header, a camera card, a photo grid with
 * status filters and time buckets, a floating upload-status pill, batch actions and a stack of
 * dialogs. The main AlbumWorkspace sorts and filters the items it is given, counts upload states
 * for the pill and card, and hands child sections callbacks that flip its own remembered flags.
 * Each dialog is drawn after the main Box only while its flag or nullable value is set. A second,
 * smaller AlbumWorkspace overload runs delete and visibility dialogs for a selection. The many
 * small top-level functions read or write MutableState and MutableIntState holders so plain code
 * can change screen state, and the format helpers turn report durations, speeds and sizes into
 * labels.
 */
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.UploadQuickScope
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.setUsbConnectionMode
import androidx.compose.runtime.State
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.ui.loadCloudRetouchPresets
import com.torvotra.instantprint.ui.requestAlbumCameraRead
import com.torvotra.instantprint.ui.saveCloudRetouchConfig
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.text.font.FontWeight
import com.torvotra.instantprint.ui.UploadFailureKind
import androidx.compose.foundation.layout.width
import java.util.Locale

/**
 * Keeps nearly all screen state as remembered locals. Holders keyed on albumId (settings panel,
 * reconnect prompt, section expansion, camera read slot) reset when the album changes. Unkeyed
 * ones (filter, sort order, selection, dialogs) survive an albumId change as long as this
 * composable stays in the composition.
 */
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
    // Current status filter chip; its name is the key into gridStates and timeBucketByFilter, so
    // each filter keeps its own scroll position and time bucket.
    var filter by remember { mutableStateOf(PhotoLiveFilter.ALL) }
    // Drives sortedItems: true puts the latest taken time first; undated photos go last either
    // way.
    var newestFirst by remember { mutableStateOf(true) }
    var showTimeline by remember { mutableStateOf(false) }
    // Passed to AlbumFloatingActions for display; changes go back through
    // viewModel.setUploadScope, and the flow then delivers the new value here.
    val uploadScope by viewModel.uploadScope.collectAsStateWithLifecycle()
    // Grid scroll state and selected time bucket are kept per filter
    val gridStates = remember { mutableMapOf<String, LazyGridState>() }
    // A plain map, not snapshot state, so writing it does not recompose anything; the bucket on
    // screen lives in timeBucket, and this map is only read back when the filter changes.
    val timeBucketByFilter = remember { mutableMapOf<String, Long?>() }
    // Seeded once from the map, which is empty at first, so the screen opens with a null bucket,
    // meaning no time restriction.
    var timeBucket by remember { mutableStateOf(timeBucketByFilter[filter.name]) }
    // A non-null value opens AlbumLightbox; the grid's open callback sets item, index and count
    // together, and the sync effect further down swaps in fresher copies of the item.
    var lightboxItem by remember { mutableStateOf<PhotoLiveItem?>(null) }
    // Position of the opened photo, set by the grid callback and then by the lightbox as it pages.
    var lightboxIndex by remember { mutableIntStateOf(0) }
    // Photo count handed to the lightbox together with the index.
    var lightboxCount by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // One LocalStorage per context; it backs the per-album camera read slot and the preferred FTP
    // IP.
    val storage = remember(context) { LocalStorage(context) }
    // Keyed on albumId so another album loads its own slot. Every path that opens the settings
    // panel re-reads it from storage first, and the slot callback writes storage before this
    // state.
    var cameraReadSlot by remember(albumId, storage) { mutableIntStateOf(storage.getAlbumCameraReadSlot(albumId)) }
    var showUploadGuide by remember { mutableStateOf(false) }
    // Shows the upload guide on first use; the dismiss handler of UploadGuideBubble writes the
    // same preference key, so the bubble does not appear again.
    LaunchedEffect(Unit) {
        if (!context.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
                .getBoolean("upload_grid_v1", false)
        ) {
            // Only ever set to true here; the bubble's dismiss callback sets it back to false.
            showUploadGuide = true
        }
    }
    // Kept as a holder object, not only a delegate, because CameraReadButton receives the holder
    // itself and sets it to false when it starts a camera read.
    val liveSettingsState = remember(albumId) { mutableStateOf(false) }
    var showLiveSettings by liveSettingsState
    // Every request emitted on this flow opens the settings panel; the collector restarts with
    // albumId and never sets the flag back to false.
    LaunchedEffect(albumId) { viewModel.albumWorkspaceQuickSettingsRequests.collect { showLiveSettings = true } }
    var showReconnectConfirm by remember(albumId) { mutableStateOf(false) }
    var categoryExpanded by remember(albumId) { mutableStateOf(false) }
    var retouchExpanded by remember(albumId) { mutableStateOf(false) }
    // Non-null while the FTP IP change dialog is shown; filled from
    // mainViewModel.ftpIpChangedEvent and cleared when that dialog is dismissed.
    var ftpIpChangeInfo by remember { mutableStateOf<FtpIpChangedInfo?>(null) }
    var showSelfCheck by remember { mutableStateOf(false) }
    // Read from storage once; later changes update this state and call
    // mainViewModel.setFtpPreferredIp in the same callback.
    var ftpPreferredIp by remember { mutableStateOf(storage.getFtpPreferredIp()) }
    LaunchedEffect(Unit) {
        // Each event replaces any info not yet dismissed, so only the latest IP change is shown.
        mainViewModel.ftpIpChangedEvent.collect { ftpIpChangeInfo = it }
    }
    LaunchedEffect(albumId) {
        // Loads the album's cloud retouch config and starts polling for it each time albumId
        // changes.
        viewModel.loadAlbumCloudRetouch(albumId)
        viewModel.startRetouchPolling(albumId)
    }
    // Pairs with the effect above: when albumId changes or the screen leaves the composition,
    // onDispose stops the polling that was started.
    DisposableEffect(albumId) {
        onDispose { viewModel.stopRetouchPolling() }
    }
    // Reloads the retouch config each time the settings panel opens, so the retouch section reads
    // fresh values rather than the ones loaded with the album.
    LaunchedEffect(showLiveSettings) {
        if (showLiveSettings) {
            viewModel.loadAlbumCloudRetouch(albumId)
        }
    }
    // While true, the swipe-back gesture is off and the floating actions act on selectedIds.
    var multiSelectMode by remember { mutableStateOf(false) }
    // Ids of the selected photos; the long-press callback replaces it with a single id, and the
    // grid can replace it wholesale.
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Opens the batch menu, which chains into the remove or cloud-delete confirmation.
    var showBatchMenu by remember { mutableStateOf(false) }
    var showRemoveConfirm by remember { mutableStateOf(false) }
    var showCloudDeleteConfirm by remember { mutableStateOf(false) }
    var showFailedDialog by remember { mutableStateOf(false) }
    var showStatusHelp by remember { mutableStateOf(false) }
    var showSessionReport by remember { mutableStateOf(false) }
    var showRepairDialog by remember { mutableStateOf(false) }
    var showVisibilityDialog by remember { mutableStateOf(false) }
    // A non-null value shows as a green banner under the header; here it is set from the
    // copy-links result.
    var noticeText by remember { mutableStateOf<String?>(null) }
    var showTimeBuckets by remember { mutableStateOf(false) }
    // Non-null while the poster dialog is open; the header supplies the URL and the dialog's
    // dismiss clears it.
    var posterUrl by remember { mutableStateOf<String?>(null) }
    // Shown on the camera card and edited in the compress section of the settings panel.
    val compressLevel by viewModel.compressLevel.collectAsStateWithLifecycle()
    val uploadToRetouch by viewModel.uploadToRetouch.collectAsStateWithLifecycle()
    val manualRetouchForced by viewModel.manualRetouchForced.collectAsStateWithLifecycle()
    // Config shown and edited in the retouch section; it is reloaded when the album changes or the
    // panel opens.
    val albumCloudRetouch by viewModel.albumCloudRetouch.collectAsStateWithLifecycle()
    val cloudRetouchSaving by viewModel.cloudRetouchSaving.collectAsStateWithLifecycle()
    val cloudRetouchPresets by viewModel.cloudRetouchPresets.collectAsStateWithLifecycle()
    val activityContext = LocalContext.current
    // Null when the context is not MainActivity; every call that needs the activity goes through
    // ?.let and is skipped in that case.
    val activity = remember { activityContext as? MainActivity }
    // Captured here because the gesture block below needs it to convert the swipe threshold from
    // dp to px.
    val screenDensity = LocalDensity.current
    // Scope handed to the lightbox so it can launch coroutines tied to this screen.
    val scope = rememberCoroutineScope()
    var lightboxZoomed by remember { mutableStateOf(false) }

    // Cached per items list because takenTimeOf can fall through to resolveLocalPhotoTakenTime
    // with the photo's uri; a null or 0 value means the taken time is unknown.
    val takenTimeById = remember(items) {
        items.associate { it.id to takenTimeOf(activityContext, it) }
    }
    // Photos with a known taken time come first in time order, the rest keep their order at the end
    val sortedItems = remember(items, takenTimeById, newestFirst) {
        // Null and 0 both count as undated. Example with times a=300, b=null, c=100: newestFirst
        // gives a, c, b; oldest first gives c, a, b.
        val (dated, undated) = items.partition { (takenTimeById[it.id] ?: 0L) != 0L }
        (if (newestFirst) {
            dated.sortedByDescending { takenTimeById[it.id] ?: 0L }
        } else {
            dated.sortedBy { takenTimeById[it.id] ?: 0L }
        }) + undated
    }
    // Applies only the status filter; the time bucket is applied in visibleItems below.
    val filteredItems = sortedItems.filter { matchesPhotoFilter(it, filter) }
    // Bucket applied without the status filter, so the grid can show what the bucket holds across
    // all statuses.
    val bucketItems = remember(sortedItems, timeBucket) {
        sortedItems.filter { inTimeBucket(takenTimeById, it, timeBucket) }
    }
    // Both status filter and time bucket applied; this is the list the lightbox pages through.
    val visibleItems = remember(filteredItems, timeBucket) {
        filteredItems.filter { inTimeBucket(takenTimeById, it, timeBucket) }
    }

    // The current round is new photos plus anything queued, uploading or failed; an older photo
    // that already succeeded is not part of it.
    val sessionItems = items.filter {
        it.isNewPhoto || it.status == PhotoLiveUploadStatus.UPLOADING ||
            it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.FAILED
    }
    val uploadSessionReport by viewModel.uploadSessionReport.collectAsStateWithLifecycle()
    // Counts are taken from sessionItems only, not from the whole album.
    val sessionUploading = sessionItems.count { it.status == PhotoLiveUploadStatus.UPLOADING }
    val sessionQueued = sessionItems.count { it.status == PhotoLiveUploadStatus.QUEUED }
    // matchesPhotoFilter with FAILED tests status == FAILED, so this equals a plain FAILED count.
    val sessionFailed = sessionItems.count { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
    // Failed items count as done, since they will not progress further without a retry.
    val sessionDone = sessionItems.count {
        it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
            matchesPhotoFilter(it, PhotoLiveFilter.FAILED)
    }
    // Denominator of the pill's done/total. Example: three new photos, one SUCCESS, one UPLOADING,
    // one QUEUED, gives done 1 and total 3, shown as 1/3.
    val sessionTotal = sessionItems.count {
        it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.UPLOADING ||
            it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
            it.status == PhotoLiveUploadStatus.FAILED
    }
    // Phase label of the first uploading item; null when none is uploading or its phase has no
    // label, such as CACHED or DISPLAYED.
    val uploadingPhaseLabel = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }
        ?.let { uploadPhaseLabel(it.phase) }
    val waitingQueue by viewModel.waitingQueue.collectAsStateWithLifecycle()
    // Maps each waitingQueue entry to its zero-based position; associate keeps the last pair for a
    // key, so a duplicate entry gets its later index.
    val queuePositions = remember(waitingQueue) {
        waitingQueue.withIndex().associate { it.value to it.index }
    }
    // Counts only UPLOADING items per phase, plus all QUEUED items. Example: two compressing, one
    // direct upload and three queued give "压缩中 2 · 直传中 1 · 排队 3". An empty result is a blank
    // string, and the pill logic then moves to its next case.
    val phaseSummary = remember(items) {
        buildList {
            countPhase(items, UploadPhase.COMPRESSING).takeIf { it > 0 }?.let { add("压缩中 $it") }
            countPhase(items, UploadPhase.CHECKING).takeIf { it > 0 }?.let { add("查重中 $it") }
            countPhase(items, UploadPhase.UPLOADING).takeIf { it > 0 }?.let { add("直传中 $it") }
            countPhase(items, UploadPhase.CONFIRMING).takeIf { it > 0 }?.let { add("确认中 $it") }
            items.count { it.status == PhotoLiveUploadStatus.QUEUED }.takeIf { it > 0 }?.let { add("排队 $it") }
        }.joinToString(" · ")
    }

    // The pointerInput keys restart the gesture block whenever the settings panel or multi-select
    // toggles, so the check below is evaluated again.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(showLiveSettings, multiSelectMode) {
                // Swipe right to go back, unless settings or multi-select are open
                if (!showLiveSettings && !multiSelectMode) {
                    // Sums horizontal movement over one drag: rightward adds, leftward subtracts,
                    // so back-and-forth motion has to net 80 dp to the right before it counts.
                    var dragTotal = 0f
                    val swipeThreshold = with(screenDensity) { 80.dp.toPx() }
                    detectHorizontalDragGestures(
                        onDragEnd = { dragTotal = 0f },
                        onDragCancel = { dragTotal = 0f },
                    ) { _, dragAmount ->
                        dragTotal += dragAmount
                        // Reset after firing, so a drag that continues has to cover another full
                        // threshold before onBack is called again.
                        if (dragTotal > swipeThreshold) {
                            onBack()
                            dragTotal = 0f
                        }
                    }
                }
            }
    ) {
        // topInset pushes the content below any system bar the caller reserves space for.
        Column(modifier = Modifier.fillMaxSize().padding(top = topInset)) {
            // The header gets two callbacks: one that opens the poster dialog with a URL and one
            // that shows the status help.
            AlbumWorkspaceHeader(
                albumId,
                albumName,
                viewModel,
                onBack,
                { posterUrl = it },
                { showStatusHelp = true },
            )
            Spacer(Modifier.height(4.dp))
            // The banner takes space in the column only while noticeText is non-null.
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

            // Counts across the whole album, unlike the session counts; these numbers feed the
            // camera card.
            val trackedCount = items.count {
                it.status == PhotoLiveUploadStatus.QUEUED || it.status == PhotoLiveUploadStatus.UPLOADING ||
                    it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
                    it.status == PhotoLiveUploadStatus.FAILED
            }
            // Failed is counted as finished here too, matching the session counting above.
            val finishedCount = items.count {
                it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED ||
                    it.status == PhotoLiveUploadStatus.FAILED
            }
            val failedCount = items.count { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
            val successCount = items.count { it.status == PhotoLiveUploadStatus.SUCCESS }
            // Progress of the first uploading item, 0 when nothing is uploading.
            val uploadingProgress = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }?.progress ?: 0
            val currentUpload = items.firstOrNull { it.status == PhotoLiveUploadStatus.UPLOADING }
            val currentPhaseLabel = currentUpload?.let { uploadPhaseLabel(it.phase) }
            val uploadingCount = items.count { it.status == PhotoLiveUploadStatus.UPLOADING }
            // Tracked covers exactly queued, uploading and the three finished statuses, so this
            // equals the QUEUED count. Example: tracked 10, finished 6, uploading 1 gives 3.
            // coerceAtLeast keeps it from going below 0.
            val pendingCount = (trackedCount - finishedCount - uploadingCount).coerceAtLeast(0)
            // Collected from mainViewModel and passed to the card; the REMOTE_SHOOT check below
            // uses the usbConnectionMode parameter instead.
            val usbMode by mainViewModel.usbConnectionMode.collectAsStateWithLifecycle()
            // Arguments are positional, so the order must match AlbumCameraCard's parameters. The
            // first lambda opens settings, the second the failed list, the third retries failed
            // uploads.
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
                    // Same open sequence as the grid's callback and the reconnect dialog: re-read
                    // the slot, collapse both sections, then show the panel.
                    cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                    categoryExpanded = false
                    retouchExpanded = false
                    showLiveSettings = true
                },
                { showFailedDialog = true },
                { viewModel.retryFailedUploads() },
                usbMode,
            )
            // The remote-shoot entry appears only in REMOTE_SHOOT mode with the camera connected.
            if (usbConnectionMode == UsbConnectionMode.REMOTE_SHOOT && cameraConnected) RemoteShootEntry(mainViewModel)
            Spacer(Modifier.height(6.dp))
            // Each filter gets its own LazyGridState, created on first use, so switching filters
            // brings back that filter's scroll position for as long as the remembered map lives.
            val gridState = gridStates.getOrPut(filter.name) { LazyGridState() }
            // Positional arguments again; the lambdas after onPick are, in order: open settings,
            // change filter, change bucket, toggle the bucket picker, replace the selection,
            // long-press select and open lightbox.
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
                    // Same open sequence as the camera card's settings lambda.
                    cameraReadSlot = storage.getAlbumCameraReadSlot(albumId)
                    categoryExpanded = false
                    retouchExpanded = false
                    showLiveSettings = true
                },
                { newFilter ->
                    timeBucketByFilter[filter.name] = timeBucket
                    // The current bucket is stored under the old filter name before the filter
                    // changes; swapping these lines would file it under the new name. Example: on
                    // ALL with bucket 5, choosing FAILED stores ALL→5 and restores FAILED's
                    // bucket, null if none was stored.
                    filter = newFilter
                    timeBucket = timeBucketByFilter[newFilter.name]
                },
                { bucket ->
                    timeBucket = bucket
                    // Writes both the live bucket and the map entry for the current filter, so a
                    // later filter switch can restore it.
                    timeBucketByFilter[filter.name] = bucket
                },
                { showTimeBuckets = it },
                { selectedIds = it },
                { id ->
                    multiSelectMode = true
                    // A long press starts multi-select with only that id, dropping any earlier
                    // selection.
                    selectedIds = setOf(id)
                },
                { item, index, count ->
                    lightboxItem = item
                    // Index and count come from the grid, which knows the list it showed.
                    lightboxIndex = index
                    lightboxCount = count
                },
            )
        }

        // Pill text: phase summary first, then uploading, waiting, failures, confirmation, last session report
        val pillText: String? = if (phaseSummary.isNotBlank()) {
            // Used while any uploading item is in a counted phase or anything is queued;
            // done/total and the failure count are appended to the phase summary.
            buildString {
                append(phaseSummary)
                // With no session items the done/total part is left out.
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
                // The phase label goes in full-width parentheses only when there is one.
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
            // Falls back to the last round's report; with no report pillText is null and the pill
            // is not drawn.
            uploadSessionReport?.let {
                "本轮入库 ${it.success} · 相册已有 ${it.skipped} · 失败 ${it.failed}"
            }
        }

        // Drawn over the content, aligned to the top below the inset.
        if (showUploadGuide) {
            UploadGuideBubble(
                {
                    // Persists the seen flag before hiding, so the LaunchedEffect at the top does
                    // not show the bubble again on a later visit.
                    context.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("upload_grid_v1", true)
                        .apply()
                    // Hides the bubble for this composition; the stored flag keeps it hidden from
                    // now on.
                    showUploadGuide = false
                },
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = topInset + 10.dp, end = 12.dp),
            )
        }
        // A long press dismisses the session report through the view model, whichever text is
        // showing.
        pillText?.let { text ->
            UploadSessionPill(
                text,
                {
                    // A tap goes to the failed list when there are failures, to the round's
                    // report while the pill shows it, and to the status help otherwise.
                    if (sessionFailed > 0) {
                        showFailedDialog = true
                    } else if (uploadSessionReport != null && text.startsWith("本轮入库")) {
                        showSessionReport = true
                    } else {
                        showStatusHelp = true
                    }
                },
                onLongPress = { viewModel.dismissUploadSessionReport() },
            )
        }
        // The copy-links lambda below ends multi-select but leaves selectedIds as they are.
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
                // Picks the selected items in the album's order, copies their links and shows the
                // result in the banner.
                val picked = items.filter { it.id in selectedIds }
                noticeText = copySelectedLinks(activityContext, picked)
                multiSelectMode = false
            },
            uploadScope,
            { viewModel.setUploadScope(it) },
        )
        // Both FTP flows are read here, only for the settings dialog below.
        val ftpServerRunning by mainViewModel.ftpServerRunning.collectAsStateWithLifecycle()
        val ftpCandidateIps by mainViewModel.ftpCandidateIps.collectAsStateWithLifecycle()
        // ConnectModeDialog is composed all the time and shown through visible. Its reconnect
        // action closes the panel and asks for confirmation when a camera is connected; otherwise
        // it reconnects at once when an activity exists. The camera read section gets
        // liveSettingsState so its button can close the panel, and the slot callback writes
        // storage before updating local state.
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
            cameraReadSection = { activity?.let { CameraReadButton(liveSettingsState, mainViewModel, it) } },
            onSelfCheck = { showSelfCheck = true },
            ftpCandidateIps = ftpCandidateIps,
            ftpPreferredIp = ftpPreferredIp,
            onFtpPreferredIpChange = { ip ->
                ftpPreferredIp = ip
                mainViewModel.setFtpPreferredIp(ip)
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

    // Closing the menu and opening a confirmation happen in the same click, so only one dialog is
    // up at a time.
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
            text = { Text("已选 ${selectedIds.size} 张") },
        )
    }
    // Removes every selected id from the album, whatever its status, then clears the selection and
    // leaves multi-select.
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
    // Only selected items that are uploaded (SUCCESS or SKIPPED) and have a positive remote id are
    // deleted. Example: 5 selected with 2 uploaded shows "将删除 2 张" and sends those 2.
    if (showCloudDeleteConfirm) {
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
    // Hide and show targets are each filtered with canChangeShareVisibility, and each button shows
    // how many photos it will change.
    if (showVisibilityDialog) {
        val selectedItems = items.filter { it.id in selectedIds }
        // The second argument is the hide flag, matching setShareVisibility(hideTargets, true)
        // below.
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
    // Lists every FAILED item; the 重试 button passes that whole list to retryUploads.
    if (showFailedDialog) {
        val failedItems = items.filter { matchesPhotoFilter(it, PhotoLiveFilter.FAILED) }
        // The panel body's own 关闭 and 全部重试 set these; the dialog acts on them here.
        val failedPanelDismissed = remember { mutableStateOf(false) }
        val failedPanelRetryingAll = remember { mutableStateOf(false) }
        val failedPanelRetryingItemId = remember { mutableStateOf<String?>(null) }
        // Runs when either flag changes: retry-all calls retryFailedItems and closes the dialog,
        // dismissal only closes it.
        LaunchedEffect(failedPanelDismissed.value, failedPanelRetryingAll.value) {
            if (failedPanelRetryingAll.value) viewModel.retryFailedItems()
            if (failedPanelDismissed.value || failedPanelRetryingAll.value) showFailedDialog = false
        }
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
                    // The body receives the three holders and writes them; this dialog acts on
                    // dismissed and retryingAll through the effect above.
                    AlbumWorkspaceBody(failedItems, viewModel, failedPanelDismissed, failedPanelRetryingAll, failedPanelRetryingItemId)
                    // Closes this dialog and opens the status help in the same click.
                    TextButton(onClick = {
                        showFailedDialog = false
                        showStatusHelp = true
                    }) { Text("状态说明") }
                    // Closes this dialog and opens the three-level repair dialog.
                    TextButton(onClick = {
                        showFailedDialog = false
                        showRepairDialog = true
                    }) { Text("修复上传") }
                }
            },
        )
    }
    // Declining, by button or outside tap, reopens the settings panel with the same open sequence,
    // returning the user to where the reconnect was asked.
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
    // The dialog's dismiss clears the info, which hides it until the next IP change event.
    ftpIpChangeInfo?.let { info ->
        FtpIpChangeDialog(info) { ftpIpChangeInfo = null }
    }
    // The self-check dialog gets mainViewModel and a close callback.
    if (showSelfCheck) {
        CameraSelfCheckDialog(mainViewModel) { showSelfCheck = false }
    }
    // Keep the open lightbox item in sync with the latest item list
    LaunchedEffect(items, lightboxItem?.id) {
        // Nothing to do when the lightbox is closed.
        val current = lightboxItem ?: return@LaunchedEffect
        val fresh = items.firstOrNull { it.id == current.id }
        // Replaced only when the list holds a different version of the same id; if the photo has
        // left the list, the lightbox keeps the copy it has.
        if (fresh != null && fresh != current) {
            lightboxItem = fresh
        }
    }
    // Opened from the header, the pill, and the failed dialog's 状态说明 button.
    if (showStatusHelp) {
        UploadStatusHelpDialog { showStatusHelp = false }
    }
    if (showSessionReport) {
        // Drawn only while a report exists; if the report was dismissed in the meantime, nothing
        // is shown although the flag stays true.
        uploadSessionReport?.let { UploadSessionReportDialog(it, viewModel::failureKindLabel) { showSessionReport = false } }
    }
    if (showRepairDialog) {
        // Opened from the failed dialog's 修复上传 button.
        UploadRepairDialog(albumId, viewModel) { showRepairDialog = false }
    }
    // The dialog's share action calls sharePoster for this album with the activity context.
    posterUrl?.let { url ->
        AlbumPosterDialog(url, { viewModel.sharePoster(albumId, activityContext) }) { posterUrl = null }
    }
    // Pages through visibleItems, so the lightbox follows the active filter and time bucket.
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
    // The view model sets a prompt item; this dialog shows while it is non-null.
    val visibilityPrompt by viewModel.shareVisibilityPrompt.collectAsStateWithLifecycle()
    visibilityPrompt?.let { promptItem ->
        val hide = !promptItem.remoteHidden
        // Label and message are chosen from the same remoteHidden value as the hide flag, so they
        // agree.
        val actionLabel = if (!promptItem.remoteHidden) "隐藏照片" else "恢复显示"
        // Confirming applies the change and then dismisses the prompt; cancel and outside tap only
        // dismiss.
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

// ── Main screen ───────────────────────────────────────────────────────────────

private fun readFilter1(t: MutableState<PhotoLiveFilter>) = t.value

/**
 * These named readers and writers only get or set the holder's value; the callbackNNN functions
 * below change screen state through them without being composables.
 */
private fun readFlag4(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag5(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag7(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag8(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readTime13(t: MutableState<Long?>) = t.value

/**
 * Tries sources in order: a positive dateTaken, then a time parsed from the filename, then one
 * resolved from the local uri. Example: dateTaken 0 and an unparsable filename leave the uri
 * lookup; null results if all three give nothing.
 */
private fun takenTimeOf(context: Context, item: PhotoLiveItem): Long? =
    item.dateTaken.takeIf { it > 0L }
        ?: parseFilenameTakenTime(item.filename)
        ?: resolveLocalPhotoTakenTime(context, item.uri)

// Buckets are 30 minutes wide; a null bucket matches every item.
private fun inTimeBucket(
    takenTimeById: Map<String, Long?>,
    item: PhotoLiveItem,
    timeBucket: Long?
): Boolean {
    // No bucket chosen means no time restriction.
    if (timeBucket == null) return true
    // A photo with no known taken time never matches a chosen bucket.
    val taken = takenTimeById[item.id] ?: return false
    // Integer division gives the bucket index. Example with the 30-minute width: a time of
    // 5,400,000 ms is bucket 3, matching a timeBucket of 3.
    val itemBucket = taken / BUCKET_MS
    return itemBucket == timeBucket
}

private fun readItem16(t: MutableState<PhotoLiveItem?>) = t.value

private fun readIndex19(t: MutableIntState) = t.intValue

private fun readIndex22(t: MutableIntState) = t.intValue

private fun readIndex26(t: MutableIntState) = t.intValue

private fun readFlag29(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag30(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag33(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag34(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag36(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag37(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag39(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag40(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag42(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag43(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFtpInfo45(t: MutableState<FtpIpChangedInfo?>) = t.value

private fun readFlag54(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag55(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readSelectedIds57(t: MutableState<Set<String>>): Set<String> = t.value

private fun readFlag60(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag61(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag63(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag64(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag66(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag67(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag69(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag70(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag72(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag73(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag75(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag76(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag78(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag79(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readText81(t: MutableState<String?>) = t.value

private fun readFlag84(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag85(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readText87(t: MutableState<String>) = t.value

private fun readFlag97(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag98(t: MutableState<Boolean>, v: Boolean) { t.value = v }

/**
 * Counts only items whose status is UPLOADING, so a queued item already in some phase is not
 * counted here.
 */
private fun countPhase(items: List<PhotoLiveItem>, phase: UploadPhase): Int =
    items.count { it.status == PhotoLiveUploadStatus.UPLOADING && it.phase == phase }

/**
 * Replaces the text held by the holder.
 */
fun callback139(text88: MutableState<String>, text: String) {
    text88.writeText88(text)
}

/**
 * Sets the holder to true.
 */
fun callback141(flag30: MutableState<Boolean>) {
    writeFlag73(flag30, true)
}

/**
 * Forwards to openLiveSettings without resumeInFlight, so the first flag holder is set to false.
 */
fun callback154(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    flag43: MutableState<Boolean>,
    flag33: MutableState<Boolean>,
    flag34: MutableState<Boolean>
) {
    openLiveSettings(listVm, storage, gridColumns, manageIndex, flag43, flag33, flag34)
}

/**
 * Sets the holder to true.
 */
fun callback156(flag30: MutableState<Boolean>) {
    writeFlag70(flag30, true)
}

/**
 * Asks the view model to resume queued uploads.
 */
fun callback158(listVm: PhotoLiveViewModel) {
    listVm.resumeQueuedUploads()
}

/**
 * Writes the given value into the holder.
 */
fun callback161(flag57: MutableState<Boolean>, on: Boolean) {
    writeFlag5(flag57, on)
}

fun callback163(flag57: MutableState<Boolean>, on: Boolean) {
    writeFlag8(flag57, on)
}

/**
 * Same as callback154 but with resumeInFlight true, so the first flag holder is set to true before
 * the panel opens.
 */
fun callback165(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    flag43: MutableState<Boolean>,
    flag33: MutableState<Boolean>,
    flag34: MutableState<Boolean>
) {
        openLiveSettings(listVm, storage, gridColumns, manageIndex, flag43, flag33, flag34, resumeInFlight = true)
}

/**
 * Picking the chip already active does nothing; otherwise it switches the filter and restores the
 * bucket stored for the new chip, or null if none.
 */
fun callback167(
    bucketByFilter: Map<String, Long?>,
    filter1: MutableState<PhotoLiveFilter>,
    takenTime13: MutableState<Long?>,
    chip: PhotoLiveFilter
) {
    if (readFilter1(filter1) != chip) {
        filter1.setFilter(chip)
        takenTime13.setTakenTime(bucketByFilter[chip.name])
    }
}

/**
 * Sets the live bucket and stores it under the current filter's name, like the bucket callback in
 * AlbumWorkspace.
 */
fun callback169(
    bucketByFilter: MutableMap<String, Long?>,
    takenTime13: MutableState<Long?>,
    filter1: MutableState<PhotoLiveFilter>,
    target: Long?
) {
    takenTime13.setTakenTime(target)
    bucketByFilter[readFilter1(filter1).name] = target
}

/**
 * Writes the given value into the holder.
 */
fun callback171(showImageMoreSheet: MutableState<Boolean>, v: Boolean) {
    writeFlag85(showImageMoreSheet, v)
}

fun callback173(selectedIds55: MutableState<Set<String>>, ids: Set<String>) {
    selectedIds55.setSelectedIds(ids)
}

/**
 * Turns selection on and adds the id to the existing set; an id already present leaves the set
 * unchanged.
 */
fun callback175(
    selectionMode54: MutableState<Boolean>,
    selectedIds55: MutableState<Set<String>>,
    id: String
) {
    writeFlag55(selectionMode54, true)
    selectedIds55.setSelectedIds(
        readSelectedIds57(selectedIds55) + id
    )
}

/**
 * Sets the target item and both int holders from the arguments in one call.
 */
fun callback177(
    imageMoreTarget16: MutableState<PhotoLiveItem?>,
    imageMoreRotationDegrees19: MutableIntState,
    imageMoreLandscapeBias22: MutableIntState,
    item: PhotoLiveItem,
    rotation: Int,
    landscapeBias: Int
) {
    imageMoreTarget16.setItem(item)
    imageMoreRotationDegrees19.setIndex20(rotation)
    imageMoreLandscapeBias22.setIndex23(landscapeBias)
}

/**
 * Closes the guide and persists the same preference key the main screen checks, so the guide stays
 * hidden afterwards.
 */
fun callback185(appCtx: Context, flag30: MutableState<Boolean>) {
    writeFlag30(flag30, false)
    appCtx.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
        .edit().putBoolean("upload_grid_v1", true).apply()
}

/**
 * Picks one action by priority. Example: pendingCount 2 sets flag30; with nothing pending but one
 * item awaiting confirmation, the filter switches to UPLOADING and the bucket is cleared;
 * otherwise flag72 is set.
 */
fun callback188(
    pendingCount: Int,
    items: List<PhotoLiveItem>,
    flag30: MutableState<Boolean>,
    filter1: MutableState<PhotoLiveFilter>,
    takenTime13: MutableState<Long?>,
    flag72: MutableState<Boolean>
) {
    when {
        pendingCount > 0 -> writeFlag70(flag30, true)
        items.any { it.phase == UploadPhase.AWAITING_CONFIRMATION } -> {
            filter1.setFilter(PhotoLiveFilter.UPLOADING)
            takenTime13.setTakenTime(null)
        }
        else -> writeFlag73(flag72, true)
    }
}

/**
 * Asks the view model to cancel the upload.
 */
fun callback190(listVm: PhotoLiveViewModel) {
    listVm.cancelUpload()
}

fun callback193(selectionMode54: MutableState<Boolean>, v: Boolean) {
    writeFlag55(selectionMode54, v)
}

fun callback195(selectedIds55: MutableState<Set<String>>, ids: Set<String>) {
    selectedIds55.setSelectedIds(ids)
}

/**
 * Sets the holder to true.
 */
fun callback197(flag60: MutableState<Boolean>) {
    writeFlag61(flag60, true)
}

fun callback199(flag78: MutableState<Boolean>) {
    writeFlag79(flag78, true)
}

/**
 * Saves the selected photos to the phone gallery with progress shown in text82. An empty selection
 * shows a toast and returns before touching any state.
 */
fun callback204(
    items: List<PhotoLiveItem>,
    context: Context,
    selectedIds55: MutableState<Set<String>>,
    text82: MutableState<String?>,
    selectionMode54: MutableState<Boolean>
) {
    // The selection is read once here; later changes to selectedIds do not affect this save.
    val toSave = items.filter { it.id in readSelectedIds57(selectedIds55) }
    if (toSave.isEmpty()) {
        Toast.makeText(context, "请先选择照片", Toast.LENGTH_SHORT).show()
        return
    }
    // Shows 0 of N before the first progress callback arrives.
    text82.writeText82("准备保存 0/${toSave.size}")
    // onProgress rewrites the text with index/total; onDone clears the text, shows a toast that
    // mentions failures when there are any, clears the selection and ends selection mode.
    downloadItemsToGallery(
        context = context,
        items = toSave,
        onProgress = { index, total ->
            text82.writeText82("正在保存 $index/$total…")
        },
        onDone = { saved, failed ->
            text82.writeText82(null)
            val msg = if (failed > 0) "已保存 $saved 张，$failed 张失败" else "已保存 $saved 张到手机相册"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            selectedIds55.setSelectedIds(emptySet())
            writeFlag55(selectionMode54, false)
        }
    )
}

/**
 * Forwards the new scope to the view model.
 */
fun callback206(vm: PhotoLiveViewModel, scope: UploadQuickScope) {
    vm.setUploadScope(scope)
}

/**
 * Forwards the mode change to the view model together with the activity.
 */
fun callback208(viewModel: MainViewModel, activity: MainActivity, mode: UsbConnectionMode) {
    viewModel.setUsbConnectionMode(mode, activity)
}

fun callback210(viewModel: MainViewModel, on: Boolean) {
    viewModel.setFtpCameraEnabled(on)
}

/**
 * Sets the holder to false.
 */
fun callback212(showSettings34: MutableState<Boolean>) {
    writeFlag34(showSettings34, false)
}

/**
 * Reloads categories, sets the page holder from the stored camera read slot for the given key,
 * writes both flags, and sets showSettings last, after everything else is in place.
 */
private fun openLiveSettings(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    focusWifiSsid: MutableState<Boolean>,
    focusWifiPassword: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    resumeInFlight: Boolean = false
) {
    listVm.loadCategories(true)
    manageIndex.setIndex27(storage.getAlbumCameraReadSlot(gridColumns))
    // The first flag holder takes the resumeInFlight argument; the second is reset to false.
    writeFlag40(focusWifiSsid, resumeInFlight)
    writeFlag43(focusWifiPassword, false)
    writeFlag34(showSettings, true)
}

/**
 * Persists the slot for this key first, then updates the holder, so a re-read from storage matches
 * what is shown.
 */
fun onCameraReadSlotChanged(
    storage: LocalStorage,
    slot: Int,
    selectedSlot: androidx.compose.runtime.MutableIntState,
    value: Int
) {
    storage.setAlbumCameraReadSlot(slot, value)
    setSelectedSlot(selectedSlot, value)
}

/**
 * The panel is closed on both paths. A camera read starts only in MTP mode with camera read
 * enabled; any other case shows the USB prompt instead.
 */
fun onCameraReadRequested(
    usbMode: UsbConnectionMode,
    cameraReadEnabled: Boolean,
    mainViewModel: MainViewModel,
    activity: MainActivity?,
    panelVisible: androidx.compose.runtime.MutableState<Boolean>,
    usbPromptVisible: androidx.compose.runtime.MutableState<Boolean>
) {
    if (usbMode == UsbConnectionMode.MTP && cameraReadEnabled) {
        setPanelVisible(panelVisible, false)
        mainViewModel.requestAlbumCameraRead(activity)
    } else {
        setPanelVisible(panelVisible, false)
        setUsbPromptVisible(usbPromptVisible, true)
    }
}

/**
 * The callbacks are remembered with the view model or holder as key, so UploadModeSettings gets
 * the same lambda instances across recompositions.
 */
@Composable
fun LiveSettingsSection(
    liveUploadMode: PhotoLiveUploadMode,
    photoLiveItems: List<PhotoLiveItem>,
    selectedCategoryId: Int?,
    photoLiveEnabled: Boolean,
    photoLiveViewModel: PhotoLiveViewModel,
    liveSettingsOpen: MutableState<Boolean>
) {
    LiveSettingsCard {
        val onUploadModeChanged = remember(photoLiveViewModel) {
            photoLiveViewModel::setUploadMode
        }
        val onCategorySelected = remember(photoLiveViewModel) {
            { categoryId: Int? -> photoLiveViewModel.setSelectedCategory(categoryId) }
        }
        // Writes straight into the caller's holder, which is how the caller sees the open state
        // change.
        val onLiveSettingsToggle = remember(liveSettingsOpen) {
            { open: Boolean -> setLiveSettingsOpen(liveSettingsOpen, open) }
        }
        UploadModeSettings(
            mode = liveUploadMode,
            items = photoLiveItems,
            selectedCategoryId = selectedCategoryId,
            enabled = photoLiveEnabled,
            onUploadModeChanged = onUploadModeChanged,
            onCategorySelected = onCategorySelected,
            liveSettingsOpen = isLiveSettingsOpen(liveSettingsOpen),
            onLiveSettingsToggle = onLiveSettingsToggle
        )
    }
}

/**
 * The quality is read from the State during composition, so a change to it recomposes this
 * section.
 */
@Composable
fun QualitySection(
    photoLiveViewModel: PhotoLiveViewModel,
    photoLiveQuality: State<String>
) {
    val onQualityChanged = remember(photoLiveViewModel) {
        photoLiveViewModel::setUploadQuality
    }
    UploadQualitySettings(
        quality = currentQuality(photoLiveQuality),
        onQualityChanged = onQualityChanged
    )
}

/**
 * Reads each State during composition and hands the settings plain values plus remembered
 * callbacks; saves go to the slot key passed in.
 */
@Composable
fun RetouchSection(
    retouchOptionOn: MutableState<Boolean>,
    photoLiveViewModel: PhotoLiveViewModel,
    photoLiveSelectedSlotKey: Int,
    retouchConfig: State<AlbumCloudRetouchConfig>,
    retouchUploadEnabled: State<Boolean>,
    retouchUploadAutoSave: State<Boolean>,
    retouchUploadLocked: State<Boolean>,
    retouchPresets: State<List<CloudRetouchPreset>>
) {
    UploadRetouchSettings(
        retouchUploadEnabled = isRetouchUploadEnabled(retouchUploadEnabled),
        retouchOptionOn = isRetouchOptionOn(retouchOptionOn),
        onRetouchOptionChanged = remember(retouchOptionOn) {
            { option -> setRetouchOptionOn(retouchOptionOn, option) }
        },
        retouchBeforeUpload = isRetouchAutoSave(retouchUploadAutoSave),
        retouchConfig = retouchConfig(retouchConfig),
        retouchPresetSyncing = isRetouchLocked(retouchUploadLocked),
        onRetouchSave = remember(photoLiveViewModel, photoLiveSelectedSlotKey) {
            { autoSave, mode, presetCode, paramsJson ->
                photoLiveViewModel.saveCloudRetouchConfig(
                    photoLiveSelectedSlotKey,
                    autoSave,
                    mode,
                    presetCode,
                    paramsJson
                )
            }
        },
        retouchPresets = retouchPresets(retouchPresets),
        onRetouchPresetsLoad = remember(photoLiveViewModel) {
            { mode -> photoLiveViewModel.loadCloudRetouchPresets(mode) }
        },
        onRetouchBeforeUploadChanged = remember(
            photoLiveViewModel,
            retouchConfig,
            photoLiveSelectedSlotKey
        ) {
            { enabled ->
                photoLiveViewModel.setUploadToRetouch(enabled)
                // Turning upload-time retouch on also saves the current config with the auto-save
                // flag false, but only when that config is enabled; turning it off only updates
                // the flag.
                if (enabled) {
                    // Read at call time from the State, so the latest loaded config is saved and
                    // not the one captured when the lambda was made.
                    val config = retouchConfig(retouchConfig)
                    if (config?.enabled == true) {
                        photoLiveViewModel.saveCloudRetouchConfig(
                            photoLiveSelectedSlotKey,
                            false,
                            config.mode,
                            config.preset,
                            config.paramsJson
                        )
                    }
                }
            }
        }
    )
}

/**
 * Sets the holder to false.
 */
fun onConfirmDismissed(state: androidx.compose.runtime.MutableState<Boolean>) {
    setConfirmVisible(state, false)
}

/**
 * Counts how many selected ids appear in items and reports the rest as outside the current filter.
 * Example: 5 selected with 3 present shows "其中 2 张在当前筛选之外".
 */
@Composable
fun SelectionSummary(
    items: List<PhotoLiveItem>,
    selectedIds: MutableState<Set<String>>
) {
    val selected = selectedIds(selectedIds)
    val selectedCount = selected.size
    val hiddenSelectedCount = items.count { it.id in selected }
    val hiddenNotice = if (hiddenSelectedCount < selectedCount) {
        "，其中 ${selectedCount - hiddenSelectedCount} 张在当前筛选之外。"
    } else {
        "。"
    }
    Text(
        "已选 ${selected.size} 张${hiddenNotice}上传中、排队中和待确认的照片会保留。"
    )
}

/**
 * A selection overload with its own state: delete options lead to a local-cache or cloud
 * confirmation, and a visibility dialog makes photos public or hidden.
 */
@Composable
fun AlbumWorkspace(
    mainViewModel: MainViewModel,
    photoLiveViewModel: PhotoLiveViewModel,
    albumId: Int,
    photos: List<PhotoLiveItem>
) {
    var selectionActive by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var deleteOptionsVisible by remember { mutableStateOf(false) }
    var deleteLocalConfirmVisible by remember { mutableStateOf(false) }
    var deleteCloudConfirmVisible by remember { mutableStateOf(false) }
    var visibilityDialogVisible by remember { mutableStateOf(false) }
    // Recomputed on each recomposition from the current photos, so a selected id no longer in
    // photos drops out.
    val selectedPhotos = photos.filter { it.id in selectedIds }

    // Closes the visibility dialog, then drops the changed items from the selection once the update succeeded.
    fun applyVisibility(items: List<PhotoLiveItem>, visible: Boolean) {
        visibilityDialogVisible = false
        // The view model receives a hidden flag, so visible is negated: public passes false, hide
        // passes true.
        photoLiveViewModel.setItemsVisibility(items, !visible) { changed, _, error ->
            if (error == null && changed > 0) {
                // Only the items this call changed leave the selection; selection mode ends when
                // nothing is left.
                selectedIds = selectedIds - items.map { it.id }.toSet()
                if (selectedIds.isEmpty()) {
                    selectionActive = false
                }
            }
        }
    }

    // Two choices, each closing this dialog and opening its own confirmation.
    if (deleteOptionsVisible) {
        AlertDialog(
            onDismissRequest = { deleteOptionsVisible = false },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = {
                        deleteOptionsVisible = false
                        deleteLocalConfirmVisible = true
                    }) { Text("清理本机缓存") }
                    TextButton(onClick = {
                        deleteOptionsVisible = false
                        deleteCloudConfirmVisible = true
                    }) { Text("移入云端回收站") }
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteOptionsVisible = false }) { Text("取消") }
            }
        )
    }

    // Clears local copies for the selected ids, then clears the selection at once without waiting
    // for the result.
    if (deleteLocalConfirmVisible) {
        AlertDialog(
            onDismissRequest = { deleteLocalConfirmVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    photoLiveViewModel.clearAlbumLocalPhotos(albumId, mainViewModel, selectedIds)
                    selectedIds = emptySet()
                    selectionActive = false
                    deleteLocalConfirmVisible = false
                }) { Text("清理") }
            },
            dismissButton = {
                TextButton(onClick = { deleteLocalConfirmVisible = false }) { Text("取消") }
            }
        )
    }

    // The dialog closes on click, but the selection is cleared only when the callback reports no
    // error; the button is disabled with nothing selected.
    if (deleteCloudConfirmVisible) {
        AlertDialog(
            onDismissRequest = { deleteCloudConfirmVisible = false },
            text = {
                Text("将 ${selectedPhotos.size} 张已上传照片移入云端回收站，并清理这批照片的本机缓存。")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        photoLiveViewModel.deleteItems(selectedPhotos, mainViewModel) { _, _, error ->
                            if (error == null) {
                                selectedIds = emptySet()
                                selectionActive = false
                            }
                        }
                        deleteCloudConfirmVisible = false
                    },
                    enabled = selectedPhotos.isNotEmpty()
                ) { Text("移入回收站") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCloudConfirmVisible = false }) { Text("取消") }
            }
        )
    }

    // Confirm makes the photos public, dismiss hides them; both go through applyVisibility.
    if (visibilityDialogVisible) {
        AlertDialog(
            onDismissRequest = { visibilityDialogVisible = false },
            confirmButton = {
                TextButton(onClick = { applyVisibility(selectedPhotos, true) }) { Text("公开") }
            },
            dismissButton = {
                TextButton(onClick = { applyVisibility(selectedPhotos, false) }) { Text("隐藏") }
            }
        )
    }
}

// Body of the album workspace's failed-photo section, with its summary lines, actions and per-item rows.
// Members used here but declared elsewhere in this file:
// fun albumCountEntryLabel(it: Map.Entry<*, *>): CharSequence
// fun albumNameLabel(it: String): CharSequence
// fun onDismissClicked(state: MutableState<*>): Unit
// fun onRetryAllClicked(state: MutableState<*>): Unit
// fun onItemRetryClicked(model: PhotoLiveViewModel, item: PhotoLiveItem, state: MutableState<*>): Unit
// fun failureGroupLabel(kind: UploadFailureKind): String
// val albumFailedWorkspaceDismissLabel, albumFailedWorkspaceRetryAllLabel, albumFailedWorkspaceRetryItemLabel: String
@Composable
internal fun AlbumWorkspaceBody(
    failedItems: List<PhotoLiveItem>,
    model: PhotoLiveViewModel,
    dismissed: MutableState<Boolean>,
    retryingAll: MutableState<Boolean>,
    retryingItemId: MutableState<String?>,
) {
    // Height is capped at 360 dp with its own scroll, because the body sits inside an
    // AlertDialog's text area.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // With no failures only the message is shown; the item loop below then draws nothing.
        if (failedItems.isEmpty()) {
            Text(
                "当前没有失败照片",
                fontSize = 13.sp,
            )
        } else {
            // Retryable means the item's retryable flag is set and it is not corrupted; the same
            // test gates each row's retry button.
            val retryableCount = failedItems.count { it.retryable && !it.isCorrupted }
            Text(
                "可重试 $retryableCount 张；额度/实名/相册满/坏片需先处理",
                fontSize = 11.sp,
                color = Color(0xFF6B7280),
            )
            // eachCount keeps groups in the order they first appear. Example: NETWORK, QUOTA,
            // SERVER gives "同步失败 2 · 空间不足 1".
            val countsByLabel = failedItems.groupingBy { failureGroupLabel(it.failureKind) }.eachCount()
            Text(
                countsByLabel.entries.joinToString(" · ") { formatCountEntry(it) },
                fontSize = 11.sp,
                color = Color(0xFF374151),
                modifier = Modifier.padding(top = 4.dp),
            )
            // One advice line per group present, taken from failureGroupAction.
            Text(
                countsByLabel.keys.joinToString("；") { formatFailureGroup(it) },
                fontSize = 10.sp,
                color = Color(0xFF6B7280),
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Sets the dismissed holder; the host's LaunchedEffect then closes the dialog.
                TextButton(onClick = { onDismissClicked(dismissed) }) {
                    Text(albumFailedWorkspaceDismissLabel)
                }
                // Sets the retry-all holder; the host's effect calls retryFailedItems and closes
                // the dialog.
                TextButton(onClick = { onRetryAllClicked(retryingAll) }) {
                    Text(albumFailedWorkspaceRetryAllLabel)
                }
            }
        }
        for (item in failedItems) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
            ) {
                Text(item.filename, fontSize = 12.sp, maxLines = 2)
                // A missing reason shows the fallback text "未知原因".
                Text(
                    item.failReason ?: "未知原因",
                    fontSize = 11.sp,
                    color = Color(0xFFB91C1C),
                    modifier = Modifier.padding(top = 2.dp),
                )
                Text(
                    buildString {
                        // Group label first, then the view model's label for the failure kind.
                        append(failureGroupLabel(item.failureKind))
                        append(" · ")
                        append(model.failureKindLabel(item.failureKind))
                        // The retry count is shown only after at least one failure.
                        if (item.retryCount > 0) append(" · 已失败 ${item.retryCount} 次")
                        if (!item.retryable) append(" · 需先处理")
                    },
                    fontSize = 10.sp,
                    color = Color(0xFF9CA3AF),
                    modifier = Modifier.padding(top = 2.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Items that cannot be retried get no button, so the row stays without an
                    // action.
                    if (item.retryable && !item.isCorrupted) {
                        TextButton(onClick = { onItemRetryClicked(model, item, retryingItemId) }) {
                            Text(albumFailedWorkspaceRetryItemLabel)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The count is shown as a whole number whatever Number type the map holds.
 */
fun formatCountEntry(it: Map.Entry<String, Number>): CharSequence = "${it.key} ${it.value.toInt()}"

/**
 * Appends the group's advice; a label failureGroupAction does not list gets its else text.
 */
fun formatFailureGroup(it: String): CharSequence = "${it}：${failureGroupAction(it)}"

/**
 * Sets the confirm holder to true.
 */
fun showConfirm(confirmVisible: MutableState<Boolean>) {
    setConfirmVisible(confirmVisible, true)
}

/**
 * Sets the retry-confirm holder to true.
 */
fun showConfirmRetry(confirmRetryVisible: MutableState<Boolean>) {
    setConfirmRetryVisible(confirmRetryVisible, true)
}

/**
 * Closes the menu first, then retries the one item.
 */
fun retrySingleItem(model: PhotoLiveViewModel, item: PhotoLiveItem, retryMenuVisible: MutableState<Boolean>) {
    setRetryMenuVisible(retryMenuVisible, false)
    model.retryItem(item)
}

// Retries only when at least one item is retryable and not corrupted; otherwise the button just closes.
@Composable
fun RetryFailedButton(items: List<PhotoLiveItem>, model: PhotoLiveViewModel, retryMenuVisible: MutableState<Boolean>) {
    // The same retryable test runs in onClick and for the label, so the label and the action agree
    // for a given list.
    TextButton(onClick = {
        setRetryMenuVisible(retryMenuVisible, false)
        if (items.any { it.retryable && !it.isCorrupted }) {
            model.retryFailedItems()
        }
    }) {
        Text(if (items.any { it.retryable && !it.isCorrupted }) "重试可恢复项" else "关闭")
    }
}

@Composable
fun RetryMenuCloseButton(retryMenuVisible: MutableState<Boolean>) {
    TextButton(onClick = { setRetryMenuVisible(retryMenuVisible, false) }) {
        Text("取消")
    }
}

/**
 * Closes the given settings holder and then opens the live settings in one step.
 */
fun closeSettingsAndOpenLiveSettings(
    settingsVisible: MutableState<Boolean>,
    model: PhotoLiveViewModel,
    storage: LocalStorage,
    index: Int,
    page: MutableIntState,
    first: MutableState<Boolean>,
    second: MutableState<Boolean>,
    third: MutableState<Boolean>,
) {
    setSettingsVisible(settingsVisible, false)
    openLiveSettings(model, storage, index, page, first, second, third)
}

/**
 * Closes the panel whose holder is passed, then asks for a camera read with this activity;
 * AlbumWorkspace passes its liveSettingsState here.
 */
@Composable
fun CameraReadButton(settingsVisible: MutableState<Boolean>, model: MainViewModel, activity: MainActivity) {
    TextButton(onClick = {
        setSettingsVisible(settingsVisible, false)
        model.requestAlbumCameraRead(activity)
    }) {
        Text("读取相机")
    }
}

/**
 * Closes the given holder and opens the live settings with the same arguments as
 * closeSettingsAndOpenLiveSettings.
 */
@Composable
fun LiveSettingsButton(
    settingsVisible: MutableState<Boolean>,
    model: PhotoLiveViewModel,
    page: MutableIntState,
    storage: LocalStorage,
    index: Int,
    first: MutableState<Boolean>,
    second: MutableState<Boolean>,
    third: MutableState<Boolean>,
) {
    TextButton(onClick = {
        setSettingsVisible(settingsVisible, false)
        openLiveSettings(model, storage, index, page, first, second, third)
    }) {
        Text("直播设置")
    }
}

/**
 * Sets the FTP info to null.
 */
fun clearFtpInfo(ftpInfo: MutableState<FtpIpChangedInfo?>) {
    setFtpInfo(ftpInfo, null)
}

fun hideConfirm(confirmVisible: MutableState<Boolean>) {
    setConfirmVisible(confirmVisible, false)
}

fun hideConfirmRetry(confirmRetryVisible: MutableState<Boolean>) {
    setConfirmRetryVisible(confirmRetryVisible, false)
}

/**
 * Sets the text to null.
 */
fun clearSearchText(searchText: MutableState<String?>) {
    setSearchText(searchText, null)
}

fun onItemSelected(selectedItem: MutableState<PhotoLiveItem>, item: PhotoLiveItem) {
    setSelectedItem(selectedItem, item)
}

fun onIndexSelected(selectedIndex: MutableIntState, index: Int) {
    setSelectedIndex(selectedIndex, index)
}

fun onSelectionEnabledChanged(selectionEnabled: MutableState<Boolean>, enabled: Boolean) {
    setSelectionEnabled(selectionEnabled, enabled)
}

@Composable
fun ShareVisibilityTitle(title: String) {
    Text(title)
}

@Composable
fun ShareVisibilityMessage(hide: Boolean) {
    Text(
        if (hide) "确认后，观众将在分享页看不到这张照片。"
        else "确认后，观众可在分享页看到这张照片。"
    )
}

/**
 * Dismisses the prompt first, then sets visibility for the one item with no result callback.
 */
@Composable
fun ShareVisibilityConfirmButton(model: PhotoLiveViewModel, item: PhotoLiveItem, hide: Boolean, label: String) {
    TextButton(onClick = {
        model.dismissShareVisibilityPrompt()
        model.setItemsVisibility(listOf(item), hide, null)
    }) {
        Text(label)
    }
}

/**
 * Only calls openAlbumWorkspaceQuickSettings on the model; the screen reacts through whatever that
 * call emits.
 */
@Composable
private fun AlbumWorkspaceSettingsButton(model: PhotoLiveViewModel) {
    TextButton(
        onClick = model::openAlbumWorkspaceQuickSettings,
    ) {
        Text(
            text = "设置",
            color = Color(0xFF38BDF8),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun UploadStatusHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = "知道了",
                    color = Color(0xFF38BDF8),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        title = {
            Text(text = "上传状态说明")
        },
        text = {
            // One line per phase that shows a label on the tile
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Iterates in the enum's declared order, skipping phases whose label is null.
                UploadPhase.entries.forEach { phase ->
                    uploadPhaseLabel(phase)?.let { label ->
                        Text(text = label, fontSize = 13.sp)
                    }
                }
            }
        },
    )
}

/**
 * Must be called inside a Box, since it aligns itself to the bottom center; bottomPaddingDp lifts
 * it clear of content at the bottom, 66 dp by default.
 */
@Composable
fun BoxScope.UploadSessionPill(
    text: String,
    onClick: () -> Unit,
    bottomPaddingDp: Int = 66,
    onLongPress: (() -> Unit)? = null,
) {
    // With onLongPress null, combinedClickable gets no long-click handler, so only taps respond.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = bottomPaddingDp.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xE6111827))
            .combinedClickable(
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kept to one line, so long summaries are cut off.
        Text(
            text = text,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun UploadGuideBubble(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its alignment and padding wrap the bubble's own
    // styling.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF2F3F4F6))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "三个动作就够",
            color = Color(0xFF111827),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(6.dp))
        GuideLine("点照片下方的「上传」= 传这一张；点照片本身 = 看大图")
        GuideLine("上传中方格会被蓝色水位填满，水位就是这张的进度")
        GuideLine("底部胶囊：单击看上传状态，长按停止本轮")
        Spacer(Modifier.height(4.dp))
        // The dismiss text is its own clickable area, aligned to the right end.
        Text(
            text = "知道了",
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onDismiss)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(0xFF2563EB),
            fontSize = 12.sp,
        )
    }
}

/**
 * A when expression over an enum must be exhaustive, so a new UploadPhase entry needs a branch
 * here; null means the phase shows no label.
 */
fun uploadPhaseLabel(phase: UploadPhase): String? =
    when (phase) {
        UploadPhase.CACHED -> null
        UploadPhase.QUEUED -> "排队中"
        UploadPhase.COMPRESSING -> "压缩中"
        UploadPhase.CHECKING -> "查重中"
        UploadPhase.UPLOADING -> "上传中"
        UploadPhase.CONFIRMING -> "服务器确认中"
        UploadPhase.AWAITING_CONFIRMATION -> "待服务器确认"
        UploadPhase.SERVER_PROCESSING -> "云端处理中"
        UploadPhase.DISPLAYED -> null
        UploadPhase.FAILED -> "失败"
    }

@Composable
private fun GuideLine(text: String) {
    Text(
        text,
        color = Color(0xFF4B5563),
        fontSize = 12.sp,
        modifier = Modifier.padding(vertical = 2.dp)
    )
}

/** 上传状态帮助单行 */
@Composable
fun UploadStatusHelpRow(title: String, desc: String) {
    // One row: the title in dark text with the description below it in smaller gray text.
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = Color(0xFF111827), fontSize = 13.sp)
        Text(
            desc,
            color = Color(0xFF6B7280),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

/**
 * Groups failure kinds into six labels; failureGroupAction matches on these exact strings, so
 * changing a label here requires the same change there.
 */
fun failureGroupLabel(kind: UploadFailureKind): String = when (kind) {
    UploadFailureKind.QUOTA, UploadFailureKind.ALBUM_FULL, UploadFailureKind.CATEGORY_FULL -> "空间不足"
    UploadFailureKind.NETWORK, UploadFailureKind.SERVER, UploadFailureKind.DUPLICATE_CHECK, UploadFailureKind.UNKNOWN -> "同步失败"
    UploadFailureKind.REALNAME -> "账号问题"
    UploadFailureKind.FILE_CORRUPTED -> "读取失败"
    UploadFailureKind.CANCELLED -> "已取消"
    UploadFailureKind.NONE -> "其他"
}

/**
 * Strings not listed, including "其他", get the generic advice.
 */
private fun failureGroupAction(group: String): String = when (group) {
    "空间不足" -> "清理空间 / 升级 / 换分类"
    "同步失败" -> "可直接重试"
    "账号问题" -> "先完成实名或开通权限"
    "读取失败" -> "重新导入或删除坏片"
    "已取消" -> "需要时手动重传"
    else -> "查看失败原因"
}

/**
 * 上传修复弹窗：从轻到重三档
 * - 1 重新对账（推荐，最安全）
 * - 2 清理上传缓存
 * - 3 重置未完成项
 */
@Composable
private fun UploadRepairDialog(
    albumId: Int,
    model: PhotoLiveViewModel,
    onDismiss: () -> Unit
) {
    // Each option runs its action and then closes the dialog; option 3 goes through
    // resetUnfinishedAndDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { uploadRepairDialogButton(onDismiss) },
        title = repairDialogTitle,
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "如果照片卡在上传中、状态未知，或云端已上传但本地显示失败，按从轻到重选择：",
                    color = Color(0xFF6B7280),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
                // 档 1：重新对账（推荐、最安全）
                UploadRepairOption(
                    title = "1. 重新对账（推荐）",
                    desc = "只把本地状态和云端对齐，不删照片、不清缓存。",
                    onClick = {
                        model.repairByReconcile(albumId)
                        onDismiss()
                    }
                )
                // 档 2：清理上传缓存
                UploadRepairOption(
                    title = "2. 清理上传缓存",
                    desc = "清掉断点/重试计数/分片状态，保留照片文件和当前列表。",
                    onClick = {
                        model.clearUploadCache(albumId)
                        onDismiss()
                    }
                )
                // 档 3：重置未完成项
                UploadRepairOption(
                    title = "3. 重置未完成项",
                    desc = "把失败/排队/中断项恢复为待上传，并清上传缓存；已成功照片不变。",
                    onClick = { resetUnfinishedAndDismiss(model, albumId, onDismiss) }
                )
                Text(
                    "提示：重置前请先停止当前上传；已上传成功的照片不会被删除。",
                    color = Color(0xFF9CA3AF),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    )
}

@Composable
private fun uploadSessionReportCloseButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("关闭") }
}

@Composable
internal fun UploadReportRow(label: String, ms: Long, totalMs: Long) {
    // A zero or negative time draws nothing, so phases that took no time are left out.
    if (ms <= 0L) return
    // Integer percent, truncated. Example: ms 1,500 of 6,000 gives 25%; a total of 0 gives 0%.
    val pct = if (totalMs > 0) (ms * 100 / totalMs) else 0L
    Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color(0xFF6B7280), fontSize = 11.sp, modifier = Modifier.width(36.dp))
        Text(
                formatReportDuration(ms),
                color = Color(0xFF111827),
                fontSize = 11.sp,
                modifier = Modifier.width(72.dp)
        )
        Text("$pct%", color = Color(0xFF6B7280), fontSize = 11.sp)
    }
}

internal fun formatReportDuration(ms: Long): String {
    // Zero or negative time prints as 0 seconds.
    if (ms <= 0L) return "0 秒"
    // Under a minute: one decimal, with Locale.US keeping the decimal point a dot. Example: 45,300
    // ms gives "45.3 秒".
    if (ms < 60_000L) return String.format(Locale.US, "%.1f 秒", ms / 1000.0)
    val minutes = ms / 60_000L
    // Whole minutes and leftover whole seconds, truncated. Example: 125,900 ms gives "2 分 5 秒".
    val seconds = (ms % 60_000L) / 1000L
    return "$minutes 分 $seconds 秒"
}

internal fun formatReportSpeed(bytesPerSec: Long): String {
    if (bytesPerSec <= 0L) return "—"
    // Divides by 1024 twice. Example: 1,572,864 bytes per second gives "1.50 MB/s"; zero or
    // negative gives a dash.
    return String.format(Locale.US, "%.2f MB/s", bytesPerSec / 1024.0 / 1024.0)
}

internal fun formatReportSize(bytes: Long): String {
    if (bytes <= 0L) return "—"
    // Under 1 MiB shows whole KB, truncated: 512,000 bytes gives "500 KB"; larger sizes give one
    // decimal MB, so 3,145,728 gives "3.0 MB".
    if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
    return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
}

// ── 上文各段按名字调用的状态读写与标签 ──

private val repairDialogTitle: @Composable () -> Unit = { Text("上传修复") }

/**
 * Button labels for the failed-photo body.
 */
private const val albumFailedWorkspaceDismissLabel = "关闭"
private const val albumFailedWorkspaceRetryAllLabel = "全部重试"
private const val albumFailedWorkspaceRetryItemLabel = "重试"

/**
 * Sets dismissed to true; only the host's effect reacts to it.
 */
private fun onDismissClicked(state: MutableState<Boolean>) { state.value = true }

/**
 * Sets retry-all to true; the host's effect retries and closes.
 */
private fun onRetryAllClicked(state: MutableState<Boolean>) { state.value = true }

/**
 * Records which item is being retried before starting the retry.
 */
private fun onItemRetryClicked(model: PhotoLiveViewModel, item: PhotoLiveItem, state: MutableState<String?>) {
    state.value = item.id
    model.retryItem(item)
}

/** 照片是否属于状态筛选：未上传含排队，已上传含相册已有（跳过）。 */
internal fun matchesPhotoFilter(item: PhotoLiveItem, filter: PhotoLiveFilter): Boolean = when (filter) {
    // A when expression over the enum, so a new PhotoLiveFilter entry needs a branch here.
    PhotoLiveFilter.ALL -> true
    PhotoLiveFilter.PENDING -> item.status == PhotoLiveUploadStatus.PENDING || item.status == PhotoLiveUploadStatus.QUEUED
    PhotoLiveFilter.UPLOADING -> item.status == PhotoLiveUploadStatus.UPLOADING
    PhotoLiveFilter.UPLOADED -> item.status == PhotoLiveUploadStatus.SUCCESS || item.status == PhotoLiveUploadStatus.SKIPPED
    PhotoLiveFilter.FAILED -> item.status == PhotoLiveUploadStatus.FAILED
}

/** 复制所选照片的分享链接，返回给提示条的文字。 */
private fun copySelectedLinks(context: Context, items: List<PhotoLiveItem>): String {
    // Blank or missing links are skipped.
    val links = items.mapNotNull { it.remoteShowUrl?.takeIf { url -> url.isNotBlank() } }
    // Returns early with a notice and leaves the clipboard alone when no selected photo has a
    // link.
    if (links.isEmpty()) return "所选照片还没有可分享的链接"
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)
        ?.setPrimaryClip(android.content.ClipData.newPlainText("links", links.joinToString("\n")))
    // Links are joined one per line under the clip label "links"; the count in the message is the
    // number of links.
    return "已复制 ${links.size} 条照片链接"
}

/**
 * Generic setters with call-site names; each only assigns value.
 */
private fun <T> MutableState<T>.setFilter(v: T) { value = v }
private fun <T> MutableState<T>.setTakenTime(v: T) { value = v }
private fun <T> MutableState<T>.setSelectedIds(v: T) { value = v }
private fun <T> MutableState<T>.setItem(v: T) { value = v }
private fun <T> MutableState<T>.writeText82(v: T) { value = v }
private fun <T> MutableState<T>.writeText88(v: T) { value = v }
/**
 * Int holder setters, each assigning intValue.
 */
private fun MutableIntState.setIndex20(v: Int) { intValue = v }
private fun MutableIntState.setIndex23(v: Int) { intValue = v }
private fun MutableIntState.setIndex27(v: Int) { intValue = v }

/**
 * Visibility and selection setters, each only assigning the holder's value.
 */
private fun setSettingsVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setRetryMenuVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setConfirmVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setConfirmRetryVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setPanelVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setUsbPromptVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setSelectionEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setLiveSettingsOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setRetouchOptionOn(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setSelectedSlot(state: MutableIntState, v: Int) { state.intValue = v }
private fun setSelectedIndex(state: MutableIntState, v: Int) { state.intValue = v }
private fun setSelectedItem(state: MutableState<PhotoLiveItem>, v: PhotoLiveItem) { state.value = v }
private fun setSearchText(state: MutableState<String?>, v: String?) { state.value = v }
private fun setFtpInfo(state: MutableState<FtpIpChangedInfo?>, v: FtpIpChangedInfo?) { state.value = v }

/**
 * Readers that return the holder's current value; read during composition, they make the caller
 * recompose when it changes.
 */
private fun isLiveSettingsOpen(state: MutableState<Boolean>): Boolean = state.value
private fun isRetouchOptionOn(state: MutableState<Boolean>): Boolean = state.value
private fun isRetouchUploadEnabled(state: State<Boolean>): Boolean = state.value
private fun isRetouchAutoSave(state: State<Boolean>): Boolean = state.value
private fun isRetouchLocked(state: State<Boolean>): Boolean = state.value
private fun currentQuality(state: State<String>): String = state.value
private fun retouchConfig(state: State<AlbumCloudRetouchConfig>): AlbumCloudRetouchConfig = state.value
private fun retouchPresets(state: State<List<CloudRetouchPreset>>): List<CloudRetouchPreset> = state.value
private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value
