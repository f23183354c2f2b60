package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumItem
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    val authToken: String? get() = localStorage.getAuthToken()
    val accountName: String? get() = localStorage.getUser()?.account

    private var networkWasOffline = false
    private var uploadNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private val waitingQueueIds = mutableListOf<String>()
    private val _waitingQueue = MutableStateFlow<List<String>>(emptyList())
    val waitingQueue: StateFlow<List<String>> = _waitingQueue

    /**
     * The index is how many ids wait ahead of this one: for [a, b, c], "c" gives 2. Null when the
     * id is not queued.
     */
    fun queueAheadOf(itemId: String): Int? =
        waitingQueueIds.indexOf(itemId).takeIf { it >= 0 }

    /** 将当前队列顺序暴露给 UI */
    private fun publishWaitingQueue() {
        // Publish a copy so later edits to waitingQueueIds do not change a list the UI already
        // holds.
        _waitingQueue.value = waitingQueueIds.toList()
    }

    private fun enqueueWaiting(ids: List<String>, atHead: Boolean = false) {
        if (ids.isEmpty()) return
        // Drop each id first so it is held only once. With atHead, ids already waiting move to the
        // front.
        ids.forEach { waitingQueueIds.remove(it) }
        if (atHead) waitingQueueIds.addAll(0, ids) else waitingQueueIds.addAll(ids)
        publishWaitingQueue()
    }

    private fun removeFromWaiting(ids: Collection<String>) {
        // removeAll is true only when something was removed, so an unchanged queue is not
        // republished.
        if (ids.isNotEmpty() && waitingQueueIds.removeAll(ids.toSet())) {
            publishWaitingQueue()
        }
    }

    /** 与内存里「排队中」项对齐 */
    private fun syncWaitingQueue() {
        val waiting = _items.value.filter { it.status == PhotoLiveUploadStatus.QUEUED }
        val waitingSet = waiting.mapTo(HashSet()) { it.id }
        val sizeBefore = waitingQueueIds.size
        waitingQueueIds.removeAll { it !in waitingSet }
        // Missing ids are appended in reverse of their order in the items list, after the ids
        // already queued, whose order is kept. Example: queue [b], queued items [a, b, c] gives
        // [b, c, a].
        val missing = waiting.asReversed().map { it.id }.filter { it !in waitingQueueIds }
        if (missing.isNotEmpty()) {
            waitingQueueIds.addAll(missing)
        }
        // Publish only if ids were dropped or added. If nothing changed, the size is the same and
        // nothing is missing.
        if (waitingQueueIds.size == sizeBefore && missing.isEmpty()) return
        publishWaitingQueue()
    }

    /**
     * Declared before uploadToRetouch and manualRetouchForced, which read it while the view model
     * is constructed.
     */
    private val localStorage = LocalStorage(application)
    /**
     * The host lambdas read _toastMessage and _albums, which are declared below. They must not run
     * during construction.
     */
    private val uploadEngine = PhotoLiveUploadEngine(
        application,
        PhotoLiveUploadEngineHost(
            scope = viewModelScope,
            showToast = { msg -> _toastMessage.value = msg },
            albumPhotoCount = { albumId ->
                _albums.value.firstOrNull { it.id == albumId }?.photoCount ?: 0
            },
        ),
    )

    private val _albums = MutableStateFlow<List<AlbumItem>>(emptyList())
    val albums: StateFlow<List<AlbumItem>> = _albums

    private val _albumsState = MutableStateFlow("")
    val albumsState: StateFlow<String> = _albumsState

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)
    val selectedAlbumId: StateFlow<Int?> = _selectedAlbumId

    private val _exitLivePrompt = MutableStateFlow(false)
    val exitLivePrompt: StateFlow<Boolean> = _exitLivePrompt

    fun requestExitAlbum() {
        // The exit prompt is raised only while an album is selected.
        if (_selectedAlbumId.value == null) return
        _exitLivePrompt.value = true
    }

    fun dismissExitLivePrompt() {
        _exitLivePrompt.value = false
    }

    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    val items: StateFlow<List<PhotoLiveItem>> = _items
    /** 按相册分组的 items */
    val itemsByAlbum: StateFlow<Map<Int, List<PhotoLiveItem>>> = _items
        .map { it.groupBy { item -> item.albumId ?: PhotoLiveItem.UNSELECTED_ALBUM_ID } }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading

    /** 上传进度：当前/总数 */
    private val _uploadCurrent = MutableStateFlow(0)
    val uploadCurrent: StateFlow<Int> = _uploadCurrent
    private val _uploadTotal = MutableStateFlow(0)
    val uploadTotal: StateFlow<Int> = _uploadTotal
    /** 上传成功数量 */
    private val _uploadSuccess = MutableStateFlow(0)
    val uploadSuccess: StateFlow<Int> = _uploadSuccess
    /** 上传跳过数量 */
    private val _uploadSkipped = MutableStateFlow(0)
    val uploadSkipped: StateFlow<Int> = _uploadSkipped
    /** 上传失败数量 */
    private val _uploadFailed = MutableStateFlow(0)
    val uploadFailed: StateFlow<Int> = _uploadFailed

    private val _uploadSessionReport = MutableStateFlow<UploadSessionReport?>(null)
    val uploadSessionReport: StateFlow<UploadSessionReport?> = _uploadSessionReport

    // ---- 上传会话结果 ----
    /** 当前会话内各项所处阶段的开始时间，以及各阶段累计耗时 */
    private val sessionPhaseStart = HashMap<String, Pair<UploadPhase, Long>>()
    private val sessionPhaseTotals = HashMap<UploadPhase, Long>()
    private val sessionOutcomes = HashMap<String, PhotoLiveUploadStatus>()
    private val sessionFailureKinds = HashMap<String, UploadFailureKind>()
    private val sessionBytesById = HashMap<String, Long>()
    private var sessionStartedAt = 0L
    private var sessionActive = false

    private fun resetUploadSession() {
        // Starting a session clears any previous report.
        sessionStartedAt = System.currentTimeMillis()
        sessionPhaseStart.clear()
        sessionPhaseTotals.clear()
        sessionOutcomes.clear()
        sessionFailureKinds.clear()
        sessionBytesById.clear()
        _uploadSessionReport.value = null
        sessionActive = true
    }

    /** 切换阶段时把上一阶段的耗时计入累计；上传进入确认阶段时记录该项字节数 */
    private fun markSessionPhase(itemId: String, phase: UploadPhase) {
        if (!sessionActive) return
        val now = System.currentTimeMillis()
        // Time is only added when the phase changes. The start below is then reset, so each
        // phase's time is counted once.
        sessionPhaseStart[itemId]?.let { (previous, startedAt) ->
            if (previous != phase) {
                sessionPhaseTotals[previous] = (sessionPhaseTotals[previous] ?: 0L) + (now - startedAt)
                // Bytes are recorded once per item, on UPLOADING to CONFIRMING, from the size in
                // the current item list. An item no longer listed adds no bytes.
                if (previous == UploadPhase.UPLOADING && phase == UploadPhase.CONFIRMING &&
                    !sessionBytesById.containsKey(itemId)
                ) {
                    _items.value.firstOrNull { it.id == itemId }?.let { item ->
                        sessionBytesById[itemId] = item.size
                    }
                }
            }
        }
        sessionPhaseStart[itemId] = phase to now
    }

    private fun markSessionOutcome(itemId: String, item: PhotoLiveItem) {
        if (!sessionActive) return
        // Close the open phase so its time up to the outcome is counted.
        sessionPhaseStart.remove(itemId)?.let { (phase, startedAt) ->
            sessionPhaseTotals[phase] =
                (sessionPhaseTotals[phase] ?: 0L) + (System.currentTimeMillis() - startedAt)
        }
        when (item.status) {
            // A later outcome replaces an earlier one for the same id. A success after a failure
            // also clears the failure kind.
            PhotoLiveUploadStatus.SUCCESS, PhotoLiveUploadStatus.SKIPPED -> {
                sessionOutcomes[itemId] = item.status
                sessionFailureKinds.remove(itemId)
            }
            PhotoLiveUploadStatus.FAILED -> {
                sessionOutcomes[itemId] = item.status
                sessionFailureKinds[itemId] = item.failureKind
            }
            else -> Unit
        }
    }

    fun dismissUploadSessionReport() {
        _uploadSessionReport.value = null
    }

    private fun finalizeUploadSession() {
        if (!sessionActive) return
        sessionActive = false
        // Each item is counted once, by its last outcome.
        val counts = sessionOutcomes.values.groupingBy { it }.eachCount()
        val success = counts[PhotoLiveUploadStatus.SUCCESS] ?: 0
        val skipped = counts[PhotoLiveUploadStatus.SKIPPED] ?: 0
        val failed = counts[PhotoLiveUploadStatus.FAILED] ?: 0
        val total = sessionOutcomes.size
        // A session with no recorded outcome publishes no report.
        if (total <= 0) {
            sessionPhaseStart.clear()
            return
        }
        // Clamp to zero in case the wall clock moved backwards since the session started.
        val elapsedMs = (System.currentTimeMillis() - sessionStartedAt).coerceAtLeast(0L)
        val totalBytes = sessionBytesById.values.sum()
        val compressingMs = sessionPhaseTotals[UploadPhase.COMPRESSING] ?: 0L
        val checkingMs = sessionPhaseTotals[UploadPhase.CHECKING] ?: 0L
        val uploadingMs = sessionPhaseTotals[UploadPhase.UPLOADING] ?: 0L
        val confirmingMs = sessionPhaseTotals[UploadPhase.CONFIRMING] ?: 0L
        // NONE is dropped so only real failure kinds are reported.
        val failureKinds = sessionFailureKinds.values.groupingBy { it }.eachCount()
            .filterKeys { it != UploadFailureKind.NONE }
        _uploadSessionReport.value = UploadSessionReport(
            elapsedMs,
            total,
            success,
            skipped,
            failed,
            totalBytes,
            compressingMs,
            checkingMs,
            uploadingMs,
            confirmingMs,
            failureKinds,
        )
        sessionPhaseStart.clear()
    }

    internal val _toastMessage = MutableStateFlow("")
    val toastMessage: StateFlow<String> = _toastMessage

    // ---- 设置项 ----
    private val _shareUrl = MutableStateFlow("")
    val shareUrl: StateFlow<String> = _shareUrl

    private val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.MANUAL)
    val uploadMode: StateFlow<PhotoLiveUploadMode> = _uploadMode

    private val _uploadScope = MutableStateFlow(UploadQuickScope.CURRENT_ALBUM)
    val uploadScope: StateFlow<UploadQuickScope> = _uploadScope

    private val _backgroundUpload = MutableStateFlow(false)
    val backgroundUpload: StateFlow<Boolean> = _backgroundUpload

    /** 压缩级别 */
    private val _compressLevel = MutableStateFlow("light")
    val compressLevel: StateFlow<String> = _compressLevel

    /** 是否上传到待修图相册 */
    val uploadToRetouch: StateFlow<Boolean> =
        localStorage.stringFlow(LocalStorage.KEY_UPLOAD_TO_RETOUCH)
            .map { it == "1" }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val manualRetouchForced: StateFlow<Boolean> =
        localStorage.stringFlow(LocalStorage.KEY_MANUAL_RETOUCH_FORCED)
            .map { it == "1" }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    val selectedCategoryId: StateFlow<Int?> = _selectedCategoryId

    private val _categories = MutableStateFlow<List<AlbumCategory>>(emptyList())
    val categories: StateFlow<List<AlbumCategory>> = _categories

    internal val _isCategoryEnabled = MutableStateFlow(true)
    val isCategoryEnabled: StateFlow<Boolean> = _isCategoryEnabled

    internal val _realnameRequired = MutableStateFlow(false)
    val realnameRequired: StateFlow<Boolean> = _realnameRequired

    fun setRealnameRequired() {
        _realnameRequired.value = true
    }

    fun clearRealnameRequired() {
        _realnameRequired.value = false
    }

    private fun itemsFileFor(albumId: Int?): File =
        File(
            getApplication<Application>().getExternalFilesDir(null),
            "photo_live_items_${albumId ?: "none"}.json",
        )

    private fun posterUrlCacheKey(albumId: Int): String = "poster_url_$albumId"

    /** 网络断开后恢复为可用时，重新拉起上传 */
    private fun registerUploadNetworkRecovery() {
        val manager = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                networkWasOffline = true
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Relaunch only on the first validated capability change after a loss. Capability
                // updates repeat, and the flag stops repeated relaunches.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || !networkWasOffline) return
                networkWasOffline = false
                viewModelScope.launch {
                    uploadEngine.onNetworkRecovered()
                }
            }
        }
        // Registration can throw, so the callback is kept only when it was registered.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
            .onSuccess { uploadNetworkCallback = callback }
    }
}
