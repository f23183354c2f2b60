/*
 * Drives the live-album upload screen. It holds the selected album's photo items in a StateFlow,
 * moves each item from PENDING through QUEUED and UPLOADING to SUCCESS, SKIPPED or FAILED, and
 * persists every change as a per-album JSON snapshot plus a durable-store mirror. Uploads enter
 * through startUpload, which first replays pending confirmations. enqueueUpload then marks
 * candidates QUEUED, and ensureUploadLoop runs one worker per free slot; each worker hands a
 * single item to the pipeline, whose Host callbacks write status, phase, progress and counters
 * back here. uploadRequestEpoch, uploadLoopId, cloudWriteEpoch and managePhotoRequest are
 * generation counters: async work captures one and drops its result once a switch, cancel or write
 * has bumped it. A second group of flows serves album management: listing, hiding, showing,
 * recycling and polling cloud photo state.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.local.AtomicUploadFile
import com.torvotra.instantprint.data.local.LatestUploadSnapshot
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.AiPickCounts
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.ApiResult
import com.torvotra.instantprint.data.remote.BatchStatusRequest
import com.torvotra.instantprint.data.remote.CloudPhotoState
import com.torvotra.instantprint.data.remote.CloudRetouchCounts
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.data.remote.ConfirmFailedItem
import com.torvotra.instantprint.data.remote.ConfirmPhotoItem
import com.torvotra.instantprint.data.remote.ImageCompressor
import com.torvotra.instantprint.data.remote.PhotoCounts
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.RetrofitClient
import com.torvotra.instantprint.data.remote.ShareAssets
import com.torvotra.instantprint.data.remote.UploadConfirmItem
import com.torvotra.instantprint.data.remote.UploadConfirmRequest
import com.torvotra.instantprint.util.AppLogger
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/**
 * View model that drives live photo upload sessions.
 */
class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Incremented by each syncCloudPhotoStates call before it suspends. Together with
     * lastAppliedCloudRead it lets an older read that finishes late be discarded. Example: reads 4
     * and 5 start, 5 finishes first and sets lastAppliedCloudRead to 5, so read 4 is dropped when
     * it returns because 4 < 5.
     */
    private var cloudReadSequence: Long = 0L

    /**
     * Bumped before a visibility write, after its batch requests and when it fails. Any
     * cloud-state read that captured an earlier value discards its result, so a poll started
     * before the write cannot overwrite state the write has just changed.
     */
    private var cloudWriteEpoch: Long = 0L

    /**
     * Highest read sequence whose result, or whose failure marking, has been applied to the items.
     * A read with a lower sequence is ignored.
     */
    private var lastAppliedCloudRead: Long = 0L

    /**
     * Time of the last network-recovery resume that actually started an upload.
     * autoResumeAfterNetworkRecovery does nothing within 30 seconds of it.
     */
    private var lastAutoResumeAt: Long = 0L

    /**
     * Token used for the last album load. loadAlbums compares the current token against it and
     * reloads when they differ, even if the list is already marked loaded.
     */
    internal var loadedToken: String? = null

    /**
     * Generation of loadManagePhotos calls. Each call pre-increments it, and a response, error
     * toast or loading flag is applied only while no newer call has started.
     */
    private var managePhotoRequest: Long = 0L

    /**
     * Album id paired with the server photo revision from the last successful manage-list load.
     * refreshManagePhotosIfChanged reloads only when a fresh revision for the same album differs
     * from this one. Null until the first successful load.
     */
    private var managePhotoRevision: Pair<Int, String?>? = null

    /**
     * Set when the default network is lost. It is cleared by the first validated capability update
     * after the loss, so auto-resume fires once per outage rather than on every later capability
     * change.
     */
    private var networkWasOffline: Boolean = false

    /**
     * The pending 150 ms progress flush. While it is active, new progress values are only recorded
     * in pendingProgressUpdates and wait for that flush.
     */
    private var progressFlushJob: Job? = null

    /**
     * The running reconcileServerState job. A new reconcile call cancels it before launching a
     * replacement.
     */
    private var reconcileJob: Job? = null

    /**
     * The running cloud-state polling loop. It is cancelled by stopRetouchPolling, which
     * startRetouchPolling also calls first.
     */
    private var retouchPollingJob: Job? = null

    /**
     * True between resetUploadSession and finalizeUploadSession. The session maps record phase
     * timings and outcomes only while it is set, so item edits outside a loop leave the report
     * untouched.
     */
    private var sessionActive: Boolean = false

    /**
     * Wall-clock start of the current loop. finalizeUploadSession subtracts it from the current
     * time to get the report's elapsed time.
     */
    private var sessionStartedAt: Long = 0L

    /**
     * Coroutine running the upload loop. cancelUpload, stopUploadOnBackground and onCleared cancel
     * it.
     */
    private var uploadJob: Job? = null

    /**
     * Identity of the current upload loop. Cancelling bumps it, so when the cancelled loop's
     * finally block runs it sees a different id and leaves _isUploading and uploadWakeSignal to
     * any newer loop.
     */
    private var uploadLoopId: Long = 0L

    /**
     * The callback registered with ConnectivityManager. It is kept only after registration
     * succeeds, so onCleared unregisters only what was actually registered.
     */
    private var uploadNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Generation of upload requests. selectAlbum, cancelUpload and stopUploadOnBackground bump it.
     * startUpload, recoverPendingConfirms and the delayed resume in selectAlbum capture it before
     * suspending and give up if it has changed in the meantime.
     */
    private var uploadRequestEpoch: Long = 0L

    /**
     * Wake channel of the running loop. enqueueUpload sends to it so newly queued items start
     * without waiting for a worker to finish. It is null when no loop runs.
     */
    private var uploadWakeSignal: Channel<Unit>? = null


    /**
     * Holds the auth token, user, compress level, background-upload flag and per-album retouch
     * choice used across this class.
     */
    internal val localStorage = LocalStorage(application)

    /**
     * Gson codec that turns each item's CloudPhotoState into a nested JSON object on save and
     * parses it back on load; a parse failure leaves that item without cloud state.
     */
    private val cloudStateCodec = Gson()

    /**
     * Durable mirror of items, per-item task states and upload config. loadItemsFromFile uses it
     * to fill albums that have no JSON file and to repair items interrupted mid-upload.
     */
    internal val durableStore = PhotoLiveDurableStore(application)

    /**
     * Maximum number of parallel workers. It is refreshed from the upload engine on every launch
     * round, so the starting value of 3 only holds until the first round.
     */
    private var uploadConcurrency = 3

    /**
     * Ids the user asked for explicitly. pickNextQueued prefers them in its list-scan fallback,
     * and an id is removed once a worker claims it.
     */
    private val prioritizedUploadIds = mutableSetOf<String>()

    /**
     * Ordered ids of QUEUED items not yet claimed by a worker. Workers launch in this order, and
     * the list is published to the UI as waitingQueue.
     */
    private val waitingQueueIds = mutableListOf<String>()

    private val _waitingQueue = MutableStateFlow<List<String>>(emptyList())

    val waitingQueue = _waitingQueue.asStateFlow()


    /**
     * Album list for the signed-in account; refreshAlbumPhotoCount edits its photo counts locally
     * after uploads and deletions.
     */
    internal val _albums = MutableStateFlow<List<AlbumItem>>(emptyList())

    val albums = _albums.asStateFlow()

    /**
     * Load state of the album list as a string. loadAlbums sets "loading" before fetching and
     * skips work when it already reads "loaded" for the same token.
     */
    internal val _albumsState = MutableStateFlow("")

    val albumsState = _albumsState.asStateFlow()

    /**
     * The open album, or null for none. Almost every method that edits items, queues uploads or
     * syncs cloud state reads it first and returns early when it is null.
     */
    internal val _selectedAlbumId = MutableStateFlow<Int?>(null)

    val selectedAlbumId = _selectedAlbumId.asStateFlow()


    /**
     * Raised by requestExitAlbum only when an album is open; the UI clears it with
     * dismissExitLivePrompt.
     */
    private val _exitLivePrompt = MutableStateFlow(false)

    val exitLivePrompt = _exitLivePrompt.asStateFlow()


    /**
     * Items of the selected album only. Other albums' lists live in _itemsByAlbum, and selectAlbum
     * copies this list back there before swapping in the next album's list.
     */
    internal val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())

    val items = _items.asStateFlow()


    /**
     * Last known item list per album id. The selected album's entry can lag behind _items until
     * selectAlbum or a write path copies the live list back.
     */
    internal val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())

    val itemsByAlbum: StateFlow<Map<Int, List<PhotoLiveItem>>> = _itemsByAlbum.asStateFlow()


    /**
     * The host lambdas read _toastMessage, which is declared below, and _albums. They must not run
     * during construction.
     */
    internal val uploadEngine = PhotoLiveUploadEngine(
        application,
        PhotoLiveUploadEngineHost(
            scope = viewModelScope,
            showToast = { msg -> _toastMessage.value = msg },
            albumPhotoCount = { albumId ->
                _albums.value.firstOrNull { it.id == albumId }?.photoCount ?: 0
            },
        ),
    )


    /**
     * True while an upload loop runs. It is set in ensureUploadLoop and cleared by that loop's
     * finally block, but only when the loop is still current, or directly by cancelUpload and
     * stopUploadOnBackground. Album switching, clearing and several settings refuse to act while
     * it is true.
     */
    private val _isUploading = MutableStateFlow(false)

    val isUploading = _isUploading.asStateFlow()


    /**
     * Count of items processed by the pipeline, accumulated through the Host's addCounters.
     */
    internal val _uploadCurrent = MutableStateFlow(0)

    val uploadCurrent = _uploadCurrent.asStateFlow()

    private val _uploadTotal = MutableStateFlow(0)

    val uploadTotal = _uploadTotal.asStateFlow()


    // 上传批次结果统计：成功 / 跳过 / 失败。
    private val _uploadSuccess = MutableStateFlow(0)

    val uploadSuccess = _uploadSuccess.asStateFlow()

    private val _uploadSkipped = MutableStateFlow(0)

    val uploadSkipped = _uploadSkipped.asStateFlow()

    /**
     * Failed count. It is reset when a loop starts, adjusted by removals, and recomputed from the
     * list after local clearing.
     */
    internal val _uploadFailed = MutableStateFlow(0)

    val uploadFailed = _uploadFailed.asStateFlow()


    // 上传汇总报告，初始为空。
    private val _uploadSessionReport = MutableStateFlow<UploadSessionReport?>(null)

    val uploadSessionReport = _uploadSessionReport.asStateFlow()


    /**
     * Each ID maps to a single phase and Long pair; storing a new pair for the same ID replaces
     * the previous one rather than adding a second entry.
     */
    // 本批次的阶段耗时、结果、失败类型与字节数追踪。
    private val sessionPhaseStart = mutableMapOf<String, Pair<UploadPhase, Long>>()

    /**
     * Milliseconds spent in each phase, summed over all items of the session.
     */
    private val sessionPhaseTotals = mutableMapOf<UploadPhase, Long>()

    /**
     * Terminal status per item. Only SUCCESS, SKIPPED and FAILED are stored, and a later outcome
     * for the same id replaces the earlier one, so an item retried within one loop counts once.
     */
    private val sessionOutcomes = mutableMapOf<String, PhotoLiveUploadStatus>()

    /**
     * Failure kind for items whose current outcome is FAILED; a later success or skip removes the
     * entry.
     */
    private val sessionFailureKinds = mutableMapOf<String, UploadFailureKind>()

    /**
     * Size of each item recorded once, when it moves from UPLOADING to CONFIRMING. The values are
     * summed into the report's byte total.
     */
    private val sessionBytesById = mutableMapOf<String, Long>()


    /**
     * Share link set after a loop that uploaded at least one photo. It is cleared whenever the
     * list no longer holds a SUCCESS item or a new loop starts.
     */
    private val _shareUrl = MutableStateFlow<String?>(null)

    val shareUrl = _shareUrl.asStateFlow()


    // 上传模式，默认手动（MANUAL）。
    internal val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.MANUAL)

    val uploadMode = _uploadMode.asStateFlow()


    // 上传范围，默认 ALL。
    private val _uploadScope = MutableStateFlow(UploadQuickScope.ALL)

    val uploadScope = _uploadScope.asStateFlow()


    /**
     * Seeded from local storage at construction. resumePendingUploadsIfNeeded acts only while it
     * is on, and autoResumeAfterNetworkRecovery skips its queued-items check when it is on.
     */
    private val _backgroundUpload = MutableStateFlow(localStorage.isPhotoBackgroundUpload())

    val backgroundUpload = _backgroundUpload.asStateFlow()


    /**
     * Compression level, seeded from local storage. It can change during an upload through
     * downgradeToNextLevel when the original-size quota runs out.
     */
    internal val _compressLevel = MutableStateFlow(localStorage.getPhotoCompressLevel())

    val compressLevel = _compressLevel.asStateFlow()


    // 上传后抠图开关。
    private val _uploadToRetouch = MutableStateFlow(false)

    val uploadToRetouch = _uploadToRetouch.asStateFlow()


    // 手动上传「强制抠图」开关。
    private val _manualRetouchForced = MutableStateFlow(false)

    val manualRetouchForced = _manualRetouchForced.asStateFlow()


    internal val _categories = MutableStateFlow<List<AlbumCategory>>(emptyList())

    val categories = _categories.asStateFlow()

    private val _selectedCategoryId = MutableStateFlow<Int?>(null)

    val selectedCategoryId = _selectedCategoryId.asStateFlow()

    /**
     * Whether the album requires a category. enqueueUpload refuses to queue anything while it is
     * true and no category is selected.
     */
    internal val _isCategoryEnabled = MutableStateFlow(false)

    val isCategoryEnabled = _isCategoryEnabled.asStateFlow()


    /**
     * One-shot message for the UI; clearToastMessage resets it to null. As a StateFlow it does not
     * emit again when the same text is posted twice in a row.
     */
    internal val _toastMessage = MutableStateFlow<String?>(null)

    val toastMessage = _toastMessage.asStateFlow()


    // 执行管线：上传编排交给 PhotoLiveUploadPipeline，Host 把状态与计数回调到本 VM。
    internal val uploadPipeline = PhotoLiveUploadPipeline(
        application,
        durableStore,
        uploadEngine,
        object : PhotoLiveUploadPipeline.Host {
            override fun items() = _items.value
            override fun compressLevel() = _compressLevel.value
            override fun toast(message: String) { _toastMessage.value = message }
            // Adds deltas rather than setting values, so several workers reporting at once
            // accumulate correctly. The loop resets these counters only when it starts.
            override fun addCounters(success: Int, skipped: Int, failed: Int, current: Int) {
                _uploadSuccess.value += success
                _uploadSkipped.value += skipped
                _uploadFailed.value += failed
                _uploadCurrent.value += current
            }
            // Routed through updateItem, so a status change made by the pipeline is also recorded
            // as a session outcome.
            override fun updateItem(id: String, transform: (PhotoLiveItem) -> PhotoLiveItem) =
                this@PhotoLiveViewModel.updateItem(id, transform)
            override fun updateItemStatus(id: String, status: PhotoLiveUploadStatus, reason: String?) =
                this@PhotoLiveViewModel.updateItemStatus(id, status, reason)
            // Routed through updateItemPhase, which closes the timing of the previous phase before
            // the phase changes.
            override fun updateItemPhase(id: String, phase: UploadPhase) =
                this@PhotoLiveViewModel.updateItemPhase(id, phase)
            // Buffered and flushed at most every 150 ms rather than written on every callback.
            override fun updateProgress(id: String, progress: Int) = updateUploadProgress(id, progress)
            override suspend fun saveNow(albumId: Int) { saveItemsNow(albumId) }
            override fun setRealnameRequired() = this@PhotoLiveViewModel.setRealnameRequired()
            override fun rememberCloudCrc(crc: String?, awaitingRetouch: Boolean) =
                this@PhotoLiveViewModel.rememberCloudCrc(crc, awaitingRetouch)
            // Returns the live set for that dimension, or null when no crc was loaded or
            // remembered under it.
            override fun cloudCrcs(dimension: String) = cloudCrcsByDimension[dimension]
            override fun classifyFailure(reason: String?) = this@PhotoLiveViewModel.classifyFailure(reason)
            override fun isRetryableFailure(kind: UploadFailureKind) = kind.isRetryableFailure()
            override fun describeUploadFailure(backendMsg: String?, backendCode: Int?, e: Throwable?) =
                this@PhotoLiveViewModel.describeUploadFailure(backendMsg, backendCode, e)
            override fun parseErrorBodyMsg(resp: retrofit2.Response<*>) =
                this@PhotoLiveViewModel.parseErrorBodyMsg(resp)
            override fun parseHttpErrorMessage(e: HttpException) =
                this@PhotoLiveViewModel.parseHttpErrorMessage(e)
            override fun formatTakenAt(epochMillis: Long) = this@PhotoLiveViewModel.formatTakenAt(epochMillis)
            override fun photoLimitBytes() = photoUploadLimitBytes()
            // Called when the original-size quota is full; the given ids are requeued at the head
            // under the next level.
            override fun onOriginalQuotaExceeded(ids: List<String>, nextLevel: String) =
                downgradeToNextLevel(ids, nextLevel)
        }
    )


    internal val _realnameRequired = MutableStateFlow(false)

    val realnameRequired = _realnameRequired.asStateFlow()


    /** 按项的上传 worker Job。 */
    internal val uploadWorkers = mutableMapOf<String, Job>()


    /** pendingConfirm 临界段互斥锁。 */
    private val pendingConfirmMutex = kotlinx.coroutines.sync.Mutex()


    /** 确认上传中的 photoIds 内存镜像。 */
    private var pendingConfirmIds: Set<String> = emptySet()

    /**
     * Hands out per-album revisions for snapshot writes. saveItemsToFile and saveItemsNow reserve
     * one before writing and pass it to writeIfLatest together with the snapshot.
     */
    private val snapshotWrites = LatestUploadSnapshot()


    /**
     * Private preferences holding per-album settings: last album, upload mode, upload scope,
     * chosen category and cached poster URL, each keyed with the album id.
     */
    internal val albumPrefs = getApplication<Application>().getSharedPreferences("photo_live_prefs", Context.MODE_PRIVATE)

    /**
     * Preference key for the last opened album; selectAlbum writes it on every switch and removes
     * it when no album is chosen.
     */
    internal val KEY_LAST_ALBUM_ID = "last_album_id"


    /**
     * Same preferences file as albumPrefs; category choices are stored under category_id_ keys.
     */
    private val categoryPrefs = albumPrefs


    /** 近期上云图 crc 内存集，按维度取集。 */
    private val cloudCrcsByDimension = mutableMapOf<String, MutableSet<String>>()


    /**
     * Starts the asynchronous load of saved items for every album and registers network recovery;
     * the callback is unregistered in onCleared.
     */
    init {
        loadItemsFromFile()
        // 合并后台上传开关与照片列表的变化。
        viewModelScope.launch {
            combine(_backgroundUpload, _items) { background, list -> background to list }
                .collect { }
        }
        registerUploadNetworkRecovery()
    }


    /**
     * Per-album pair of fetch time and category list. loadCategories refetches entries older than
     * CATEGORY_CACHE_TTL_MS, while selectAlbum applies whatever is cached regardless of age.
     */
    internal val categoriesCache = mutableMapOf<Int, Pair<Long, List<AlbumCategory>>>()

    /**
     * Per-album pair of fetch time and the enabled flag, used and aged the same way as
     * categoriesCache.
     */
    internal val categoryEnabledCache = mutableMapOf<Int, Pair<Long, Boolean>>()

    /**
     * Five minutes: 300,000 ms.
     */
    private val CATEGORY_CACHE_TTL_MS = 300_000L


    /**
     * Item whose share-page visibility the user asked to change; cleared on dismissal and whenever
     * selectAlbum switches to another album.
     */
    private val _shareVisibilityPrompt = MutableStateFlow<PhotoLiveItem?>(null)

    val shareVisibilityPrompt = _shareVisibilityPrompt.asStateFlow()


    /**
     * Latest progress per item waiting for the next flush. A later value for the same id
     * overwrites the earlier one before the flush runs.
     */
    private val pendingProgressUpdates = mutableMapOf<String, Int>()


    /**
     * Manage-screen state, separate from the upload items: the server's photo list for the managed
     * album, filtered by status, category and AI filter.
     */
    internal val _managePhotos = MutableStateFlow<List<AlbumPhoto>>(emptyList())


    val managePhotos: StateFlow<List<AlbumPhoto>> = _managePhotos

    private val _managePhotosLoading = MutableStateFlow(false)

    val managePhotosLoading: StateFlow<Boolean> = _managePhotosLoading

    internal val _manageAlbumDetail = MutableStateFlow<AlbumDetail?>(null)

    val manageAlbumDetail: StateFlow<AlbumDetail?> = _manageAlbumDetail

    /**
     * Status filter of the last list load. restoreSelectedPhotos reads it to tell the recycle-bin
     * tab ("deleted") from the other tabs.
     */
    internal val _managePhotoStatus = MutableStateFlow("shown")

    val managePhotoStatus: StateFlow<String> = _managePhotoStatus

    private val _managePhotoCounts = MutableStateFlow(PhotoCounts())

    val managePhotoCounts: StateFlow<PhotoCounts> = _managePhotoCounts

    internal val _manageCategoryFilter = MutableStateFlow<Int?>(null)

    val manageCategoryFilter: StateFlow<Int?> = _manageCategoryFilter

    private val _manageAiFilter = MutableStateFlow("")

    val manageAiFilter: StateFlow<String> = _manageAiFilter

    private val _manageAiPickCounts = MutableStateFlow(AiPickCounts())

    val manageAiPickCounts: StateFlow<AiPickCounts> = _manageAiPickCounts

    internal val _manageAiPickEnabled = MutableStateFlow(false)

    val manageAiPickEnabled: StateFlow<Boolean> = _manageAiPickEnabled

    internal val _manageCategories = MutableStateFlow<List<AlbumCategory>>(emptyList())

    val manageCategories: StateFlow<List<AlbumCategory>> = _manageCategories

    internal val _manageUncategorizedCount = MutableStateFlow(0)

    val manageUncategorizedCount: StateFlow<Int> = _manageUncategorizedCount

    internal val _manageCategoriesLoading = MutableStateFlow(false)

    val manageCategoriesLoading: StateFlow<Boolean> = _manageCategoriesLoading


    /**
     * Album under management, starting at -1. setCloudVisibility sends its update to this album id
     * rather than to an id passed by the caller.
     */
    internal val _manageAlbumId = MutableStateFlow(-1)

    val manageAlbumId: StateFlow<Int> = _manageAlbumId


    internal val _cloudRetouchCounts = MutableStateFlow(CloudRetouchCounts())

    val cloudRetouchCounts: StateFlow<CloudRetouchCounts> = _cloudRetouchCounts

    internal val _cloudRetouchCountsLoading = MutableStateFlow(false)

    val cloudRetouchCountsLoading: StateFlow<Boolean> = _cloudRetouchCountsLoading

    internal val _albumCloudRetouch = MutableStateFlow<AlbumCloudRetouchConfig?>(null)

    val albumCloudRetouch: StateFlow<AlbumCloudRetouchConfig?> = _albumCloudRetouch

    internal val _cloudRetouchSaving = MutableStateFlow(false)

    val cloudRetouchSaving: StateFlow<Boolean> = _cloudRetouchSaving

    internal val _cloudRetouchPresets = MutableStateFlow<List<CloudRetouchPreset>>(emptyList())

    val cloudRetouchPresets: StateFlow<List<CloudRetouchPreset>> = _cloudRetouchPresets


    /**
     * Server revision per sorted chunk of remote ids from the last successful poll. The values are
     * sent back so the server may answer with only the changed states. Cleared when polling stops
     * or a sync fails.
     */
    private var photoStateRevisions: Map<List<Long>, String> = emptyMap()


    /**
     * Read from local storage on every access, so a logout or account switch is seen at once;
     * several coroutines compare it with a token captured earlier to detect that.
     */
    val authToken: String? get() = localStorage.getAuthToken()

    val accountName: String? get() = localStorage.getUser()?.account


    /**
     * Zero-based position in the waiting queue, which equals the number of items that launch
     * before it; null when the item is not waiting. With queue [a, b, c], c returns 2.
     */
    fun queueAheadOf(itemId: String): Int? =
        waitingQueueIds.indexOf(itemId).takeIf { it >= 0 }


    /** 将当前队列顺序暴露给 UI */
    private fun publishWaitingQueue() {
        // Publishes a copy, because waitingQueueIds is edited in place and the published value
        // must be a snapshot that later edits cannot change.
        _waitingQueue.value = waitingQueueIds.toList()
    }


    /**
     * Removes each id first, so requeuing moves an id instead of duplicating it. Example: queue
     * [a, b, c] with enqueueWaiting([c], atHead = true) becomes [c, a, b]; without atHead, [a, b,
     * c].
     */
    private fun enqueueWaiting(ids: List<String>, atHead: Boolean = false) {
        if (ids.isEmpty()) return
        ids.forEach { waitingQueueIds.remove(it) }
        if (atHead) waitingQueueIds.addAll(0, ids) else waitingQueueIds.addAll(ids)
        publishWaitingQueue()
    }


    private fun removeFromWaiting(ids: Collection<String>) {
        // removeAll reports whether anything was removed, so the UI is updated only on an actual
        // change.
        if (ids.isNotEmpty() && waitingQueueIds.removeAll(ids.toSet())) {
            publishWaitingQueue()
        }
    }


    /** 与内存里「排队中」项对齐 */
    private fun syncWaitingQueue() {
        // Makes the queue match the set of QUEUED items: ids whose item is no longer QUEUED are
        // dropped, and QUEUED ids the queue lacks are appended. Items marked QUEUED by other
        // paths, such as the task-state repair on load, still get launched this way.
        val waiting = _items.value.filter { it.status == PhotoLiveUploadStatus.QUEUED }
        val waitingSet = waiting.mapTo(HashSet()) { it.id }
        val sizeBefore = waitingQueueIds.size
        waitingQueueIds.removeAll { it !in waitingSet }
        // Missing ids are appended in reverse of their list order. Example: list [x, y], both
        // QUEUED and missing from the queue, appends y and then x.
        val missing = waiting.asReversed().map { it.id }.filter { it !in waitingQueueIds }
        if (missing.isNotEmpty()) {
            waitingQueueIds.addAll(missing)
        }
        // Publishes only on change. A removal balanced by an addition keeps the size equal, but
        // any addition makes missing non-empty, so that case still publishes.
        if (waitingQueueIds.size == sizeBefore && missing.isEmpty()) return
        publishWaitingQueue()
    }


    fun requestExitAlbum() {
        if (_selectedAlbumId.value == null) return
        _exitLivePrompt.value = true
    }


    fun dismissExitLivePrompt() {
        _exitLivePrompt.value = false
    }


    /**
     * Starts a fresh report for a new loop; it is called only from ensureUploadLoop.
     */
    private fun resetUploadSession() {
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
        // Each item holds one open pair of phase and start time. Example: an item enters UPLOADING
        // at t=1000 and CONFIRMING at t=4000, so 3000 ms is added to UPLOADING, its size is
        // recorded as uploaded bytes, and CONFIRMING opens at 4000.
        if (!sessionActive) return
        val now = System.currentTimeMillis()
        sessionPhaseStart[itemId]?.let { (previous, startedAt) ->
            if (previous != phase) {
                sessionPhaseTotals[previous] = (sessionPhaseTotals[previous] ?: 0L) + (now - startedAt)
                // Bytes are recorded once per item, only on the UPLOADING to CONFIRMING step, so
                // an item that fails before confirming adds no bytes.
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


    /**
     * Closes the item's open phase timing and records its outcome. Statuses other than the three
     * terminal ones leave the outcome maps alone, so an item sent back to PENDING keeps any
     * earlier outcome.
     */
    private fun markSessionOutcome(itemId: String, item: PhotoLiveItem) {
        if (!sessionActive) return
        sessionPhaseStart.remove(itemId)?.let { (phase, startedAt) ->
            sessionPhaseTotals[phase] =
                (sessionPhaseTotals[phase] ?: 0L) + (System.currentTimeMillis() - startedAt)
        }
        when (item.status) {
            PhotoLiveUploadStatus.SUCCESS, PhotoLiveUploadStatus.SKIPPED -> {
                sessionOutcomes[itemId] = item.status
                // A later success or skip drops a failure kind recorded by an earlier attempt.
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


    /**
     * Builds the report once per loop. Example: outcomes {a: SUCCESS, b: SUCCESS, c: FAILED} give
     * total 3, success 2, skipped 0, failed 1.
     */
    private fun finalizeUploadSession() {
        if (!sessionActive) return
        sessionActive = false
        val counts = sessionOutcomes.values.groupingBy { it }.eachCount()
        val success = counts[PhotoLiveUploadStatus.SUCCESS] ?: 0
        val skipped = counts[PhotoLiveUploadStatus.SKIPPED] ?: 0
        val failed = counts[PhotoLiveUploadStatus.FAILED] ?: 0
        val total = sessionOutcomes.size
        // A loop that finished no item publishes no report and only discards open phase starts.
        if (total <= 0) {
            sessionPhaseStart.clear()
            return
        }
        // Clamped at zero so a clock moved backwards cannot produce a negative duration.
        val elapsedMs = (System.currentTimeMillis() - sessionStartedAt).coerceAtLeast(0L)
        val totalBytes = sessionBytesById.values.sum()
        val compressingMs = sessionPhaseTotals[UploadPhase.COMPRESSING] ?: 0L
        val checkingMs = sessionPhaseTotals[UploadPhase.CHECKING] ?: 0L
        val uploadingMs = sessionPhaseTotals[UploadPhase.UPLOADING] ?: 0L
        val confirmingMs = sessionPhaseTotals[UploadPhase.CONFIRMING] ?: 0L
        // NONE is filtered out so the report lists only real failure kinds.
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
        // Open phase starts are discarded; an item still inside a phase when the loop ends adds
        // nothing for that phase.
        sessionPhaseStart.clear()
    }


    fun setRealnameRequired() {
        _realnameRequired.value = true
    }


    fun clearRealnameRequired() {
        _realnameRequired.value = false
    }


    /**
     * One JSON file per album in app-specific external storage. loadItemsFromFile skips any file
     * whose middle part is not an integer, so the file written for a null album is never read
     * back.
     */
    private fun itemsFileFor(albumId: Int?): File =
        File(
            getApplication<Application>().getExternalFilesDir(null),
            "photo_live_items_${albumId ?: "none"}.json",
        )


    /**
     * Preference key for the cached poster URL of one album, read first by ensurePosterUrl.
     */
    private fun posterUrlCacheKey(albumId: Int): String = "poster_url_$albumId"


    /** 网络断开后恢复为可用时，重新拉起上传 */
    internal fun registerUploadNetworkRecovery() {
        // Returns quietly when the connectivity service is unavailable. A registration failure is
        // swallowed, and the callback is kept only after success.
        val manager = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                networkWasOffline = true
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Both conditions are required: the network must be validated, and a loss must
                // have been seen since the last resume. The first validated update after a loss
                // clears the flag, so later updates do nothing.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || !networkWasOffline) return
                networkWasOffline = false
                viewModelScope.launch {
                    delayThenAutoResume(this@PhotoLiveViewModel)
                }
            }
        }
        runCatching { manager.registerDefaultNetworkCallback(callback) }
            .onSuccess { uploadNetworkCallback = callback }
    }

    /**
     * Needs a selected album and a token. Replays pending confirmations first, returns network
     * failures to PENDING, then starts an upload whose set depends on the upload mode.
     */
    internal fun autoResumeAfterNetworkRecovery() {
        val albumId = _selectedAlbumId.value ?: return
        if (getAuthToken() == null) return

        // 未在上传时，只有存在排队中的照片才需要恢复
        if (!_backgroundUpload.value && !_isUploading.value) {
            // With background upload off and no loop running, recovery happens only when some item
            // is still QUEUED.
            if (_items.value.none { it.status == PhotoLiveUploadStatus.QUEUED }) return
        }

        // 30 秒内不重复自动恢复
        val now = System.currentTimeMillis()
        // Throttle: a second recovery within 30,000 ms of the last resume that started uploading
        // does nothing. Example: a resume at 100,000 blocks another until 130,000.
        if (now - lastAutoResumeAt < 30_000L) return

        replayPendingConfirms(albumId)

        val mode = _uploadMode.value
        // Only retryable network failures come back. In STARRED mode they must also carry a star
        // rating of 1 to 5.
        val retryIds = _items.value.filter {
            it.status == PhotoLiveUploadStatus.FAILED &&
                    it.retryable &&
                    it.failureKind == UploadFailureKind.NETWORK &&
                    (mode != PhotoLiveUploadMode.STARRED || it.starRating in 1..5)
        }.map { it.id }.toSet()

        // 因网络失败的照片重新置为待上传
        if (retryIds.isNotEmpty()) {
            _items.update { items ->
                items.map {
                    if (it.id in retryIds) {
                        it.copy(
                            status = PhotoLiveUploadStatus.PENDING,
                            progress = 0,
                            failureKind = UploadFailureKind.NONE,
                            phase = UploadPhase.CACHED
                        )
                    } else {
                        it
                    }
                }
            }
            saveItemsToFile()
        }

        // MANUAL resumes only the network failures. AUTOMATIC passes null, so every pending item
        // in the quick scope is eligible. STARRED takes all pending starred items.
        val uploadIds: Set<String>? = when (mode) {
            PhotoLiveUploadMode.MANUAL -> retryIds
            PhotoLiveUploadMode.AUTOMATIC -> null
            PhotoLiveUploadMode.STARRED -> pendingStarredPhotoIds()
        }

        // With null, the toast counts PENDING or QUEUED items not waiting for their original.
        // Example: 4 PENDING, 1 QUEUED and 1 PENDING still awaiting its original gives 5.
        val count = uploadIds?.size ?: _items.value.count {
            !it.pendingOriginal &&
                    (it.status == PhotoLiveUploadStatus.PENDING || it.status == PhotoLiveUploadStatus.QUEUED)
        }

        if (count != 0) {
            lastAutoResumeAt = now
            // Passing the mode makes startUpload stop if the user changes mode before the queue is
            // built.
            startUpload(onlyItemIds = uploadIds, automaticMode = mode)
            _toastMessage.value = "网络已恢复，继续上传 $count 张"
        }
    }


    /**
     * Returns without a token. Skips when already loaded for the same token unless forced; a
     * different token forces a reload.
     */
    fun loadAlbums(force: Boolean = false) {
        val token = getAuthToken() ?: return

        // changed is false on the very first load, when loadedToken is still null.
        val changed = loadedToken != null && loadedToken != token

        if (!force && _albumsState.value == "loaded" && !changed) return

        loadedToken = token
        _albumsState.value = "loading"

        viewModelScope.launch { loadAlbumsFor(token) }
    }

    fun selectAlbum(id: Int?) {
        // Switching is blocked during an upload because items, queue and counters hold only one
        // album's state.
        if (_isUploading.value) {
            _toastMessage.value = "其他相册正在上传，暂不支持多相册同时上传"
            return
        }

        val prevAlbumId = _selectedAlbumId.value

        // 切换相册时关闭分享可见性提示
        if (id != prevAlbumId) {
            dismissShareVisibilityPrompt()
        }

        // Stores the outgoing album's list back into the per-album map and saves it before _items
        // is replaced.
        if (prevAlbumId != null) {
            _itemsByAlbum.value = _itemsByAlbum.value + (prevAlbumId to _items.value)
            saveItemsToFile()
        }

        // Bumping the epoch makes any startUpload or delayed resume still recovering confirmations
        // for the previous album give up. pendingConfirmIds is cleared because it belongs to the
        // old album.
        uploadRequestEpoch += 1
        pendingConfirmIds = emptySet()

        // 只有切换相册才清空分类
        if (id != prevAlbumId) {
            _albumCloudRetouch.value = null
            // Category state comes from the caches without any freshness check; loadCategories
            // refreshes it later.
            val categoryEnabled = id != null && (categoryEnabledCache[id]?.second == true)
            _isCategoryEnabled.value = categoryEnabled

            if (id == null) {
                _categories.value = emptyList()
                _selectedCategoryId.value = null
            } else {
                applyCategories(categoriesCache[id]?.second.orEmpty(), categoryEnabled, id)
            }
        }

        _selectedAlbumId.value = id

        // Per-album mode and scope come from preferences, falling back to MANUAL and ALL when
        // nothing valid is stored.
        val mode = id?.let { savedUploadMode(it) } ?: PhotoLiveUploadMode.MANUAL
        _uploadMode.value = mode

        val savedScope = id?.let { albumPrefs.getString("photo_upload_scope_$it", null) }
        _uploadScope.value = UploadQuickScope.entries.firstOrNull { it.name == savedScope }
            ?: UploadQuickScope.ALL

        val rawItems = id?.let { _itemsByAlbum.value[it] } ?: emptyList()

        // Duplicates are merged on every switch. If any were removed, the cleaned list is written
        // back to the map and saved.
        val cleanedItems = dedupeItems(rawItems)
        _items.value = cleanedItems

        if (cleanedItems.size != rawItems.size && id != null) {
            _itemsByAlbum.value = _itemsByAlbum.value + (id to cleanedItems)
            saveItemsToFile()
        }

        if (id != null) {
            albumPrefs.edit().putInt(KEY_LAST_ALBUM_ID, id).apply()
        } else {
            albumPrefs.edit().remove(KEY_LAST_ALBUM_ID).apply()
        }

        syncUploadToRetouchForAlbum(id)

        if (id != null) {
            val level = _compressLevel.value
            // The compress level is read before launching, so the loader starts from the level in
            // effect when the album was selected.
            viewModelScope.launch(Dispatchers.IO) {
                AlbumConfigLoader(
                    initialLevel = level,
                    model = this@PhotoLiveViewModel,
                    aid = id
                ).load()
            }
        }


        if (id != null) {
            viewModelScope.launch {
                val token = getAuthToken() ?: return@launch
                // Loads the album's cloud crcs in the background; a failure keeps the previous
                // set.
                loadCloudCrcs(id, token)
            }
        }

        if (id != null) {
            // This replay and the delayed recovery below both call recoverPendingConfirms; its
            // mutex runs them one after the other.
            replayPendingConfirms(id)
        }

        if (id != null) {
            viewModelScope.launch {
                // After an 800 ms pause, recovers pending confirmations and restarts the loop if
                // QUEUED items remain that are not awaiting confirmation. The epoch is captured
                // after the pause, and album, upload state and epoch are rechecked after recovery,
                // so a switch or a user-started upload during recovery wins.
                delay(800)

                val token = getAuthToken() ?: return@launch
                val epoch = uploadRequestEpoch

                val ok = recoverPendingConfirms(id, token)
                if (!ok) return@launch

                if (
                    _selectedAlbumId.value != id ||
                    _isUploading.value ||
                    epoch != uploadRequestEpoch
                ) return@launch

                val hasQueuedLeft = _items.value.any {
                    it.status == PhotoLiveUploadStatus.QUEUED &&
                            !pendingConfirmIds.contains(it.id)
                }

                if (!hasQueuedLeft) return@launch

                uploadConcurrency = uploadEngine.concurrency()
                ensureUploadLoop(id, token)

                _toastMessage.value = "检测到上次未完成上传，已继续"
            }
        }

        // Clears the share link when the newly selected album has no uploaded item.
        if (!_items.value.any { it.status == PhotoLiveUploadStatus.SUCCESS }) {
            _shareUrl.value = null
        }

    }

    /**
     * Fire-and-forget wrapper; the Boolean result of recovery is ignored.
     */
    private fun replayPendingConfirms(albumId: Int) {
        val token = getAuthToken() ?: return

        viewModelScope.launch {
            recoverPendingConfirms(albumId, token)
        }
    }

    // 重新登记已上传但尚未确认的照片；相册、登录态或请求代际变化以及恢复失败时返回 false。
    private suspend fun recoverPendingConfirms(albumId: Int, token: String): Boolean = pendingConfirmMutex.withLock {
        // pendingConfirmMutex makes concurrent callers (album switch, startUpload, loop end,
        // reconcile, network recovery) run one at a time. The epoch captured here is rechecked
        // around each network call, so a cancel or album switch stops recovery part way and
        // returns false.
        val startEpoch = uploadRequestEpoch
        if (_selectedAlbumId.value != albumId || authToken != token) return@withLock false
        val context = getApplication<Application>()
        try {
            // 待确认记录是已上传但尚未确认登记的照片；先把它们展示为待确认。
            val pending = withContext(Dispatchers.IO) { loadPendingRecords(context, albumId) }
            // pendingConfirmIds is refreshed even while a loop runs, so pickNextQueued and
            // enqueueUpload keep skipping these items. The display change and confirm calls below
            // run only when no loop is active.
            pendingConfirmIds = pending.map { it.itemId }.toSet()
            if (_isUploading.value) return@withLock true
            // Shows each pending item as FAILED in the AWAITING_CONFIRMATION phase until its
            // record is confirmed.
            val originalStates = _items.value.map { current ->
                if (current.id in pendingConfirmIds) {
                    current.copy(
                        phase = UploadPhase.AWAITING_CONFIRMATION,
                        status = PhotoLiveUploadStatus.FAILED
                    )
                } else {
                    current
                }
            }
            _items.value = originalStates
            var recovered = 0
            for (record in pending) {
                if (_selectedAlbumId.value != albumId || authToken != token) return@withLock false
                if (startEpoch != uploadRequestEpoch) return@withLock false
                val response = withContext(Dispatchers.IO) {
                    confirmPendingRecord(token, albumId, record)
                }
                if (_selectedAlbumId.value != albumId || authToken != token || startEpoch != uploadRequestEpoch) return@withLock false
                val success = response.body()
                val data = success?.data
                // A transport or envelope failure stops the loop. The remaining records stay
                // stored for the next attempt, and the method still returns true.
                if (!response.isSuccessful || success == null || success.code != 0 || data == null) break
                // failed[] 是每张照片自己的服务端回执；整体请求成功不代表每项都已登记成功。
                // 重复对象通过原因码 duplicate 识别。
                val failure = data.failed.firstOrNull { it.objectKey == record.objectKey }
                // A duplicate reason means the object was already registered, so the item becomes
                // SKIPPED rather than FAILED.
                val uploaded = failure?.reason == "duplicate"
                val photo = data.photos.firstOrNull()
                val photoId = photo?.id ?: 0L
                // A record counts as answered when it has either a per-item failure or a positive
                // photo id. Otherwise recovery stops and leaves that record in place.
                if (failure != null || photoId > 0) {
                    updateItem(record.itemId) { current ->
                        recoveredConfirmItem(current, failure, uploaded, photoId, photo, record)
                    }
                    // The item is saved before its record is removed, so an interruption between
                    // the two steps leaves the record to be replayed rather than lost.
                    saveItemsNow(albumId)
                    withContext(Dispatchers.IO) { removePendingConfirm(context, albumId, record) }
                    pendingConfirmIds = pendingConfirmIds - record.itemId
                    if (failure == null) {
                        recovered += 1
                    }
                } else {
                    break
                }
            }
            // Only successful registrations count. Example: three records, one duplicate and two
            // confirmed, raise the album count by 2.
            if (recovered > 0) {
                refreshAlbumPhotoCount(albumId, recovered)
                _toastMessage.value = "已补登记 $recovered 张照片"
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            AppLogger.e("恢复上传确认失败：${e.message}")
            _toastMessage.value = "上传恢复尚未完成，请检查网络和存储后重试"
            false
        }
    }


    // Rebuilds an item from a recovered pending-confirm record: skipped, failed or confirmed.
    private fun recoveredConfirmItem(
        item: PhotoLiveItem,
        failed: ConfirmFailedItem?,
        skipped: Boolean,
        remotePhotoId: Long,
        confirmed: ConfirmPhotoItem?,
        record: PhotoPendingConfirmStore.Record,
    ): PhotoLiveItem {
        // Duplicates get kind NONE; other failures are classified from the server's reason text.
        val kind = if (failed != null && !skipped) classifyFailure(failed.reason) else UploadFailureKind.NONE
        // A record whose retouchStatus is "original" marks the photo as still awaiting retouch, so
        // a success lands in SERVER_PROCESSING instead of DISPLAYED.
        val awaitingRetouch = record.retouchStatus == "original"
        val updated = item.copy(
            status = when {
                skipped -> PhotoLiveUploadStatus.SKIPPED
                failed != null -> PhotoLiveUploadStatus.FAILED
                else -> PhotoLiveUploadStatus.SUCCESS
            },
            remotePhotoId = if (remotePhotoId > 0L) remotePhotoId else item.remotePhotoId,
            progress = if (failed != null && !skipped) item.progress else 100,
            remoteHidden = if (confirmed != null) confirmed.status == "hidden" else item.remoteHidden,
            awaitingRetouch = awaitingRetouch,
            failReason = if (!skipped && failed != null) failed.reason else null,
            phase = when {
                skipped -> UploadPhase.DISPLAYED
                failed != null -> UploadPhase.FAILED
                awaitingRetouch -> UploadPhase.SERVER_PROCESSING
                else -> UploadPhase.DISPLAYED
            },
            failureKind = kind,
            retryable = kind.isRetryableFailure() && item.retryCount < MAX_UPLOAD_RETRY,
        )
        // The receipt's cloud state is applied only for a confirmed item with no failure.
        return if (failed == null && confirmed != null) updated.withCloudState(confirmed.cloudReceipt()) else updated
    }


    /**
     * An album flag manualRetouchEnabled of 1 forces retouch on; otherwise the per-album saved
     * choice applies, and no album means off. Skipped during an upload so a running batch keeps
     * its setting.
     */
    internal fun syncUploadToRetouchForAlbum(albumId: Int?) {
        if (_isUploading.value) return
        val forced = albumId != null &&
            _albums.value.firstOrNull { it.id == albumId }?.manualRetouchEnabled == 1
        _manualRetouchForced.value = forced
        _uploadToRetouch.value = forced || albumId?.let { localStorage.isPhotoUploadToRetouch(it.toLong()) } == true
    }


    /**
     * Fetch the category list for the currently selected album when the category
     * feature is enabled. Fresh per-album cache entries are applied directly.
     * Pass force=true to bypass the cache.
     */
    fun loadCategories(force: Boolean = false) {
        val albumId = _selectedAlbumId.value ?: return
        val token = authToken ?: return
        val now = System.currentTimeMillis()
        // Serve from cache if the data is still fresh and a refresh wasn't forced.
        val cachedCats = categoriesCache[albumId]
        val cachedEnabled = categoryEnabledCache[albumId]
        // A cache hit needs both entries, and both must be younger than five minutes.
        if (!force && cachedCats != null && cachedEnabled != null &&
            now - cachedCats.first < CATEGORY_CACHE_TTL_MS &&
            now - cachedEnabled.first < CATEGORY_CACHE_TTL_MS) {
            applyCategories(cachedCats.second, cachedEnabled.second, albumId)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // 先拿启用状态，关闭时不再请求分类列表。
            val enabledState = when (val resp = RetrofitClient.client.getCategoryEnabled(token = token, albumId = albumId)) {
                is ApiResult.Success -> {
                    // Cache writes hop to the main thread while the requests themselves stay on
                    // IO.
                    withContext(Dispatchers.Main) {
                        categoryEnabledCache[albumId] = Pair(System.currentTimeMillis(), resp.data.categoryEnabled)
                    }
                    resp.data.categoryEnabled
                }
                else -> when (val prev = cachedEnabled) {
                    // 刷新失败时如果还有旧值，继续按旧值走。
                    null -> return@launch
                    else -> prev.second
                }
            }
            // When categories are disabled, no list is fetched and an empty list is applied. A
            // failed list fetch falls back to the cached list, or to empty.
            val cats = if (enabledState) {
                when (val list = RetrofitClient.client.getAlbumCategories(token = token, albumId = albumId)) {
                    is ApiResult.Success -> {
                        withContext(Dispatchers.Main) {
                            categoriesCache[albumId] = Pair(System.currentTimeMillis(), list.data.items)
                        }
                        list.data.items
                    }
                    else -> withContext(Dispatchers.Main) { categoriesCache[albumId]?.second } ?: emptyList()
                }
            } else emptyList()
            applyCategories(cats, enabledState, albumId)
        }
    }


    /**
     * Restores the category saved for this album when it is still in the list; otherwise, when
     * categories are enabled, the first one is chosen. Example: saved 7 with list [3, 5] gives 3
     * when enabled and null when disabled.
     */
    internal fun applyCategories(cats: List<AlbumCategory>, enabledState: Boolean, albumId: Int) {
        _categories.value = cats
        // Restore locked category for this album; fall back to first category.
        val saved = categoryPrefs.getInt("category_id_$albumId", -1)
        val selected = cats.firstOrNull { it.id == saved }?.id
        _selectedCategoryId.value = selected
        if (enabledState && selected == null && cats.isNotEmpty()) {
            _selectedCategoryId.value = cats.first().id
        }
    }


    /** Changes the target category and remembers it for the selected album. */
    fun setSelectedCategory(id: Int?) {
        // 只在分类真正变化时才改写失败项的分类。
        if (_selectedCategoryId.value != id) {
            // Failed items take over the new category.
            val items = _items.value.map { item ->
                // 等确认阶段的图条保持原分类。
                if (item.status == PhotoLiveUploadStatus.FAILED && item.phase != UploadPhase.AWAITING_CONFIRMATION)
                    // Locked, so enqueueUpload keeps this category instead of replacing it at
                    // queue time.
                    item.copy(uploadCategoryId = id, uploadCategoryLocked = true)
                else item
            }
            _items.value = items
            saveItemsToFile()
        }
        // Stored as -1 when no category is chosen; applyCategories finds no match for that and
        // treats it as unset.
        _selectedCategoryId.value = id
        // 分类按相册记住，避免切回来又回默认值。
        _selectedAlbumId.value?.let { categoryPrefs.edit().putInt("category_id_$it", id ?: -1).apply() }
    }


    /** Name of the user's locked target category. Reads the synced category list. */
    fun selectedCategoryName(): String {
        // Falls back to the uncategorized label both when nothing is selected and when the
        // selected id is missing from the list.
        val id = _selectedCategoryId.value ?: return "未分类"
        return _categories.value.firstOrNull { it.id == id }?.name ?: "未分类"
    }


    // Folder holding an album's phone-imported files.
    internal fun phoneImportFolder(albumId: Int) =
        File(getApplication<Application>().filesDir, "album_imports/$albumId")


    /**
     * Phone storage used per album by camera import: albumId → (fileCount, bytes).
     */
    internal fun phoneImportUsage(): Map<Int, Pair<Int, Long>> {
        // The root is the parent of album 0's folder, the album_imports directory. Folders with
        // non-integer names and empty ones are left out, and .part files from unfinished copies do
        // not count.
        val root = phoneImportFolder(0).parentFile ?: return emptyMap()
        return (root.listFiles() ?: emptyArray())
            .mapNotNull { dir ->
                val albumId = dir.name.toIntOrNull() ?: return@mapNotNull null
                val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
                    ?: emptyList()
                if (files.isEmpty()) return@mapNotNull null
                // Example: folder 12 holding a 2 MB and a 3 MB photo plus one .part file gives 12
                // to (2, 5 MB in bytes).
                albumId to (files.size to files.sumOf { it.length() })
            }
            .toMap()
    }


    /**
     * Deletes this album's phone-stored local photos (only those of [selectedIds]
     * when given) together with their print-pool entries.
     *
     * 还在上传 / 排队 / 待补传 / 待确认的图条一律保留。被清掉文件的图条会同时
     * 从内存里的 `_itemsByAlbum` 中剔除并持久化。
     * 返回实际清掉的路径数；读取待确认记录失败时返回 0。
     */
    internal fun clearAlbumLocalPhotos(
        albumId: Int,
        mainViewModel: MainViewModel,
        selectedIds: Set<String>? = null,
    ): Int {
        // Works on the live list when the album is selected and on the stored map entry otherwise.
        val isSelectedAlbum = _selectedAlbumId.value == albumId
        val records = if (isSelectedAlbum) _items.value
        else _itemsByAlbum.value[albumId].orEmpty()
        val poolKey = PhotoPool.albumKey(albumId)
        val previews = mainViewModel.cameraPhotos.value.filter { it.poolKey == poolKey }
        // If the pending-confirm records cannot be read, nothing is deleted and 0 is returned,
        // because items awaiting confirmation could not be protected.
        val pendingRecords = runCatching {
            PhotoPendingConfirmStore.records(getApplication<Application>(), albumId)
        }.getOrElse { return 0 }
        val pendingIds = pendingRecords.mapTo(mutableSetOf()) { it.itemId }

        // A record is locked while uploading or queued, while waiting for its original or preview,
        // while it has a pending-confirm record, or while in AWAITING_CONFIRMATION.
        fun locked(record: PhotoLiveItem): Boolean = record.status == PhotoLiveUploadStatus.UPLOADING
            || record.status == PhotoLiveUploadStatus.QUEUED
            || record.pendingOriginal
            || record.pendingPreview
            || record.id in pendingIds
            || record.phase == UploadPhase.AWAITING_CONFIRMATION
            // 未指定选择范围时，受保护的记录也保留。
            || (selectedIds == null && record.isProtected)

        // Only file: URIs give a path. content: URIs and placeholder ids yield nothing, so such
        // records never match a deleted file.
        fun pathsFor(record: PhotoLiveItem): Set<String> = listOf(record.id, record.uri)
            .mapNotNull { value -> Uri.parse(value).takeIf { it.scheme == "file" }?.path }
            .toSet()

        // 锁定的和未选中的图条都保留。
        val lockedRecords = records.filter { locked(it) || (selectedIds != null && it.id !in selectedIds) }
        // A path shared by a locked record and an unlocked one is kept, because locked paths are
        // subtracted from the candidate paths.
        val lockedPaths = lockedRecords.flatMapTo(mutableSetOf(), ::pathsFor)
        val candidateRecords = records.filterNot(lockedRecords::contains)
        val selectedCandidatePaths = candidateRecords.flatMapTo(mutableSetOf(), ::pathsFor) - lockedPaths
        // A print-pool preview is removed when its original path is not locked and, if a selection
        // was given, belongs to a candidate record.
        val affectedPreviews = previews.filter { preview ->
            val path = preview.originalPath ?: return@filter false
            path !in lockedPaths && (selectedIds == null || path in selectedCandidatePaths)
        }
        val affectedPreviewIds = affectedPreviews.mapTo(mutableSetOf()) { it.id }
        if (affectedPreviewIds.isNotEmpty()) {
            deletePrintPoolPhotos(mainViewModel, affectedPreviewIds)
        }

        val folder = phoneImportFolder(albumId)
        // Only complete files in this album's import folder that belong to candidate records are
        // deleted. The delete result filters the list, so only files actually removed are counted.
        val deletedFiles = (folder.listFiles() ?: emptyArray())
            .filter { file ->
                file.isFile &&
                    !file.name.endsWith(".part") &&
                    file.path !in lockedPaths &&
                    (selectedIds == null || file.path in selectedCandidatePaths) &&
                    file.path in selectedCandidatePaths
            }
            .filter { file ->
                file.delete()
            }
        val removedPaths = deletedFiles.mapTo(mutableSetOf()) { file -> file.path }
        // Preview originals that no longer exist after the print-pool deletion are counted too,
        // even when they lay outside the import folder.
        removedPaths += affectedPreviews.mapNotNull { preview ->
            preview.originalPath?.takeUnless { path -> File(path).exists() }
        }

        // 只剔除文件已被清掉、且未上传成功也未跳过的候选图条。
        val remaining = records.filter { record ->
            val isCandidate = record in candidateRecords
            // Uploaded records, SUCCESS or SKIPPED, stay in the list even after their file is
            // removed.
            val removable = isCandidate && pathsFor(record).any { it in removedPaths } &&
                record.status != PhotoLiveUploadStatus.SUCCESS &&
                record.status != PhotoLiveUploadStatus.SKIPPED
            !removable
        }
        // The map, the live list when selected, and the file are updated only if a record was
        // actually removed.
        val changed = remaining.size != records.size
        if (changed) {
            _itemsByAlbum.value = _itemsByAlbum.value + (albumId to remaining)
            if (isSelectedAlbum) {
                _items.value = remaining
                // The failed counter is recomputed from the remaining list instead of being
                // decremented.
                _uploadFailed.value = remaining.count { it.status == PhotoLiveUploadStatus.FAILED }
            }
            saveItemsToFile(albumId)
        }
        // The return value counts removed paths, not removed records.
        return removedPaths.size
    }


    // Copies each picked phone photo into the album's phone-import folder and
    // adds it to the album, then reports how many were imported and how many failed.
    fun importPhonePhotos(uris: List<Uri>) {
        // Album and retouch flag are captured up front, so switching albums during a long import
        // still files photos under the original album.
        val albumId = _selectedAlbumId.value ?: return
        val continueToRetouch = _uploadToRetouch.value
        val context = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val targetDir = phoneImportFolder(albumId)
            var success = 0
            var failed = 0
            // Duplicate URIs in the selection are imported once. Unreadable names and disallowed
            // types count as failures, while names already in the album are skipped without
            // counting.
            for (uri in uris.distinct()) {
                val original = quickFilename(context, uri)
                if (original == null || !PhotoLiveApi.isAllowedImage(original)) {
                    failed += 1
                    continue
                }
                // Skip photos whose filename is already in the album.
                if (withContext(Dispatchers.Main) { containsImportedFile(albumId, original) }) continue

                // A random UUID name keeps two photos with the same original name from overwriting
                // each other; the original extension is kept.
                val destination = File(targetDir, "${UUID.randomUUID()}.${original.substringAfterLast('.')}")
                // Data goes to a .part file, is synced and then renamed, so a partial copy never
                // appears under the final name, and phoneImportUsage and clearing ignore it.
                val temporary = File(targetDir, "${destination.name}.part")
                val item = try {
                    targetDir.mkdirs()
                    checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                        temporary.outputStream().use { output ->
                            input.copyTo(output)
                            output.fd.sync()
                        }
                    }
                    // An empty copy or a failed rename throws, so the photo counts as failed and
                    // its final file is deleted.
                    check(temporary.length() > 0 && temporary.renameTo(destination))
                    val fileUri = Uri.fromFile(destination)
                    // Unreadable dimensions become 0 by 0.
                    val size = PhotoLiveApi.readImageSize(context, fileUri) ?: (0 to 0)
                    PhotoLiveItem(
                        id = fileUri.toString(),
                        uri = fileUri.toString(),
                        filename = original,
                        size = destination.length(),
                        contentType = PhotoLiveApi.contentTypeFor(original),
                        width = size.first,
                        height = size.second,
                        dateTaken = readTakenTimeMillis(context, uri)
                            .takeIf { it > 0L }
                            ?: System.currentTimeMillis(),
                        awaitingRetouch = continueToRetouch,
                        starRating = readStarRating(fileUri),
                        isCorrupted = isCorruptedImage(context, fileUri, original)
                    )
                } catch (e: CancellationException) {
                    // Cancellation removes the final file and rethrows; the finally block removes
                    // the .part file in every case.
                    destination.delete()
                    throw e
                } catch (_: Exception) {
                    destination.delete()
                    failed += 1
                    null
                } finally {
                    temporary.delete()
                }
                if (item == null) continue
                // Add on the main thread; the commit may still reject a duplicate.
                val committed = withContext(Dispatchers.Main + NonCancellable) {
                    commitImportedItem(albumId, item, original)
                }
                if (committed) {
                    success += 1
                    try {
                        // A failed save after a successful commit counts in both totals, success
                        // and failed.
                        withContext(NonCancellable) { saveImportedAlbumItems(albumId) }
                    } catch (_: Exception) {
                        failed += 1
                    }
                } else {
                    // Not added: discard the copied file.
                    destination.delete()
                }
            }
            // The result is reported on the main thread once, after the whole selection has been
            // processed.
            withContext(Dispatchers.Main) { reportImportResult(failed, success, albumId) }
        }
    }


    // Adds the given photos to the open album; cameraRatings maps a photo Uri to its camera rating.
    fun addPhotos(uris: List<Uri>, cameraRatings: Map<Uri, Int> = emptyMap()) {
        // Empty input or no album returns at once. Album and retouch flag are captured before
        // moving to IO, where addPhotosBody does the work.
        if (uris.isEmpty()) return
        val albumId = _selectedAlbumId.value ?: return
        val continueToRetouch = _uploadToRetouch.value
        val context = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            addPhotosBody(
                cameraRatings,
                uris,
                context,
                continueToRetouch,
                albumId
            )
        }
    }

    /**
     * Inserts a placeholder at the front for a camera photo whose original has not arrived. Its id
     * is "preview:" plus the name, its URI is empty and it shows the image at l1Path. It is not
     * added when any item already has that filename.
     */
    fun addPendingPreview(l1Path: String, filename: String, dateTaken: Long) {
        if (l1Path.isBlank() || filename.isBlank()) return
        if (!PhotoLiveApi.isAllowedImage(filename)) return
        viewModelScope.launch(Dispatchers.Main) {
            // Stale placeholders are dropped first, so an expired one with the same name does not
            // block the new one.
            dropStalePendingPreviewsLocked()
            if (_items.value.any { it.filename == filename }) return@launch
            val pending = PhotoLiveItem(
                "preview:$filename",
                "",
                filename,
                0L,
                PhotoLiveApi.contentTypeFor(filename),
                0, 0, dateTaken,
                isNewPhoto = false,
                placeholderUri = "file://$l1Path",
                pendingOriginal = true,
                pendingSince = System.currentTimeMillis(),
            )
            _items.value = listOf(pending) + _items.value
        }
    }


    fun pruneStalePendingPreviews() {
        dropStalePendingPreviewsLocked()
    }


    /**
     * Removes placeholders waiting longer than olderThanMs, 60 s by default. Example: pendingSince
     * 10,000 and now 75,000 gives 65,000 > 60,000, so it is dropped; a pendingSince of 0 is never
     * dropped here.
     */
    internal fun dropStalePendingPreviewsLocked(olderThanMs: Long = 60_000L) {
        val cutoff = System.currentTimeMillis()
        val filtered = _items.value.filterNot {
            it.pendingOriginal && it.pendingSince > 0L && cutoff - it.pendingSince > olderThanMs
        }
        if (filtered.size != _items.value.size) {
            _items.value = filtered
        }
    }


    /**
     * Strips a hyphen and one to four digits just before the extension, then lowercases. Example:
     * IMG_0012-3.JPG becomes img_0012.jpg, while IMG-12345.JPG only becomes img-12345.jpg because
     * five digits do not match.
     */
    internal fun photoBaseName(filename: String): String {
        return filename.replace(Regex("-\\d{1,4}(?=\\.[^.]+$)"), "").lowercase()
    }


    /**
     * Reads at most the first 256 KB and decodes it as ISO-8859-1, which maps each byte to one
     * char so the text lines up with the bytes. The XMP packet follows the standard XMP namespace
     * identifier, or else lies between xmpmeta tags. The element pattern is tried before the
     * attribute pattern.
     */
    internal fun readStarRating(uri: Uri): Int {
        return try {
            val xmp = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                val bytes = ByteArray(256 * 1024)
                var offset = 0
                // A single read may return fewer bytes than asked, so it loops until the buffer is
                // full or the stream ends.
                while (offset < bytes.size) {
                    val read = input.read(bytes, offset, bytes.size - offset)
                    if (read <= 0) break
                    offset += read
                }
                String(bytes, 0, offset, Charsets.ISO_8859_1)
            } ?: return 0
            val xmpStart = xmp.indexOf("http://ns.adobe.com/xap/1.0/\u0000")
            val packet = if (xmpStart >= 0) {
                xmp.substring(xmpStart + "http://ns.adobe.com/xap/1.0/\u0000".length)
                    .substringBefore("</x:xmpmeta>")
            } else {
                xmp.substringAfter("<x:xmpmeta", "").substringBefore("</x:xmpmeta>")
            }
            val match = xmpRatingElement.find(packet)
                ?: xmpRatingAttribute.find(packet)
            // Ratings outside 1 to 5, a missing stream and any error all give 0.
            match?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..5 } ?: 0
        } catch (_: Exception) {
            0
        }
    }


    fun setBackgroundUpload(enabled: Boolean) {
        _backgroundUpload.value = enabled
        localStorage.savePhotoBackgroundUpload(enabled)
    }


    /**
     * Needs a selected album; the scope is saved per album and restored by selectAlbum.
     */
    fun setUploadScope(scope: UploadQuickScope) {
        val albumId = _selectedAlbumId.value ?: return
        _uploadScope.value = scope
        albumPrefs.edit().putString("photo_upload_scope_$albumId", scope.name).apply()
    }


    /**
     * Only JPEG names are checked; other types are treated as readable. A JPEG counts as corrupted
     * when it cannot be opened or its first three bytes do not match the JPEG signature.
     */
    internal fun isCorruptedImage(context: Context, uri: Uri, filename: String): Boolean {
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext != "jpg" && ext != "jpeg") return false
        val input = try { context.contentResolver.openInputStream(uri) } catch (_: Exception) { return true }
            ?: return true
        return try {
            input.use { stream ->
                val header = ByteArray(3)
                var read = 0
                // Loops because one read may deliver fewer than three bytes; a file shorter than
                // three bytes counts as corrupted.
                while (read < header.size) {
                    val count = stream.read(header, read, header.size - read)
                    if (count <= 0) break
                    read += count
                }
                read < 3 || header[0] != 0xFF.toByte() || header[1] != 0xD8.toByte() || header[2] != 0xFF.toByte()
            }
        } catch (_: Exception) {
            true
        }
    }


    /**
     * Unknown stored names give null, so the caller falls back to MANUAL.
     */
    internal fun savedUploadMode(albumId: Int): PhotoLiveUploadMode? {
        return albumPrefs.getString("photo_upload_mode_$albumId", null)
            ?.let { stored -> PhotoLiveUploadMode.entries.firstOrNull { it.name == stored } }
    }


    /**
     * Saved per album. Switching to STARRED uploads pending starred photos at once, while
     * switching to AUTOMATIC starts nothing here.
     */
    fun setUploadMode(mode: PhotoLiveUploadMode) {
        val albumId = _selectedAlbumId.value ?: return
        if (_uploadMode.value == mode) return
        albumPrefs.edit().putString("photo_upload_mode_$albumId", mode.name).apply()
        _uploadMode.value = mode
        if (mode == PhotoLiveUploadMode.STARRED) {
            uploadImportedPhotosIfNeeded()
        }
    }


    /**
     * Pending starred items that are real files: not placeholders, not awaiting a preview, not
     * corrupted, with a rating of 1 to 5.
     */
    private fun pendingStarredPhotoIds(): Set<String> {
        return _items.value
            .filter {
                it.status == PhotoLiveUploadStatus.PENDING &&
                    !it.pendingOriginal &&
                    !it.pendingPreview &&
                    !it.isCorrupted &&
                    it.starRating in 1..5
            }
            .map { it.id }
            .toSet()
    }


    /**
     * MANUAL does nothing. AUTOMATIC uploads everything in the quick scope. STARRED uploads only
     * pending starred items and does nothing when there are none.
     */
    internal fun uploadImportedPhotosIfNeeded() {
        when (_uploadMode.value) {
            PhotoLiveUploadMode.MANUAL -> Unit
            PhotoLiveUploadMode.AUTOMATIC -> startUpload(automaticMode = PhotoLiveUploadMode.AUTOMATIC)
            PhotoLiveUploadMode.STARRED -> {
                val pending = pendingStarredPhotoIds()
                if (pending.isNotEmpty()) {
                    startUpload(onlyItemIds = pending, automaticMode = PhotoLiveUploadMode.STARRED)
                }
            }
        }
    }


    /**
     * file: URIs use the last path segment; other URIs query the provider's display name. Any
     * error gives null, which importPhonePhotos counts as a failure.
     */
    internal fun quickFilename(context: Context, uri: Uri): String? {
        return try {
            when (uri.scheme) {
                "file" -> File(uri.path.orEmpty()).name.takeIf { it.isNotEmpty() }
                else -> context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0 && cursor.moveToFirst()) cursor.getString(nameIdx) else null
                }
            }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Tries the EXIF original date, then the EXIF date, then MediaStore's date added, then the
     * file's modification time, and finally the current time, so it never returns 0.
     */
    internal fun readTakenTimeMillis(context: Context, uri: Uri): Long {
        val fromExif = try {
            val exif = when (uri.scheme) {
                "file" -> uri.path?.let { ExifInterface(it) }
                else -> context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
            }
            (exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif?.getAttribute(ExifInterface.TAG_DATETIME))
                ?.takeIf { it.isNotBlank() }
                ?.let { parseExifDateTime(it) }
        } catch (_: Exception) {
            null
        }
        if (fromExif != null && fromExif > 0L) return fromExif

        val fromMediaStore = queryMediaStoreDateAdded(context, uri)
        if (fromMediaStore != null && fromMediaStore > 0L) return fromMediaStore

        if (uri.scheme == "file") {
            val modified = uri.path?.let { File(it).lastModified() } ?: 0L
            if (modified > 0L) return modified
        }
        return System.currentTimeMillis()
    }


    /**
     * Only content: URIs are looked up; the numeric id at the end of the URI is searched in
     * external images. A non-numeric URI throws inside the try and gives null.
     */
    private fun queryMediaStoreDateAdded(context: Context, uri: Uri): Long? {
        if (uri.scheme != "content") return null
        return try {
            val id = ContentUris.parseId(uri)
            val projection = arrayOf(MediaStore.Images.Media.DATE_ADDED)
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Images.Media._ID} = ?",
                arrayOf(id.toString()),
                null,
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                if (idx >= 0 && cursor.moveToFirst() && !cursor.isNull(idx)) {
                    // DATE_ADDED is in seconds, so a stored 90 becomes 90,000 ms.
                    val seconds = cursor.getLong(idx)
                    if (seconds > 0L) seconds * 1000L else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Fallback used at load time without reading EXIF: the file's modification time for file:
     * URIs, MediaStore's date added for content: URIs, otherwise 0.
     */
    private fun resolveLocalTakenTime(context: Context, localUri: String): Long {
        if (localUri.isBlank()) return 0L
        return try {
            val uri = Uri.parse(localUri)
            when (uri.scheme) {
                "file" -> uri.path?.let { File(it).lastModified() } ?: 0L
                "content" -> queryMediaStoreDateAdded(context, uri) ?: 0L
                else -> 0L
            }
        } catch (_: Exception) {
            0L
        }
    }


    private fun parseExifDateTime(value: String): Long? {
        return try {
            // The EXIF format uses colons in the date part; the text is parsed in the device's
            // time zone, and unparsable text gives null.
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(value)?.time
        } catch (_: Exception) {
            null
        }
    }


    /**
     * Formats in the device's time zone; the pipeline receives this text through the Host.
     */
    internal fun formatTakenAt(epochMillis: Long): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMillis))
        } catch (_: Exception) {
            ""
        }
    }

    /** 选择压缩质量档位：即刻生效并保存到本地；已选相册时同步写入该相册的上传配置。 */
    fun setCompressLevel(level: String) {
        // The level applies at once and is saved globally even without an album; the per-album
        // config write needs a selected album.
        _compressLevel.value = level
        localStorage.savePhotoCompressLevel(level)
        val album = _selectedAlbumId.value ?: return
        // A negative max edge from the compressor is stored as 0.
        val maxEdge = ImageCompressor.maxEdgeFor(level).coerceAtLeast(0)
        val autoUpload = _uploadMode.value == PhotoLiveUploadMode.AUTOMATIC
        viewModelScope.launch(Dispatchers.IO) {
            // 使用调用时捕获的相册与档位快照；写入失败时忽略
            runCatching { durableStore.saveUploadConfig(album, level, maxEdge, autoUpload) }
        }
    }


    /**
     * 配额已满时把档位改为 [nextLevel]，并将 [ids] 对应条目重新排到等待队列队首。
     * 档位已经是 [nextLevel] 或未选中相册时不做任何处理。
     */
    private fun downgradeToNextLevel(ids: List<String>, nextLevel: String) {
        // Requeued items get a clean failure state and retryable true, and go to the head of the
        // waiting queue so they upload next at the new level.
        val albumId = _selectedAlbumId.value ?: return
        if (_compressLevel.value == nextLevel) return
        _compressLevel.value = nextLevel
        localStorage.savePhotoCompressLevel(nextLevel)
        val autoUpload = _uploadMode.value == PhotoLiveUploadMode.AUTOMATIC
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                durableStore.saveUploadConfig(
                    albumId, nextLevel,
                    ImageCompressor.maxEdgeFor(nextLevel).coerceAtLeast(0),
                    autoUpload,
                )
            }
        }
        val idSet = ids.toSet()
        _items.value = _items.value.map { item ->
            if (item.id in idSet) {
                item.copy(
                    status = PhotoLiveUploadStatus.QUEUED, progress = 0, failReason = null,
                    phase = UploadPhase.QUEUED, failureKind = UploadFailureKind.NONE, retryable = true,
                )
            } else {
                item
            }
        }
        enqueueWaiting(ids, true)
        saveItemsToFile()
        _toastMessage.value = "「高清合影大图」配额已满，已自动改用超高清继续上传"
        AppLogger.w("高清合影大图配额满：相册 $albumId 档位自动改为 $nextLevel，${ids.size} 张重新入队")
    }


    /**
     * 应用相册级手动后期开关（上传中不生效）。强制时只展示 ON，不覆盖用户上次选择；
     * 未强制时恢复当前相册保存的设置。仅刷新当前状态，不写入相册配置。
     */
    fun applyAlbumManualRetouch(enabled: Boolean) {
        // Only the displayed state changes here; the saved per-album choice is read back when
        // forcing is off.
        if (_isUploading.value) return
        _manualRetouchForced.value = enabled
        val albumOverride = _selectedAlbumId.value
        _uploadToRetouch.value = if (enabled) true else albumOverride?.let { localStorage.isPhotoUploadToRetouch(it.toLong()) } ?: false
    }


    /** 手动切换“仅上传至后期精修”(按相册维度持久化)。强制时不允许手改。*/
    fun setUploadToRetouch(
        enabled: Boolean,
    ) {
        // While forced, any request resets the flag to true and nothing is saved.
        if (_manualRetouchForced.value) {
            // 强制：保持 ON，不允许改成 false
            _uploadToRetouch.value = true
            return
        }
        _uploadToRetouch.value = enabled
        // 未选中相册时不落盘
        val albumOverride = _selectedAlbumId.value
        if (albumOverride != null) {
            localStorage.savePhotoUploadToRetouch(enabled, albumOverride.toLong())
        }
    }


    /**
     * 移除单张图片（上传中/排队中的条目不可移除）
     */
    // 维护 _uploadSuccess / _uploadSkipped / _uploadFailed 计数器一致性
    fun removeItem(item: PhotoLiveItem) {
        // Removing an uploaded item only drops it from the local list; the album's photo count is
        // lowered by one without any server call.
        if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED) return
        _items.value = _items.value.filter { it.id != item.id }

        when (item.status) {
            PhotoLiveUploadStatus.SUCCESS -> {
                _uploadSuccess.value = (_uploadSuccess.value - 1).coerceAtLeast(0)
                // 已上传照片被移除：相册照片数同步减一
                val albumId = _selectedAlbumId.value
                if (albumId != null) refreshAlbumPhotoCount(albumId, delta = -1)
            }
            PhotoLiveUploadStatus.SKIPPED -> _uploadSkipped.value = (_uploadSkipped.value - 1).coerceAtLeast(0)
            PhotoLiveUploadStatus.FAILED -> _uploadFailed.value = (_uploadFailed.value - 1).coerceAtLeast(0)
            else -> {} // 其他状态：计数器未累加，跳过
        }
        if (_items.value.none { it.status == PhotoLiveUploadStatus.SUCCESS }) {
            _shareUrl.value = null
        }
        saveItemsToFile()
    }


    /**
     * 清空所有任务
     */
    fun clearItems() {
        // 上传中不允许清空，避免丢失在途条目
        if (_isUploading.value) return
        // Clears the live list and all counters; the per-album map entry is refreshed later by
        // selectAlbum.
        _items.value = emptyList()
        _uploadSuccess.value = 0
        _uploadSkipped.value = 0
        _uploadFailed.value = 0
        _shareUrl.value = null
        saveItemsToFile()
    }


    /**
     * 剔除本地文件已不存在的条目。
     * 上传中/排队中/已成功的条目以及 content:// 条目不会被剔除。
     *
     * @param restrictToPaths 只检查这些文件路径(null=检查全部)
     * @return 被剔除条目数量
     */
    fun purgeMissingFiles(restrictToPaths: Set<String>? = null): Int {
        // Refuses during an upload and returns 0. Only items with a file path whose file no longer
        // exists are dropped.
        if (_isUploading.value) return 0

        val albumId = _selectedAlbumId.value

        // 识别缺失的磁盘文件
        val stale = mutableListOf<PhotoLiveItem>()
        val remaining = mutableListOf<PhotoLiveItem>()
        // SUCCESS items are kept even when their local file is gone.
        for (item in _items.value) {
            // 上传中/排队中条目绝不剔除
            if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED) {
                remaining.add(item)
            } else if (item.status == PhotoLiveUploadStatus.SUCCESS) {
                remaining.add(item)
            } else if (shouldDrop(restrictToPaths, item)) {
                stale.add(item)
            } else {
                remaining.add(item)
            }
        }

        if (stale.isEmpty()) return 0

        // 维护统计计数器
        for (item in stale) {
            when (item.status) {
                PhotoLiveUploadStatus.SKIPPED -> _uploadSkipped.value = (_uploadSkipped.value - 1).coerceAtLeast(0)
                PhotoLiveUploadStatus.FAILED  -> _uploadFailed.value  = (_uploadFailed.value - 1).coerceAtLeast(0)
                else -> {} // 其他状态：计数器未累加，跳过
            }
        }

        _items.value = remaining
        if (albumId != null) {
            // Unlike removeItem and clearItems, this also refreshes the per-album map.
            _itemsByAlbum.value = _itemsByAlbum.value + (albumId to remaining)
        }
        saveItemsToFile()
        return stale.size
    }


    // 判断条目是否因本地文件缺失而应剔除
    private fun shouldDrop(restrictToPaths: Set<String>?, item: PhotoLiveItem): Boolean {
        if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED || item.status == PhotoLiveUploadStatus.SUCCESS) return false
        val filePath = when {
            // localFile 模式：去掉 file:// 前缀
            item.uri.startsWith("file://") -> item.uri.removePrefix("file://")
            // content:// 不按文件路径判断，跳过
            item.uri.startsWith("content://") -> return false
            item.uri.startsWith("/") -> item.uri
            else -> return false
        }
        // 限定了路径集合时，只检查集合内的路径；最终以磁盘文件是否存在为准
        if (restrictToPaths != null && filePath !in restrictToPaths) return false
        // With a path set given, only paths inside it are checked; the decision is whether the
        // file exists on disk.
        return !File(filePath).exists()
    }


    /**
     * 清除已成功/已跳过的记录（其余条目保留）
     */
    fun clearCompletedItems() {
        // 同 clearItems():防止上传中误伤在途条目
        if (_isUploading.value) return
        // Counters are left as they are, only the list is filtered.
        _items.value = _items.value.filter { item ->
            item.status != PhotoLiveUploadStatus.SUCCESS && item.status != PhotoLiveUploadStatus.SKIPPED
        }
        saveItemsToFile()
    }


    /**
     * 重试单张图片。
     * 特殊：待确认条目的重试语义不是"重新上传",而是交给 replayPendingConfirms 重放。
     */
    fun retryItem(item: PhotoLiveItem) {
        // Items awaiting confirmation are replayed instead of uploaded again, since their data is
        // already uploaded.
        if (item.phase == UploadPhase.AWAITING_CONFIRMATION || item.id in pendingConfirmIds) {
            _selectedAlbumId.value?.let { replayPendingConfirms(it) }
            return
        }
        if (item.isCorrupted) {
            _toastMessage.value = "该照片文件已损坏，无法重试上传"
            return
        }
        // retryCount goes back to 0, so the item gets the full MAX_UPLOAD_RETRY budget again.
        updateItem(item.id) {
            it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, failReason = null,
                phase = UploadPhase.CACHED, failureKind = UploadFailureKind.NONE, retryable = true,
                retryCount = 0)
        }
        saveItemsToFile()
        startUpload(item.id)
    }


    /**
     * Replaces the whole crc cache with the server's list grouped by dimension. Blank crcs are
     * ignored, and any failure or non-zero code leaves the old cache in place.
     */
    private suspend fun loadCloudCrcs(albumId: Int, token: String) {
        runCatching {
            val response = PhotoLiveApi.api.photoCrcs("Bearer $token", albumId)
            val body = response.body()
            if (response.isSuccessful && body != null && body.code == 0) {
                val byDimension = LinkedHashMap<String, MutableSet<String>>()
                body.data?.items?.forEach { item ->
                    if (item.crc64.isNotBlank()) {
                        byDimension.getOrPut(item.dimension) { LinkedHashSet() }.add(item.crc64)
                    }
                }
                // Cleared only after the new map is fully built, so a failure midway never leaves
                // a half-filled cache.
                cloudCrcsByDimension.clear()
                cloudCrcsByDimension.putAll(byDimension)
            }
        }
    }


    private fun rememberCloudCrc(crc: String?, awaitingRetouch: Boolean) {
        if (crc.isNullOrBlank()) return
        // Photos awaiting retouch are stored under the "original" dimension.
        val dimension = if (awaitingRetouch) "original" else "normal"
        // Adds to the in-memory set only; the next loadCloudCrcs replaces it with the server list.
        cloudCrcsByDimension.getOrPut(dimension) { LinkedHashSet() }.add(crc)
    }


    /**
     * Sets duplicateOverride on the item; updateItemStatus keeps the flag through non-success
     * statuses and clears it on SUCCESS.
     */
    fun forceUpload(item: PhotoLiveItem) {
        updateItem(item.id) {
            it.copy(
                status = PhotoLiveUploadStatus.PENDING,
                retryCount = 0,
                failReason = null,
                phase = UploadPhase.CACHED,
                failureKind = UploadFailureKind.NONE,
                retryable = true,
                duplicateOverride = true,
            )
        }
        saveItemsToFile()
        startUpload(item.id)
    }


    /**
     * Restarts the loop only for items already QUEUED; PENDING items are not queued here.
     */
    fun resumeQueuedUploads() {
        if (_isUploading.value) return
        val albumId = _selectedAlbumId.value
        if (albumId == null) {
            _toastMessage.value = "\u8bf7\u5148\u9009\u62e9\u76f4\u64ad\u76f8\u518c"
            return
        }
        val token = authToken
        if (token == null) {
            _toastMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
            return
        }
        // Concurrency is refreshed from the engine before the loop starts.
        if (_items.value.any { it.status == PhotoLiveUploadStatus.QUEUED }) {
            uploadConcurrency = uploadEngine.concurrency()
            ensureUploadLoop(albumId, token)
            _toastMessage.value = "\u7ee7\u7eed\u4e0a\u4f20\u7b49\u5f85\u4e2d\u7684\u7167\u7247"
            return
        }
        _toastMessage.value = "\u6ca1\u6709\u7b49\u5f85\u4e0a\u4f20\u7684\u7167\u7247"
    }


    fun toggleProtected(itemId: String) {
        updateItem(itemId) { it.copy(isProtected = !it.isProtected) }
        saveItemsToFile()
    }


    fun markCorrupted(itemId: String) {
        updateItem(itemId) { it.copy(isCorrupted = true) }
        saveItemsToFile()
    }


    /**
     * Items awaiting confirmation and corrupted ones are left out.
     */
    fun retryFailedItems() {
        val failedItems = _items.value.filter {
            it.status == PhotoLiveUploadStatus.FAILED &&
                it.phase != UploadPhase.AWAITING_CONFIRMATION &&
                !it.isCorrupted
        }
        if (failedItems.isEmpty()) {
            _toastMessage.value = "\u5931\u8d25\u961f\u5217\u4e3a\u7a7a"
            return
        }
        val ids = failedItems.map { it.id }.toSet()
        _items.value = _items.value.map { item ->
            if (item.id in ids) {
                item.copy(
                    status = PhotoLiveUploadStatus.PENDING,
                    retryCount = 0,
                    failReason = null,
                    phase = UploadPhase.CACHED,
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                )
            } else {
                item
            }
        }
        // Counters and share URL reset only when no loop runs, so an active loop keeps its running
        // totals.
        if (!_isUploading.value) {
            _uploadSuccess.value = 0
            _uploadSkipped.value = 0
            _uploadFailed.value = 0
            _uploadCurrent.value = 0
            _shareUrl.value = null
        }
        saveItemsToFile()
        startUpload(onlyItemIds = ids)
    }


    fun repairByReconcile(albumId: Int) {
        reconcileServerState(albumId)
        _toastMessage.value = "\u6b63\u5728\u4e0e\u4e91\u7aef\u91cd\u65b0\u5bf9\u8d26\u2026"
    }


    /**
     * Only the durable upload cache is cleared; the toast is shown before the background clear
     * finishes.
     */
    fun clearUploadCache(albumId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { durableStore.clearAlbumUploadCache(albumId) }
        }
        _toastMessage.value = "\u5df2\u6e05\u7406\u4e0a\u4f20\u7f13\u5b58\uff0c\u7167\u7247\u6587\u4ef6\u672a\u5220\u9664"
    }


    /**
     * QUEUED, UPLOADING and FAILED all become PENDING with cleared failure and duplicate override.
     * Refused while a loop runs.
     */
    fun resetUnfinishedUploads(albumId: Int) {
        if (_isUploading.value) {
            _toastMessage.value = "\u8bf7\u5148\u505c\u6b62\u5f53\u524d\u4e0a\u4f20\uff0c\u518d\u91cd\u7f6e\u672a\u5b8c\u6210\u9879"
            return
        }
        var resetCount = 0
        _items.value = _items.value.map { item ->
            if (item.status == PhotoLiveUploadStatus.QUEUED ||
                item.status == PhotoLiveUploadStatus.UPLOADING ||
                item.status == PhotoLiveUploadStatus.FAILED
            ) {
                resetCount++
                item.copy(
                    status = PhotoLiveUploadStatus.PENDING,
                    retryCount = 0,
                    failReason = null,
                    phase = UploadPhase.CACHED,
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                    duplicateOverride = false,
                )
            } else {
                item
            }
        }
        if (resetCount == 0) {
            _toastMessage.value = "\u6ca1\u6709\u9700\u8981\u91cd\u7f6e\u7684\u672a\u5b8c\u6210\u9879"
            return
        }
        // The waiting queue is emptied because none of its items is QUEUED any more.
        waitingQueueIds.clear()
        publishWaitingQueue()
        // The durable cache is cleared before the list is saved, in the same coroutine, so the
        // save writes the reset state after the clear.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { durableStore.clearAlbumUploadCache(albumId) }
            saveItemsNow(albumId)
        }
        _toastMessage.value = "\u5df2\u91cd\u7f6e $resetCount \u5f20\u672a\u5b8c\u6210\u7167\u7247\u4e3a\u5f85\u4e0a\u4f20"
    }


    /**
     * Hides the items on the share page through setItemsVisibility.
     */
    fun hideItems(items: List<PhotoLiveItem>, onDone: (Int?, Int?, String?) -> Unit) {
        setItemsVisibility(items, true, onDone)
    }


    /**
     * The prompt opens only when the item's visibility may be flipped from its current remote
     * state.
     */
    fun requestShareVisibility(item: PhotoLiveItem) {
        if (canChangeShareVisibility(item, !item.remoteHidden)) {
            _shareVisibilityPrompt.value = item
        }
    }


    fun dismissShareVisibilityPrompt() {
        _shareVisibilityPrompt.value = null
    }

    /** 网格菜单点了“修图”或“打印”的照片：相册页在大图中打开它，云修和打印在大图工具栏里。 */
    private val _photoActionTarget = MutableStateFlow<PhotoLiveItem?>(null)
    val photoActionTarget = _photoActionTarget.asStateFlow()

    fun requestRetouch(item: PhotoLiveItem) { _photoActionTarget.value = item }

    fun requestPrint(item: PhotoLiveItem) { _photoActionTarget.value = item }

    fun clearPhotoActionTarget() { _photoActionTarget.value = null }

    /** “设置”按钮：请相册工作台打开它的直播设置面板。 */
    internal val albumWorkspaceQuickSettingsRequests = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * tryEmit never suspends. With one buffer slot, a request made while a collector has not yet
     * taken the previous one returns false and is dropped.
     */
    fun openAlbumWorkspaceQuickSettings() { albumWorkspaceQuickSettingsRequests.tryEmit(Unit) }

    /** 网格菜单“分享”：切换这张照片在分享页的可见性。 */
    fun share(item: PhotoLiveItem) = requestShareVisibility(item)

    /** 网格菜单“删除”：已上传的移入云端回收站，未上传的只从列表移除。 */
    fun delete(item: PhotoLiveItem) {
        // Items with a remote id go to the recycle bin through the server; others are only removed
        // locally.
        if (item.remotePhotoId > 0) deleteRemotePhotos(listOf(item)) else removeItem(item)
    }

    /** 网格菜单“设为封面”。 */
    fun selectBest(item: PhotoLiveItem) {
        val albumId = _selectedAlbumId.value ?: return
        // Needs a selected album and an uploaded item; otherwise nothing happens.
        if (item.remotePhotoId > 0) setManageCover(albumId, item.remotePhotoId)
    }

    /**
     * Changes the share-page visibility of the selected photos: checks the selection, asks the
     * server for the current states, updates them in batches and reports the result.
     */
    fun setItemsVisibility(
        items: List<PhotoLiveItem>,
        hide: Boolean,
        onDone: ((Int, Int, String?) -> Unit)?,
    ) {
        // Items that cannot be changed are counted as ignored and reported through onDone.
        val actionableItems = items.filter { canChangeShareVisibility(it, hide) }
        val ignoredCount = items.size - actionableItems.size
        if (actionableItems.isEmpty()) {
            val message = if (hide) "选中的照片没有可隐藏的照片" else "选中的照片暂时无法恢复显示"
            _toastMessage.value = message
            onDone?.invoke(0, ignoredCount, message)
            return
        }

        val token = authToken ?: run {
            _toastMessage.value = "未登录，请先登录"
            onDone?.invoke(0, ignoredCount, "未登录")
            return
        }
        val albumId = _selectedAlbumId.value ?: run {
            _toastMessage.value = "请先选择相册"
            onDone?.invoke(0, ignoredCount, "未选择相册")
            return
        }

        viewModelScope.launch {
            // The write epoch is bumped before the requests, after the batch and on failure, so
            // any poll started before or during the write discards its result.
            cloudWriteEpoch++
            var success = false
            var appliedCount = 0
            try {
                // Fresh server states decide what to send: gone photos, photos already in the
                // target state and, when showing, photos still processing are skipped.
                val latestStates = fetchCloudPhotoStates(
                    token = token,
                    albumId = albumId,
                    ids = actionableItems.map { it.remotePhotoId },
                )
                // Skip photos that are gone, already in the requested state or still processing.
                val photoIds = actionableItems
                    .mapNotNull { item ->
                        latestStates[item.remotePhotoId]
                            ?.takeUnless { it.gone }
                            ?.takeUnless { if (hide) it.status == "hidden" else it.status != "hidden" || it.awaitingProcessing }
                            ?.photoId
                    }
                    .distinct()

                // Requests go in chunks of 500 ids. The first rejected chunk throws, so later
                // chunks are not sent.
                photoIds.chunked(500).forEach { chunk ->
                    val resp = PhotoLiveApi.api.batchStatus(
                        "Bearer $token",
                        albumId,
                        BatchStatusRequest(
                            chunk,
                            if (hide) "hidden" else "show",
                        ),
                    )
                    val body = resp.body()
                    if (!resp.isSuccessful || body == null || body.code != 0) {
                        throw IllegalStateException(body?.msg ?: "更新分享页显示失败")
                    }
                }
                cloudWriteEpoch++
                success = syncCloudPhotoStates(albumId)
                // appliedCount comes from a fresh sync, not from the write responses; a failed
                // sync reports 0 applied.
                val affectedIds = actionableItems.map { it.id }.toSet()
                appliedCount = if (success) _items.value.count { item ->
                    item.id in affectedIds &&
                        item.cloudState?.let { state ->
                            !state.gone && if (hide) state.status == "hidden" else state.visible
                        } == true
                } else 0
                // Example: 5 actionable items with 3 confirmed hidden after the sync gives a toast
                // of 3 done and 2 unconfirmed.
                val failed = actionableItems.size - appliedCount
                val action = if (hide) "隐藏" else "恢复显示"
                val message = buildString {
                    append("已")
                    append(action)
                    append(" ")
                    append(appliedCount)
                    append(" 张")
                    if (failed > 0) {
                        append("，")
                        append(failed)
                        append(" 张未确认，请刷新后查看")
                    }
                }
                _toastMessage.value = message
                onDone?.invoke(appliedCount, ignoredCount, message.takeIf { failed > 0 })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // After a failure the cloud state is synced again so the list shows what the
                // server holds.
                cloudWriteEpoch++
                syncCloudPhotoStates(albumId)
                val message = "更新分享页显示失败：${friendlyNetworkError(e)}"
                _toastMessage.value = message
                onDone?.invoke(0, ignoredCount, message)
            }
        }
    }

    /**
     * Maps local item ids to the server's current photo id, dropping items the server reports
     * gone.
     */
    private suspend fun currentCloudPhotoIds(token: String, albumId: Int, items: List<PhotoLiveItem>): Map<String, Long> {
        val remoteIds = items.map { it.remotePhotoId }
        val states = fetchCloudPhotoStates(token, albumId, remoteIds)
        return items.mapNotNull { item ->
            val state = states[item.remotePhotoId]?.takeIf { !it.gone }
            val photoId = state?.photoId ?: return@mapNotNull null
            item.id to photoId
        }.toMap()
    }


    // Stops at the first rejected batch and returns the ids moved so far.
    private suspend fun moveToRecycleBin(token: String, albumId: Int, ids: List<Long>): Set<Long> {
        // An id counts as moved only when the server lists it in deleted_ids, or, without that
        // list, when the affected count equals the chunk size. Example: chunk [1, 2, 3] with
        // deleted_ids [2, 9] adds only 2.
        val affected = mutableSetOf<Long>()
        return try {
            ids.distinct().chunked(500).forEach { chunk ->
                val response = PhotoLiveApi.api.batchStatus("Bearer $token", albumId, BatchStatusRequest(chunk, "deleted"))
                val body = response.body()
                if (!response.isSuccessful || body == null || body.code != 0) {
                    _toastMessage.value = body?.msg ?: "移入回收站失败"
                    return affected
                }
                // The response data is read as a loose map, so missing or differently typed fields
                // simply give no confirmed ids.
                val data = body.data as? Map<*, *>
                val deleted = (data?.get("deleted_ids") as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
                if (deleted != null) affected += deleted.filter(chunk::contains)
                else if ((data?.get("affected") as? Number)?.toInt() == chunk.size) affected += chunk
            }
            affected
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _toastMessage.value = "部分照片未能移入回收站，请刷新后重试"
            affected
        }
    }

    /**
     * Replaces an item's image URI, clears its thumbnail URI and persists the items.
     */
    fun replaceItemImage(id: String, newUri: String) {
        // Clears the placeholder so the new image is shown; the change is saved at once.
        updateItem(id) { it.copy(uri = newUri, placeholderUri = null) }
        saveItemsToFile()
    }


    fun deleteItems(
        items: List<PhotoLiveItem>,
        mainViewModel: MainViewModel,
        onDone: ((Int, Int, String?) -> Unit)?
    ) {
        // Only uploaded items, SUCCESS or SKIPPED, with a remote id are sent to the recycle bin.
        val cloudItems = items.filter {
            (it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED) &&
                it.remotePhotoId > 0
        }
        if (cloudItems.isEmpty()) {
            val reason = "选中的照片没有可移入云端回收站的照片"
            _toastMessage.value = reason
            onDone?.invoke(0, 0, reason)
            return
        }

        val token = getAuthToken() ?: return
        val targetAlbumId = _selectedAlbumId.value ?: return

        viewModelScope.launch {
            try {
                val cloudIdsById = currentCloudPhotoIds(token, targetAlbumId, cloudItems)
                val idsToDeleteFromServer = cloudIdsById.values.distinct()
                val deletedRemoteIds = moveToRecycleBin(token, targetAlbumId, idsToDeleteFromServer)
                // Local ids are matched to the server ids that were actually moved.
                val deletedItemIds = cloudIdsById.filterValues { it in deletedRemoteIds }.keys

                if (deletedRemoteIds.isNotEmpty()) {
                    val isSelected = _selectedAlbumId.value == targetAlbumId
                    val currentItems = if (isSelected) _items.value else (_itemsByAlbum.value[targetAlbumId] ?: emptyList())
                    // Uploading or queued items stay, even if their cloud copy was removed.
                    val itemsToClearLocally = currentItems.filter {
                        it.id in deletedItemIds &&
                            it.status != PhotoLiveUploadStatus.UPLOADING &&
                            it.status != PhotoLiveUploadStatus.QUEUED
                    }
                    // Local files and print-pool entries of the removed items are cleared for this
                    // album.
                    clearAlbumLocalPhotos(
                        targetAlbumId,
                        mainViewModel,
                        itemsToClearLocally.map { it.id }.toSet()
                    )
                    // Rebuilds the album's list from the snapshot taken before clearing, without
                    // the removed items.
                    val updated = currentItems - itemsToClearLocally.toSet()
                    _itemsByAlbum.value = _itemsByAlbum.value + (targetAlbumId to updated)
                    if (isSelected) {
                        _items.value = updated
                        _uploadSuccess.value = updated.count { it.status == PhotoLiveUploadStatus.SUCCESS }
                        _uploadSkipped.value = updated.count { it.status == PhotoLiveUploadStatus.SKIPPED }
                    }
                    // The album count drops by the removed SUCCESS items only; SKIPPED ones are
                    // not subtracted.
                    refreshAlbumPhotoCount(
                        targetAlbumId,
                        -itemsToClearLocally.count { it.status == PhotoLiveUploadStatus.SUCCESS }
                    )
                    saveItemsToFile(targetAlbumId)
                }

                // Counts selected cloud items not confirmed deleted. Example: 4 cloud items with 3
                // confirmed gives 1 unresolved.
                val unresolved = cloudItems.size - deletedItemIds.size
                val message = buildString {
                    append("已移入回收站 ")
                    append(deletedRemoteIds.size)
                    append(" 张")
                    if (unresolved > 0) append("，$unresolved 张未确认，请刷新后重试")
                }
                _toastMessage.value = message
                onDone?.invoke(deletedRemoteIds.size, 0, message.takeIf { unresolved > 0 })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = "删除失败：${friendlyNetworkError(e)}"
                _toastMessage.value = message
                onDone?.invoke(0, 0, message)
            }
        }
    }


    // --- Private helpers ---

    internal fun updateItem(id: String, transform: (PhotoLiveItem) -> PhotoLiveItem) {
        // Central single-item edit. It records a session outcome when the status changes, but
        // callers must save to disk themselves.
        _items.value = _items.value.map { item ->
            if (item.id == id) {
                val updated = transform(item)
                if (sessionActive && updated.status != item.status) {
                    markSessionOutcome(id, updated)
                }
                updated
            } else item
        }
    }


    private fun updateUploadProgress(itemId: String, progress: Int) {
        // Batch progress updates: accumulate and apply in batch every 150ms.
        pendingProgressUpdates[itemId] = progress
        // Only the latest value per item is kept, and a flush never moves progress backwards.
        // Example: 30 then 60 within 150 ms flush as 60; a later 40 is ignored.
        if (progressFlushJob?.isActive == true) return // already scheduled
        progressFlushJob = viewModelScope.launch {
            delay(150)
            if (pendingProgressUpdates.isNotEmpty()) {
                val updates = pendingProgressUpdates.toMap()
                pendingProgressUpdates.clear()
                _items.update { current ->
                    var changed = false
                    val mapped = current.map { item ->
                        val newProgress = updates[item.id]
                        if (newProgress != null && newProgress > item.progress) {
                            changed = true
                            item.copy(progress = newProgress)
                        } else item
                    }
                    // Returning the same list when nothing advanced avoids an emission.
                    if (changed) mapped else current
                }
            }
        }
    }

    /**
     * Entry point for all uploads. Beyond the token and album checks nothing happens
     * synchronously; the queue is built only after pending confirmations are recovered. onlyItemId
     * or onlyItemIds limit the upload to those items, otherwise the quick scope chooses.
     */
    fun startUpload(
        onlyItemId: String? = null,
        onlyItemIds: Set<String>? = null,
        insertAtHead: Boolean = false,
        // Non-null = this entry was triggered automatically; after the async re-confirmation the upload
        // only proceeds if the current mode still equals it. null = explicitly triggered by the user,
        // so no re-check is needed.
        automaticMode: PhotoLiveUploadMode? = null,
    ) {
        val token = authToken ?: run {
            _toastMessage.value = "未登录，请先登录"
            return
        }
        val albumId = _selectedAlbumId.value ?: run {
            _toastMessage.value = "请先选择直播相册"
            return
        }
        // Snapshot the request epoch at entry; it is re-checked after the suspended recovery so nothing
        // is queued under stale state.
        val epoch = uploadRequestEpoch
        // Logs the request size and the number of PENDING items before the async part starts.
        AppLogger.i("▶ 上传入口 album=$albumId onlyItem=$onlyItemId onlyItems=${onlyItemIds?.size ?: 0} 总项=${_items.value.size} 待传=${_items.value.count { it.status == PhotoLiveUploadStatus.PENDING }}")
        viewModelScope.launch {
            // 先尝试恢复未完成的上传确认。
            val ok = recoverPendingConfirms(albumId, token)
            // A failed recovery aborts the upload, with a toast that names whichever of album or
            // login changed.
            if (!ok) {
                val reason = when {
                    _selectedAlbumId.value != albumId -> "已切换相册，本次上传已取消"
                    authToken != token -> "登录状态已变化，请重新登录后再传"
                    else -> "上次的上传确认尚未完成，请稍后重试"
                }
                AppLogger.w("上传入口中止：$reason（album=$albumId）")
                _toastMessage.value = reason
                return@launch
            }
            // 等待确认期间相册、登录或请求批次发生变化时放弃本次上传。
            if (_selectedAlbumId.value != albumId || authToken != token || uploadRequestEpoch != epoch) {
                // An epoch change also means a cancel or background stop happened during recovery.
                AppLogger.w("上传入口中止：等待确认期间状态已变化（album=$albumId，当前=${_selectedAlbumId.value}）")
                _toastMessage.value = "已切换相册或账号，本次上传已取消"
                return@launch
            }
            // automaticMode 非空表示本次为自动触发，需与当前模式一致。
            if (automaticMode != null && _uploadMode.value != automaticMode) return@launch
            // Reaches queue building only with the same album, token and epoch as at entry.
            enqueueUpload(token, albumId, onlyItemId, onlyItemIds, insertAtHead)
        }
    }

    /**
     * 校验分类与候选照片后入队，并启动上传循环。
     */
    private fun enqueueUpload(
        token: String,
        albumId: Int,
        onlyItemId: String?,
        onlyItemIds: Set<String>?,
        insertAtHead: Boolean,
    ) {
        // The album is read for its manual-retouch flag.
        val album = _albums.value.find { it.id == albumId }
        // 开启了「照片分类」却没选分类：拒绝入队。
        if (_isCategoryEnabled.value && _selectedCategoryId.value == null) {
            _toastMessage.value = if (_categories.value.isEmpty()) {
                "该相册已开启照片分类，但还没有任何分类，请先在网页端相册管理里创建分类"
            } else {
                "该相册已开启照片分类，请先选择上传分类（可点页面上方「上传到分类」那条设置）"
            }
            return
        }

        val hadExplicitSelection = onlyItemId != null || onlyItemIds != null
        // Candidates must be PENDING, not awaiting confirmation and not placeholders, and then
        // match either the explicit selection or the quick scope.
        val candidates = _items.value.filter { item ->
            item.id !in pendingConfirmIds &&
            item.phase != UploadPhase.AWAITING_CONFIRMATION &&
                !item.pendingOriginal &&
                !item.pendingPreview &&
                item.status == PhotoLiveUploadStatus.PENDING &&
                if (hadExplicitSelection) {
                    when {
                        onlyItemIds != null -> item.id in onlyItemIds
                        onlyItemId != null -> item.id == onlyItemId
                        else -> true
                    }
                } else {
                    item.matchesQuickScope(_uploadScope.value)
                }
        }

        // 显式选中的照片还在下载原图时，提示稍候。
        if (hadExplicitSelection && candidates.isEmpty() && _items.value.any {
                it.pendingOriginal && ((onlyItemIds != null && it.id in onlyItemIds) || it.id == onlyItemId)
            }) {
            _toastMessage.value = "原图下载中，请稍候"
            return
        }

        // Skip corrupt photos.
        val corruptCount = candidates.count { it.isCorrupted }
        // Corrupted candidates are counted and skipped, but they stay PENDING in the list.
        if (corruptCount > 0) {
            _toastMessage.value = "已跳过 $corruptCount 张损坏照片"
        }
        val toUpload = candidates.filterNot { it.isCorrupted }
        if (toUpload.isEmpty() && hadExplicitSelection) {
            if (corruptCount > 0) {
                _toastMessage.value = "选中的照片已损坏，无法上传"
            }
            AppLogger.w("上传跳过：显式选中的照片均不可传（候选=${candidates.size} 损坏=$corruptCount）")
            return
        }
        if (toUpload.isEmpty()) {
            _toastMessage.value = when {
                corruptCount > 0 -> "没有可上传的照片（损坏文件已跳过）"
                pendingConfirmIds.isNotEmpty() -> "正在等待上传确认，请稍后重试"
                else -> "没有待上传的照片"
            }
            AppLogger.w("上传跳过：无可传项（总项=${_items.value.size} 待传候选=${candidates.size} 损坏=$corruptCount 等确认=${pendingConfirmIds.size} 范围=${_uploadScope.value}）")
            return
        }

        // preflight returns a message when the upload must not start; null lets it proceed.
        val effectivePhotoMode = uploadEngine.preflight(albumId)
        if (effectivePhotoMode != null) {
            AppLogger.w("上传被预检拦截：$effectivePhotoMode（album=$albumId）")
            _toastMessage.value = effectivePhotoMode
            return
        }

        AppLogger.i("上传入队：${toUpload.size} 张（album=$albumId）")
        if (onlyItemId != null) prioritizedUploadIds.add(onlyItemId)
        if (onlyItemIds != null) {
            prioritizedUploadIds.addAll(onlyItemIds)
        }
        val inQueueIds = toUpload.map { it.id }.toSet()
        // In albums that coordinate manual retouch, every queued item is marked awaitingRetouch.
        val coordinatesManualRetouch = album?.manualRetouchEnabled == 1
        // The category is fixed at queue time: unlocked items take the selected category and
        // become locked, so a later change of category does not move them.
        _items.value = _items.value.map { item ->
            if (item.id in inQueueIds) {
                item.copy(
                    status = PhotoLiveUploadStatus.QUEUED,
                    phase = UploadPhase.QUEUED,
                    failureKind = UploadFailureKind.NONE,
                    progress = 0,
                    uploadCategoryId = if (item.uploadCategoryLocked) item.uploadCategoryId else _selectedCategoryId.value,
                    uploadCategoryLocked = true,
                    awaitingRetouch = item.awaitingRetouch || coordinatesManualRetouch,
                )
            } else {
                item
            }
        }
        saveItemsToFile()
        enqueueWaiting(toUpload.map { it.id }, atHead = insertAtHead)
        // 后台处理本次入队的照片。
        viewModelScope.launch {
            // Runs in its own coroutine, so the loop below can start before it finishes.
            markQueued(toUpload, albumId)
        }
        uploadConcurrency = uploadEngine.concurrency()
        // With a loop already running, ensureUploadLoop returns at once and the wake signal lets
        // that loop pick up the new items.
        ensureUploadLoop(albumId, token)
        // 唤醒等待中的上传循环。
        uploadWakeSignal?.trySend(Unit)
    }


    /**
     * Starts at most one loop at a time. Each round launches workers until slots run out or
     * nothing is QUEUED, then waits on the wake channel, signalled by each finishing worker and
     * each enqueue.
     */
    private fun ensureUploadLoop(albumId: Int, token: String) {
        if (_isUploading.value) return
        uploadLoopId += 1
        val loopId = uploadLoopId
        _isUploading.value = true
        _uploadSuccess.value = 0
        _uploadSkipped.value = 0
        _uploadFailed.value = 0
        _shareUrl.value = null
        resetUploadSession()

        // Unlimited capacity means trySend never fails while the channel is open, so no wake-up is
        // lost.
        val wakeChannel = Channel<Unit>(Channel.UNLIMITED)
        uploadWakeSignal = wakeChannel
        uploadJob = viewModelScope.launch {
            val claimedIds = mutableSetOf<String>()
            var activeSlots = 0

            // Claims one item per iteration while there are free slots and a next item exists.
            suspend fun tryLaunch() {
                uploadConcurrency = uploadEngine.concurrency()
                var launched = true
                while (launched && activeSlots < uploadConcurrency) {
                    launched = false
                    // claimedIds stops an item from being picked twice between its status change
                    // and its worker's end.
                    val item = pickNextQueued(claimedIds) ?: break
                    claimedIds += item.id
                    prioritizedUploadIds.remove(item.id)
                    removeFromWaiting(listOf(item.id))
                    // The status change happens before the worker starts, so the item leaves
                    // QUEUED at once.
                    updateItem(item.id) {
                        it.copy(
                            status = PhotoLiveUploadStatus.UPLOADING,
                            progress = 5,
                            phase = UploadPhase.UPLOADING
                        )
                    }
                    activeSlots += 1

                    // Started lazily so the job is registered in uploadWorkers before it runs. Its
                    // finally frees the slot and wakes the loop even on failure or cancellation.
                    val workerJob = launch(start = CoroutineStart.LAZY) {
                        try {
                            processBatch(listOf(item), albumId, token)
                        } finally {
                            activeSlots -= 1
                            claimedIds -= item.id
                            uploadWorkers.remove(item.id)
                            wakeChannel.trySend(Unit)
                        }
                    }
                    uploadWorkers[item.id] = workerJob
                    workerJob.start()
                    launched = true
                }
            }

            var cancelled = false
            try {
                while (true) {
                    tryLaunch()
                    // The loop ends when a round starts nothing and no worker is active. Example:
                    // concurrency 3 and 5 queued items start three; each finish wakes the loop,
                    // which launches the next, until all five end.
                    if (activeSlots == 0) break
                    wakeChannel.receive()
                }
                // The share URL and album count update only for loops that uploaded something; the
                // count grows by the loop's success total.
                if (_uploadSuccess.value > 0) {
                    _shareUrl.value = PhotoLiveApi.shareUrl(albumId)
                    refreshAlbumPhotoCount(albumId, _uploadSuccess.value)
                }
                // Anything still QUEUED or UPLOADING after the loop goes back to PENDING.
                val stillActive = _items.value.any {
                    it.status == PhotoLiveUploadStatus.UPLOADING ||
                        it.status == PhotoLiveUploadStatus.QUEUED
                }
                if (stillActive) {
                    _items.value = _items.value.map {
                        if (it.status == PhotoLiveUploadStatus.UPLOADING ||
                            it.status == PhotoLiveUploadStatus.QUEUED
                        ) {
                            it.copy(
                                status = PhotoLiveUploadStatus.PENDING,
                                progress = 0,
                                phase = UploadPhase.CACHED
                            )
                        } else it
                    }
                }
                // The queue is emptied and the list saved after a normal end.
                waitingQueueIds.clear()
                publishWaitingQueue()
                saveItemsToFile()
            } catch (e: CancellationException) {
                cancelled = true
                throw e
            } finally {
                wakeChannel.close()
                // Only the current loop clears shared state; a loop that was cancelled and
                // replaced leaves it to its successor.
                if (uploadLoopId == loopId) {
                    uploadWakeSignal = null
                    _isUploading.value = false
                    // Only a loop that was not cancelled finalizes the session.
                    if (!cancelled) {
                        finalizeUploadSession()
                        replayPendingConfirms(albumId)
                    }
                }
            }
        }
    }


    /**
     * After syncWaitingQueue every QUEUED item is in the queue, so its order decides. The list
     * scan that prefers prioritized ids is a fallback when the queue gives nothing.
     */
    private fun pickNextQueued(claimed: Set<String>): PhotoLiveItem? {
        syncWaitingQueue()
        val byId = _items.value.associateBy { it.id }
        waitingQueueIds.firstNotNullOfOrNull { id ->
            val item = byId[id] ?: return@firstNotNullOfOrNull null
            if (item.status == PhotoLiveUploadStatus.QUEUED &&
                id !in claimed &&
                id !in pendingConfirmIds
            ) item else null
        }?.let { return it }
        val queued = _items.value.filter {
            it.status == PhotoLiveUploadStatus.QUEUED &&
                it.id !in claimed &&
                it.id !in pendingConfirmIds
        }
        return queued.firstOrNull { it.id in prioritizedUploadIds } ?: queued.firstOrNull()
    }


    /**
     * Bumps both the request epoch and the loop id before cancelling, so the cancelled loop's
     * finally skips shared cleanup and any startUpload still recovering aborts.
     */
    fun cancelUpload() {
        uploadRequestEpoch += 1
        uploadLoopId += 1
        uploadWorkers.values.toList().forEach { it.cancel() }
        uploadWorkers.clear()
        uploadJob?.cancel()
        uploadJob = null
        _isUploading.value = false
        _items.value = _items.value.map {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        waitingQueueIds.clear()
        publishWaitingQueue()
        saveItemsToFile()
        _toastMessage.value = "已取消上传"
    }


    /**
     * Cancelling the worker runs its finally, which frees the slot and wakes the loop, so the next
     * queued item can start.
     */
    fun cancelSingleItem(itemId: String) {
        uploadWorkers[itemId]?.cancel()
        updateItem(itemId) {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        removeFromWaiting(listOf(itemId))
        saveItemsToFile()
    }


    /**
     * Acts only with background upload on, a token, an album, a non-manual mode and at least one
     * PENDING item that is not a placeholder.
     */
    fun resumePendingUploadsIfNeeded() {
        if (_isUploading.value || !_backgroundUpload.value) return
        authToken ?: return
        _selectedAlbumId.value ?: return
        val mode = _uploadMode.value
        if (mode == PhotoLiveUploadMode.MANUAL) return
        val hasPending = _items.value.any {
            !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING
        }
        if (!hasPending) return
        // In STARRED mode nothing starts unless a pending starred item exists.
        val retryStarredIds = if (mode == PhotoLiveUploadMode.STARRED) {
            pendingStarredPhotoIds().takeIf { it.isNotEmpty() } ?: return
        } else {
            null
        }
        startUpload(onlyItemIds = retryStarredIds, automaticMode = mode)
    }


    /**
     * Bumps the epoch even when idle, so a startUpload still recovering confirmations is dropped.
     * Unlike cancelUpload it shows no toast.
     */
    fun stopUploadOnBackground() {
        uploadRequestEpoch += 1
        if (!_isUploading.value) return
        uploadLoopId += 1
        uploadWorkers.values.toList().forEach { it.cancel() }
        uploadWorkers.clear()
        uploadJob?.cancel()
        uploadJob = null
        _isUploading.value = false
        _items.value = _items.value.map {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        waitingQueueIds.clear()
        publishWaitingQueue()
        saveItemsToFile()
    }


    /**
     * Local adjustment only. Example: count 10 with delta -12 gives 0.
     */
    private fun refreshAlbumPhotoCount(albumId: Int, delta: Int) {
        if (delta == 0) return
        val index = _albums.value.indexOfFirst { it.id == albumId }
        if (index < 0) return
        val current = _albums.value[index]
        _albums.value = _albums.value.toMutableList().also { list ->
            list[index] = current.copy(photoCount = (current.photoCount + delta).coerceAtLeast(0))
        }
    }


    /**
     * Thin wrapper; every worker of the loop processes a single-item batch.
     */
    internal suspend fun processBatch(
        batch: List<PhotoLiveItem>,
        albumId: Int,
        token: String
    ) {
        uploadPipeline.processBatch(batch, albumId, token)
    }


    /**
     * Failures increment retryCount and stay retryable only when the kind allows it and the count
     * is below MAX_UPLOAD_RETRY.
     */
    internal fun updateItemStatus(id: String, status: PhotoLiveUploadStatus, reason: String? = null) {
        updateItem(id) {
            if (status == PhotoLiveUploadStatus.FAILED) {
                val kind = classifyFailure(reason)
                // A network-like or unknown failure while the duplicate check is running is
                // reported as a duplicate-check failure.
                val effectiveKind =
                    if (it.phase == UploadPhase.CHECKING &&
                        (kind == UploadFailureKind.NETWORK || kind == UploadFailureKind.UNKNOWN)
                    ) UploadFailureKind.DUPLICATE_CHECK else kind
                // Example: with MAX_UPLOAD_RETRY of 3, a network failure at retryCount 2 becomes 3
                // and is no longer retryable.
                val retryCount = it.retryCount + 1
                it.copy(
                    status = status,
                    failReason = reason,
                    phase = UploadPhase.FAILED,
                    failureKind = effectiveKind,
                    retryable = effectiveKind.isRetryableFailure() && retryCount < MAX_UPLOAD_RETRY,
                    retryCount = retryCount,
                )
            } else {
                // Success and skip reset retryCount; other statuses keep it.
                val terminalOk = status == PhotoLiveUploadStatus.SUCCESS ||
                    status == PhotoLiveUploadStatus.SKIPPED
                it.copy(
                    status = status,
                    failReason = null,
                    phase = when (status) {
                        // A success awaiting retouch stays in SERVER_PROCESSING until later cloud
                        // state changes it.
                        PhotoLiveUploadStatus.SUCCESS -> if (it.awaitingRetouch) {
                            UploadPhase.SERVER_PROCESSING
                        } else {
                            UploadPhase.DISPLAYED
                        }
                        PhotoLiveUploadStatus.SKIPPED -> UploadPhase.DISPLAYED
                        PhotoLiveUploadStatus.FAILED -> UploadPhase.FAILED
                        PhotoLiveUploadStatus.PENDING -> UploadPhase.CACHED
                        PhotoLiveUploadStatus.QUEUED -> UploadPhase.QUEUED
                        PhotoLiveUploadStatus.UPLOADING -> UploadPhase.UPLOADING
                    },
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                    retryCount = if (terminalOk) 0 else it.retryCount,
                    duplicateOverride = if (status != PhotoLiveUploadStatus.SUCCESS) it.duplicateOverride else false,
                )
            }
        }
        // The updated item is read back after the edit so the durable store gets the new state.
        val albumId = _selectedAlbumId.value
        val item = _items.value.firstOrNull { it.id == id }
        if (albumId != null && item != null) {
            // The task state is mirrored to the durable store; loadItemsFromFile reads it back to
            // repair interrupted items.
            viewModelScope.launch(Dispatchers.IO) { runCatching { durableStore.updateTask(albumId, item) } }
        }
    }


    /**
     * Timing is recorded before the phase is written.
     */
    internal fun updateItemPhase(id: String, phase: UploadPhase) {
        markSessionPhase(id, phase)
        updateItem(id) { it.copy(phase = phase) }
    }


    // Maps a failure reason text to a failure kind by keyword.
    private fun classifyFailure(reason: String?): UploadFailureKind = when {
        // Checks run in this order and the first keyword match wins. A reason containing both the
        // real-name and network keywords is REALNAME. A null reason behaves like empty text and
        // gives UNKNOWN.
        reason.orEmpty().contains("实名") -> UploadFailureKind.REALNAME
        reason.orEmpty().contains("额度") ||
            reason.orEmpty().contains("空间不足") ||
            reason.orEmpty().contains("存储已满") -> UploadFailureKind.QUOTA
        reason.orEmpty().contains("相册已满") || reason.orEmpty().contains("照片数量已达上限") ->
            UploadFailureKind.ALBUM_FULL
        reason.orEmpty().contains("分类已满") || reason.orEmpty().contains("分类数量") ->
            UploadFailureKind.CATEGORY_FULL
        reason.orEmpty().contains("坏片") ||
            reason.orEmpty().contains("损坏") ||
            reason.orEmpty().contains("本地文件") ||
            reason.orEmpty().contains("读取失败") ||
            reason.orEmpty().contains("解码") -> UploadFailureKind.FILE_CORRUPTED
        reason.orEmpty().contains("取消") -> UploadFailureKind.CANCELLED
        reason.orEmpty().contains("网络") ||
            reason.orEmpty().contains("超时") ||
            reason.orEmpty().contains("无法连接") ||
            reason.orEmpty().contains("连接失败") -> UploadFailureKind.NETWORK
        reason.orEmpty().contains("服务端") ||
            reason.orEmpty().contains("服务器") ||
            reason.orEmpty().contains("登录") ||
            reason.orEmpty().contains("权限") -> UploadFailureKind.SERVER
        else -> UploadFailureKind.UNKNOWN
    }


    /**
     * Network, server, duplicate-check and unknown failures may be retried; quota, account,
     * capacity, corruption and cancellation failures may not.
     */
    private fun UploadFailureKind.isRetryableFailure(): Boolean = when (this) {
        UploadFailureKind.NETWORK,
        UploadFailureKind.SERVER,
        UploadFailureKind.DUPLICATE_CHECK,
        UploadFailureKind.UNKNOWN,
        -> true
        UploadFailureKind.QUOTA,
        UploadFailureKind.REALNAME,
        UploadFailureKind.ALBUM_FULL,
        UploadFailureKind.CATEGORY_FULL,
        UploadFailureKind.FILE_CORRUPTED,
        UploadFailureKind.CANCELLED,
        UploadFailureKind.NONE,
        -> false
    }


    /**
     * Labels shown in the UI; NONE maps to empty text.
     */
    fun failureKindLabel(kind: UploadFailureKind): String = when (kind) {
        UploadFailureKind.NETWORK -> "网络问题"
        UploadFailureKind.SERVER -> "服务端异常"
        UploadFailureKind.QUOTA -> "存储额度不足"
        UploadFailureKind.REALNAME -> "未实名认证"
        UploadFailureKind.ALBUM_FULL -> "相册已满"
        UploadFailureKind.CATEGORY_FULL -> "分类已满"
        UploadFailureKind.FILE_CORRUPTED -> "本地文件损坏"
        UploadFailureKind.DUPLICATE_CHECK -> "查重失败"
        UploadFailureKind.CANCELLED -> "已取消"
        UploadFailureKind.UNKNOWN -> "上传失败"
        UploadFailureKind.NONE -> ""
    }


    /**
     * 25 MiB (26,214,400 bytes) when the user's remark is in PRO_MEMBERSHIPS, otherwise 10 MiB
     * (10,485,760 bytes); a missing user gets the smaller limit.
     */
    private fun photoUploadLimitBytes(): Long = if ((localStorage.getUser()?.remark ?: "") in PRO_MEMBERSHIPS) {
        25L * 1024L * 1024L
    } else {
        10L * 1024L * 1024L
    }


    /**
     * Reads the error body's msg field; blank text or a body that is not JSON gives null.
     */
    private fun parseErrorBodyMsg(resp: Response<*>): String? = try {
        resp.errorBody()?.string()
            ?.let { JSONObject(it).optString("msg") }
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }


    private fun parseHttpErrorMessage(http: HttpException): String? = try {
        http.response()?.errorBody()?.string()
            ?.let { JSONObject(it).optString("msg") }
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }


    /**
     * A non-blank backend message wins, then a known backend code, then the exception type.
     */
    internal fun describeUploadFailure(
        backendMsg: String? = null,
        backendCode: Int? = null,
        error: Throwable? = null,
    ): String {
        if (!backendMsg.isNullOrBlank()) return backendMsg
        when (backendCode) {
            1002 -> return "相册不存在或上传通道已关闭，请返回相册列表重新选择"
            1003 -> return "无权操作此相册，请确认账号权限后重传"
            1007 -> return "上传过于频繁，请稍后再试"
            1008 -> return "云空间不足，请清理或扩容后重传"
            1009 -> return "存储额度不足，请清理或扩容后重传"
            1019 -> return "相册已被删除，请返回相册列表重新选择"
            1087 -> return "照片上传数量已达上限"
        }
        // SocketTimeoutException, UnknownHostException and ConnectException are IOException
        // subclasses, so they must be tested before IOException.
        return when (error) {
            is SocketTimeoutException -> "网络超时，请检查网络后重传"
            is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
            is IOException -> "网络异常，请检查网络后重传"
            is HttpException -> when (val code = error.code()) {
                401, 403 -> "登录状态已失效或权限不足，请重新登录后重传"
                in 500..599 -> "服务器暂时不可用，请稍后重传"
                else -> "服务端返回异常（$code），请稍后重传"
            }
            null -> "上传请求未成功，请稍后重传"
            else -> "上传失败，请稍后重传"
        }
    }

    /** Snapshots the album's items on the calling thread and writes them on a
     *  detached IO coroutine; a failed write is logged and reported by toast. */
    internal fun saveItemsToFile(albumIdOverride: Int? = null) {
        // The snapshot is taken synchronously, so later edits are not included. Placeholders
        // waiting for their originals are never persisted.
        val albumId = albumIdOverride ?: _selectedAlbumId.value
        // With an override for a non-selected album the map entry is saved; otherwise the live
        // list is.
        val itemsSnapshot = if (albumIdOverride != null && _selectedAlbumId.value != albumId) {
            _itemsByAlbum.value[albumId].orEmpty()
        } else {
            _items.value
        }.filterNot { it.pendingOriginal }

        val normalized = dedupeItems(itemsSnapshot)
        val revision = snapshotWrites.reserve(albumId)
        // NonCancellable lets the write finish even when the view model's scope is cancelled.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) {
            try {
                writeItemsSnapshot(albumId, normalized, revision)
            } catch (e: Exception) {
                AppLogger.e("\u4fdd\u5b58\u4e0a\u4f20\u72b6\u6001\u5931\u8d25\uff1a${e.message}")
                _toastMessage.value =
                    "\u4e0a\u4f20\u72b6\u6001\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\u540e\u91cd\u8bd5"
            }
        }
    }


    /**
     * Suspends until a write of its own snapshot reports success. When writeIfLatest returns
     * false, a fresh snapshot and revision are taken and the write repeats. Unlike
     * saveItemsToFile, an exception reaches the caller.
     */
    internal suspend fun saveItemsNow(albumIdOverride: Int? = null) {
        val albumId = albumIdOverride ?: _selectedAlbumId.value
        // Retries with a fresh snapshot until this revision is the one written.
        while (true) {
            // Compares with the selected album even without an override, so a switch during a
            // retry saves the map entry instead.
            val itemsSnapshot = if (_selectedAlbumId.value != albumId) {
                _itemsByAlbum.value[albumId].orEmpty()
            } else {
                _items.value
            }.filterNot { it.pendingOriginal }

            val normalized = dedupeItems(itemsSnapshot)
            val revision = snapshotWrites.reserve(albumId)
            val written =
                withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) { writeItemsSnapshot(albumId, normalized, revision) }
            if (written) {
                break
            }
        }
    }


    /**
     * Serialises the fields by hand; optional values are omitted when null and loadItemsFromFile
     * reads them back with matching defaults. The JSON file is written first, then the durable
     * store is synced for real albums.
     */
    private fun writeItemsSnapshot(albumId: Int?, normalized: List<PhotoLiveItem>, revision: Long): Boolean =
        snapshotWrites.writeIfLatest(albumId, revision) {
            val arr = JSONArray().apply {
                normalized.forEach { item ->
                    put(JSONObject().apply {
                        put("id", item.id)
                        put("uri", item.uri)
                        put("filename", item.filename)
                        put("size", item.size)
                        put("contentType", item.contentType)
                        put("width", item.width)
                        put("height", item.height)
                        put("dateTaken", item.dateTaken)
                        item.uploadCategoryId?.let { put("uploadCategoryId", it) }
                        put("uploadCategoryLocked", item.uploadCategoryLocked)
                        put("status", item.status.name)
                        put("remotePhotoId", item.remotePhotoId)
                        put("progress", item.progress)
                        put("revoked", item.revoked)
                        put("starRating", item.starRating)
                        put("isProtected", item.isProtected)
                        put("isCorrupted", item.isCorrupted)
                        put("phase", item.phase.name)
                        put("failureKind", item.failureKind.name)
                        put("retryable", item.retryable)
                        put("retryCount", item.retryCount)
                        item.crc64?.let { put("crc64", it) }
                        put("duplicateOverride", item.duplicateOverride)
                        item.failReason?.let { put("failReason", it) }
                        put("awaitingRetouch", item.awaitingRetouch)
                        put("remoteHidden", item.remoteHidden)
                        item.remoteShowUrl?.let { put("remoteShowUrl", it) }
                        item.cloudState?.let {
                            put("cloudState", JSONObject(cloudStateCodec.toJson(it)))
                        }
                    })
                }
            }
            AtomicUploadFile.write(itemsFileFor(albumId), arr.toString().toByteArray(Charsets.UTF_8))
            if (albumId != null) durableStore.syncAlbum(albumId, normalized)
        }


    /**
     * Items are the same when they share the remote id (uploaded) or URI key, or the filename;
     * placeholders key by their id. Example: a.jpg uploaded as remote 7 and a second a.jpg with
     * another URI merge on the name key.
     */
    private fun dedupeItems(items: List<PhotoLiveItem>): List<PhotoLiveItem> {
        if (items.size < 2) return items
        val result = ArrayList<PhotoLiveItem>(items.size)
        val indexByKey = HashMap<String, Int>(items.size * 2)
        items.forEach { item ->
            val uriKey = if (item.pendingOriginal) "pending:${item.id}" else if (item.remotePhotoId > 0) "remote:${item.remotePhotoId}" else "uri:${item.uri}"
            val nameKey = "name:${item.filename}"
            // The uri-style key is checked before the name key, so an exact match on remote id or
            // URI takes precedence.
            val existingIndex = indexByKey[uriKey] ?: indexByKey[nameKey]
            if (existingIndex == null) {
                val index = result.size
                result += item
                indexByKey[uriKey] = index
                indexByKey[nameKey] = index
            } else {
                result[existingIndex] = mergeDuplicateItems(result[existingIndex], item)
            }
        }
        // The original list instance is returned when nothing merged, so callers can compare sizes
        // cheaply.
        return if (result.size == items.size) items else result
    }


    /**
     * The item with the more advanced status is kept, ties keep the earlier one, and flags and
     * numbers are combined by OR and max.
     */
    private fun mergeDuplicateItems(a: PhotoLiveItem, b: PhotoLiveItem): PhotoLiveItem {
        val preferred = if (statusPriority(b.status) > statusPriority(a.status)) b else a
        val fallback = if (preferred === a) b else a
        return preferred.copy(
            remotePhotoId = maxOf(preferred.remotePhotoId, fallback.remotePhotoId),
            remoteShowUrl = preferred.remoteShowUrl ?: fallback.remoteShowUrl,
            awaitingRetouch = preferred.awaitingRetouch || fallback.awaitingRetouch,
            progress = maxOf(preferred.progress, fallback.progress),
            revoked = preferred.revoked || fallback.revoked,
            starRating = maxOf(preferred.starRating, fallback.starRating),
            remoteHidden = preferred.remoteHidden || fallback.remoteHidden,
        )
    }

    /**
     * Higher means further along, so a SUCCESS copy always wins a merge over a FAILED one.
     */
    private fun statusPriority(status: PhotoLiveUploadStatus): Int = when (status) {
        PhotoLiveUploadStatus.SUCCESS -> 5
        PhotoLiveUploadStatus.SKIPPED -> 4
        PhotoLiveUploadStatus.FAILED -> 3
        PhotoLiveUploadStatus.UPLOADING -> 2
        PhotoLiveUploadStatus.QUEUED -> 1
        PhotoLiveUploadStatus.PENDING -> 0
    }

    /**
     * Runs once at construction on IO: reads every album's file, fills gaps from the durable
     * store, overlays saved task states, hands the map to the main thread, and saves back only
     * when something changed. Any exception abandons the whole load.
     */
    internal fun loadItemsFromFile() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>()
                val itemsDir = context.getExternalFilesDir(null) ?: return@launch
                val files = itemsDir.listFiles { file ->
                    file.isFile && file.name.startsWith("photo_live_items_") && file.name.endsWith(".json")
                } ?: return@launch
                // 收集各 album 的条目，并逐个 album 去重
                var didUpdateStarRatings = false
                var didDedupeItems = false
                val rawResults = mutableMapOf<Int, List<PhotoLiveItem>>()
                for (file in files) {
                    // Files whose middle part is not an album number are skipped.
                    val albumId = file.name.removePrefix("photo_live_items_").removeSuffix(".json").toIntOrNull() ?: continue
                    val text = file.readText()
                    if (text.isBlank()) continue
                    val array = JSONArray(text)
                    val items = ArrayList<PhotoLiveItem>()
                    val ratingCache = HashMap<String, Int>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val itemId = obj.optString("id")
                        // First pass re-reads star ratings from the photo file for items stored
                        // with a rating of 0.
                        if (itemId.isNotEmpty() && obj.optInt("starRating", 0) == 0) {
                            val uriString = obj.optString("uri")
                            if (uriString.isNotEmpty()) {
                                val rating = runCatching { readStarRating(Uri.parse(uriString)) }.getOrDefault(0)
                                if (rating in 1..5) {
                                    ratingCache[itemId] = rating
                                    didUpdateStarRatings = true
                                }
                            }
                        }
                    }
                    // status 无法解析时兜底为 PENDING。
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // An unknown status name falls back to PENDING.
                        val status = runCatching {
                            PhotoLiveUploadStatus.valueOf(obj.optString("status", "PENDING"))
                        }.getOrDefault(PhotoLiveUploadStatus.PENDING)
                        val id = obj.optString("id")
                        val uri = obj.optString("uri")
                        val filename = obj.optString("filename")
                        val sizeBytes = obj.optLong("size", 0L)
                        val contentType = obj.optString("contentType", "image/jpeg")
                        val width = obj.optInt("width", 0)
                        val height = obj.optInt("height", 0)
                        // 没有有效的 dateTaken 时，从本地 uri 重新解析拍摄时间。
                        val dateTaken = obj.optLong("dateTaken", 0L).takeIf { it > 0L }
                            ?: resolveLocalTakenTime(context, obj.optString("uri"))
                        val uploadCategoryId = if (obj.has("uploadCategoryId") && !obj.isNull("uploadCategoryId")) {
                            obj.optInt("uploadCategoryId")
                        } else {
                            null
                        }
                        // Older files without the lock flag count as locked whenever they contain
                        // a category id.
                        val hasUploadCategoryOverride = obj.optBoolean(
                            "uploadCategoryLocked",
                            obj.has("uploadCategoryId")
                        )
                        // SUCCESS / SKIPPED / FAILED 保持原状态，其余归为 PENDING。
                        val normalizedStatus = when (status) {
                            // Only terminal statuses survive the file; anything in flight at
                            // shutdown comes back PENDING, and only the task-state overlay below
                            // can requeue it.
                            PhotoLiveUploadStatus.SUCCESS -> PhotoLiveUploadStatus.SUCCESS
                            PhotoLiveUploadStatus.SKIPPED -> PhotoLiveUploadStatus.SKIPPED
                            PhotoLiveUploadStatus.FAILED -> PhotoLiveUploadStatus.FAILED
                            else -> PhotoLiveUploadStatus.PENDING
                        }
                        val remotePhotoId = obj.optLong("remotePhotoId", 0L)
                        val progress = obj.optInt("progress", 0)
                        val revoked = obj.optBoolean("revoked", false)
                        // A rating re-read from the file wins over the stored one.
                        val starRating = ratingCache[obj.optString("id")] ?: obj.optInt("starRating", 0).let {
                            if (it in 1..5) it else 0
                        }
                        val isProtected = obj.optBoolean("isProtected", false)
                        val isCorrupted = obj.optBoolean("isCorrupted", false)
                        val phase = runCatching {
                            UploadPhase.valueOf(obj.optString("phase", UploadPhase.CACHED.name))
                        }.getOrDefault(UploadPhase.CACHED)
                        val failureKind = runCatching {
                            UploadFailureKind.valueOf(obj.optString("failureKind", UploadFailureKind.NONE.name))
                        }.getOrDefault(UploadFailureKind.NONE)
                        val retryable = obj.optBoolean("retryable", true)
                        val retryCount = obj.optInt("retryCount", 0)
                        val resumeCrc64 = obj.optString("crc64").takeIf { it.isNotBlank() }
                        val duplicateOverride = obj.optBoolean("duplicateOverride", false)
                        val failReason = obj.optString("failReason").takeIf { it.isNotBlank() }
                        val awaitingRetouch = obj.optBoolean("awaitingRetouch", false)
                        val remoteHidden = obj.optBoolean("remoteHidden", false)
                        val remoteShowUrl = obj.optString("remoteShowUrl").takeIf { it.isNotBlank() }
                        val cloudStateObj = obj.optJSONObject("cloudState")
                        val cloudState = cloudStateObj?.let {
                            runCatching { cloudStateCodec.fromJson(it.toString(), CloudPhotoState::class.java) }.getOrNull()
                        }
                        items.add(
                            PhotoLiveItem(
                                id = id,
                                uri = uri,
                                filename = filename,
                                size = sizeBytes,
                                contentType = contentType,
                                width = width,
                                height = height,
                                dateTaken = dateTaken,
                                uploadCategoryId = uploadCategoryId,
                                uploadCategoryLocked = hasUploadCategoryOverride,
                                status = normalizedStatus,
                                remotePhotoId = remotePhotoId,
                                progress = progress,
                                revoked = revoked,
                                starRating = starRating,
                                isProtected = isProtected,
                                isCorrupted = isCorrupted,
                                cloudState = cloudState,
                                remoteShowUrl = remoteShowUrl,
                                remoteHidden = remoteHidden,
                                awaitingRetouch = awaitingRetouch,
                                failReason = failReason,
                                phase = phase,
                                failureKind = failureKind,
                                retryable = retryable,
                                retryCount = retryCount,
                                crc64 = resumeCrc64,
                                duplicateOverride = duplicateOverride
                            )
                        )
                    }
                    val deduped = dedupeItems(items)
                    if (deduped.size != items.size) {
                        didDedupeItems = true
                    }
                    rawResults[albumId] = deduped
                }
                // Durable cache 兜底：文件优先，DB 只补文件没覆盖的非空 album
                val dbAlbums = runCatching { durableStore.loadAllCachedPhotoItems() }.getOrDefault(emptyMap())
                // The database fills only albums with no file, and only with non-empty lists.
                var dbFilled = false
                for ((albumId, items) in dbAlbums) {
                    if (rawResults.containsKey(albumId) || items.isEmpty()) continue
                    rawResults[albumId] = dedupeItems(items)
                    dbFilled = true
                }
                // 把 upload_task 状态叠回 items。
                // 仅对非 SUCCESS/SKIPPED 视为可修正；已是终态的项不动。
                val taskStateDirty = mutableSetOf<Int>()
                // Task states can only advance items that are not already SUCCESS or SKIPPED.
                rawResults.entries.forEach { (albumId, items) ->
                    if (items.isEmpty()) return@forEach
                    val tasks = runCatching { durableStore.loadTaskStates(albumId) }.getOrDefault(emptyMap())
                    if (tasks.isEmpty()) return@forEach
                    var changed = false
                    val updated = items.map { item ->
                        if (item.status == PhotoLiveUploadStatus.SUCCESS || item.status == PhotoLiveUploadStatus.SKIPPED) return@map item
                        val task = tasks[item.id] ?: return@map item
                        when (task.status) {
                            "SKIPPED" -> {
                                changed = true
                                item.copy(
                                    status = PhotoLiveUploadStatus.SKIPPED,
                                    progress = 100,
                                    failReason = null,
                                    phase = UploadPhase.DISPLAYED
                                )
                            }
                            "SUCCESS" -> {
                                changed = true
                                item.copy(
                                    status = PhotoLiveUploadStatus.SUCCESS,
                                    remotePhotoId = maxOf(item.remotePhotoId, task.remotePhotoId),
                                    progress = 100,
                                    failReason = null,
                                    phase = UploadPhase.DISPLAYED
                                )
                            }
                            "FAILED" -> {
                                changed = true
                                val failureKind = runCatching {
                                    UploadFailureKind.valueOf(task.failureKind)
                                }.getOrDefault(UploadFailureKind.UNKNOWN)
                                val retryable = task.retryable
                                val phase = runCatching {
                                    UploadPhase.valueOf(task.phase)
                                }.getOrDefault(UploadPhase.FAILED)
                                item.copy(
                                    status = PhotoLiveUploadStatus.FAILED,
                                    failReason = task.errorMsg ?: "上次上传失败，请重试",
                                    phase = phase,
                                    failureKind = failureKind,
                                    retryable = retryable
                                )
                            }
                            "QUEUED", "UPLOADING" -> {
                                // An item interrupted mid-transfer is repaired from its checkpoint
                                // state, as the listed cases describe.
                                changed = true
                                // 按 checkpoint 状态修复：
                                // - UPLOADED / CONFIRMING：标 FAILED，可重试
                                // - UPLOADING：重置 QUEUED 续传
                                // - CONFIRMED：标 SUCCESS
                                // - 其余：重置 QUEUED
                                when (task.checkpointState) {
                                    "UPLOADED" -> item.copy(
                                        status = PhotoLiveUploadStatus.FAILED,
                                        failReason = "上次已直传到 OSS 但未确认，请重试（会自动查重）",
                                        phase = UploadPhase.FAILED,
                                        failureKind = UploadFailureKind.UNKNOWN,
                                        retryable = true
                                    )
                                    "UPLOADING" -> item.copy(
                                        status = PhotoLiveUploadStatus.QUEUED,
                                        progress = 0,
                                        failReason = "上次上传中途被中断，已保留缓存，可继续上传",
                                        phase = UploadPhase.QUEUED
                                    )
                                    "CONFIRMING" -> item.copy(
                                        status = PhotoLiveUploadStatus.FAILED,
                                        failReason = "上次确认上传时被中断，请重试（会自动查重）",
                                        phase = UploadPhase.FAILED,
                                        failureKind = UploadFailureKind.UNKNOWN,
                                        retryable = true
                                    )
                                    "CONFIRMED" -> item.copy(
                                        status = PhotoLiveUploadStatus.SUCCESS,
                                        remotePhotoId = maxOf(item.remotePhotoId, task.remotePhotoId),
                                        progress = 100,
                                        failReason = null,
                                        phase = if (item.awaitingRetouch) UploadPhase.SERVER_PROCESSING else UploadPhase.DISPLAYED
                                    )
                                    else -> item.copy(
                                        status = PhotoLiveUploadStatus.QUEUED,
                                        progress = 0,
                                        failReason = "上次上传未完成，已保留缓存，进入本相册后会继续",
                                        phase = UploadPhase.QUEUED
                                    )
                                }
                            }
                            else -> item // PENDING/unknown 保持
                        }
                    }
                    // Deduplicated again because repaired statuses can change which copy wins a
                    // merge.
                    rawResults[albumId] = dedupeItems(updated)
                    if (changed) {
                        taskStateDirty += albumId
                    }
                }
                withContext(Dispatchers.Main) {
                    // The merged map is published on the main thread, where the rest of the state
                    // is read.
                    setItemsFromMergedMap(this@PhotoLiveViewModel, rawResults)
                }
                // 星级、去重、DB 兜底或任务状态有变化时，把非空 album 回写到文件；
                // 没有需补持久化的变化时直接跳过，避免不必要的写入。
                if (didUpdateStarRatings || didDedupeItems || dbFilled || taskStateDirty.isNotEmpty()) {
                    for ((albumId, items) in rawResults) {
                        if (items.isNotEmpty()) {
                            saveItemsToFile(albumId)
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }


    fun clearToastMessage() {
        _toastMessage.value = null
    }


    /**
     * Returns null on any failure except cancellation, which is rethrown.
     */
    suspend fun loadShareAssets(albumId: Int): ShareAssets? {
        val token = getAuthToken() ?: return null
        return try {
            val response = PhotoLiveApi.api.shareAssets("Bearer $token", albumId)
            if (response.isSuccessful && response.body()?.code == 0) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }


    suspend fun generatePoster(albumId: Int): ShareAssets? {
        val token = getAuthToken() ?: return null
        return try {
            val response = PhotoLiveApi.api.generatePoster("Bearer $token", albumId)
            if (response.isSuccessful && response.body()?.code == 0) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Order: cached URL in preferences, then share assets, then poster generation; the first URL
     * found is cached per album. A blank cached value is ignored.
     */
    suspend fun ensurePosterUrl(albumId: Int): String? {
        // 优先使用本地缓存
        albumPrefs.getString(posterUrlCacheKey(albumId), null)?.let { cached ->
            if (cached.isNotBlank()) return cached
        }
        // 优先通过 shareAssets 获取（含 posterUrl）
        loadShareAssets(albumId)?.posterUrl?.let { url ->
            albumPrefs.edit().putString(posterUrlCacheKey(albumId), url).apply()
            return url
        }
        // 回退：调用 generatePoster 接口
        generatePoster(albumId)?.posterUrl?.let { url ->
            albumPrefs.edit().putString(posterUrlCacheKey(albumId), url).apply()
            return url
        }
        return null
    }


    /**
     * Downloads the poster into the cache directory as poster_<album>.jpg, overwriting an earlier
     * copy, then shares it; each failure path shows its own message on the main thread.
     */
    fun sharePoster(albumId: Int, context: android.content.Context) {
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    SharePosterGenerating(this@PhotoLiveViewModel).show()
                }
                val posterUrl = ensurePosterUrl(albumId) ?: run {
                    withContext(Dispatchers.Main) {
                        SharePosterFailed(this@PhotoLiveViewModel).show()
                    }
                    return@launch
                }
                val file = java.io.File(context.cacheDir, "poster_${albumId}.jpg")
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
                val request = okhttp3.Request.Builder().url(posterUrl).build()
                // A blocking call, acceptable here because the coroutine runs on IO.
                val response = client.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    response.body!!.byteStream().use { input ->
                        java.io.FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        SharePosterShare(context, file, this@PhotoLiveViewModel).share()
                    }
                } else {
                    response.close()
                    withContext(Dispatchers.Main) {
                        SharePosterDownloadFailed(this@PhotoLiveViewModel).show()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    SharePosterError(this@PhotoLiveViewModel, e).show()
                }
            }
        }
    }


    override fun onCleared() {
        super.onCleared()
        // 取消后台上传任务
        uploadJob?.cancel()
        // Unregistration errors are ignored and the callback reference is cleared either way.
        uploadNetworkCallback?.let { callback ->
            try {
                val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
                // 注销失败时忽略
            }
            uploadNetworkCallback = null
        }
    }


    /**
     * A cheap check that asks for one photo per page only to read the revision.
     */
    suspend fun refreshManagePhotosIfChanged(albumId: Int) {
        val token = authToken ?: return
        val current = managePhotoRevision
        // Skips while a load runs, before any load has succeeded, or for another album.
        if (_managePhotosLoading.value || current == null || current.first != albumId) return
        val request = managePhotoRequest
        val revision = try {
            val response = PhotoLiveApi.api.albumPhotos("Bearer $token", albumId, perPage = 1)
            response.body()?.takeIf { it.code == 0 }?.data?.photoRevision
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        } ?: return
        // Reloads the list and categories only when no newer load began and the revision differs.
        if (request != managePhotoRequest || revision == managePhotoRevision?.second) return
        loadManagePhotos(albumId, _managePhotoStatus.value, _manageCategoryFilter.value)
        // revision 变化时同时刷新分类列表
        loadManageCategories(albumId)
    }


    fun loadManagePhotos(
        albumId: Int,
        status: String = "active",
        categoryId: Int? = null,
        aiFilter: String? = null
    ) {
        _managePhotoStatus.value = status
        _manageCategoryFilter.value = categoryId
        // AI 精选筛选；不传则沿用当前值
        if (aiFilter != null) _manageAiFilter.value = aiFilter
        // An omitted filter keeps the current AI filter.
        val effectiveAiFilter = aiFilter ?: _manageAiFilter.value
        val token = authToken ?: return
        // Pre-incremented so this call's number is the newest until another call starts.
        val request = ++managePhotoRequest
        viewModelScope.launch {
            _managePhotosLoading.value = true
            try {
                val response = PhotoLiveApi.api.albumPhotos(
                    "Bearer $token", albumId,
                    status = status, categoryId = categoryId?.toString() ?: "", aiFilter = effectiveAiFilter
                )
                val body = response.body()
                // Stale responses are ignored before any state is touched.
                if (request != managePhotoRequest) return@launch
                if (!response.isSuccessful || body == null || body.code != 0 || body.data == null) {
                    _managePhotos.value = emptyList()
                    _toastMessage.value = body?.msg ?: "照片加载失败"
                    return@launch
                }
                // The revision is stored with the album id so refreshManagePhotosIfChanged can
                // compare against it.
                managePhotoRevision = albumId to body.data.photoRevision
                _managePhotos.value = body.data.photos
                body.data.counts?.let { _managePhotoCounts.value = it }
                body.data.aiCounts?.let { _manageAiPickCounts.value = it }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                if (request == managePhotoRequest) _toastMessage.value = "照片加载失败：${friendlyNetworkError(e)}"
            } finally {
                // Only the newest request clears the loading flag, so an older request finishing
                // late cannot hide a running load.
                if (request == managePhotoRequest) _managePhotosLoading.value = false
            }
        }
    }


    /**
     * Start polling cloud photo states for the album every 15s, or every 8s
     * while any item is awaiting retouch.
     */
    fun startRetouchPolling(albumId: Int) {
        // Stops any earlier poller first. Each tick stops once the album changes.
        stopRetouchPolling()
        retouchPollingJob = viewModelScope.launch {
            if (!isActive) return@launch
            if (_selectedAlbumId.value != albumId) return@launch
            syncCloudPhotoStates(albumId)
            while (true) {
                // Polls every 8,000 ms while any item awaits retouch, otherwise every 15,000 ms.
                val pollIntervalMillis = if (_items.value.any { it.awaitingRetouch }) {
                    8_000L
                } else {
                    15_000L
                }
                delay(pollIntervalMillis)
                if (!isActive) return@launch
                if (_selectedAlbumId.value != albumId) return@launch
                syncCloudPhotoStates(albumId)
            }
        }
    }


    /**
     * Stop retouch polling.
     */
    fun stopRetouchPolling() {
        retouchPollingJob?.cancel()
        retouchPollingJob = null
        photoStateRevisions = emptyMap()
    }


    /**
     * A full read with no revisions, so every chunk must come back complete.
     */
    private suspend fun fetchCloudPhotoStates(
        token: String,
        albumId: Int,
        ids: List<Long>,
    ): Map<Long, CloudPhotoState> = fetchPhotoStateChanges(token, albumId, ids, emptyMap()).first


    private suspend fun fetchPhotoStateChanges(
        token: String,
        albumId: Int,
        ids: List<Long>,
        previous: Map<List<Long>, String>,
    ): Pair<Map<Long, CloudPhotoState>, Map<List<Long>, String>> {
        val byId = mutableMapOf<Long, CloudPhotoState>()
        val revisions = mutableMapOf<List<Long>, String>()
        // Ids are deduplicated and sorted so the same set always forms the same chunks of 300, and
        // their revision keys match between polls. Example: [9, 3, 3, 1] becomes the single chunk
        // [1, 3, 9].
        ids.distinct().sorted().chunked(300).forEach { chunk ->
            val chunkKey = chunk
            val expectedRevision = previous[chunkKey]
            val response = PhotoLiveApi.api.albumPhotoStates(
                "Bearer $token",
                albumId,
                chunk.joinToString(","),
                expectedRevision,
            )
            val body = response.body()
            val data = body?.data
            if (!response.isSuccessful || body == null || body.code != 0 || data == null) {
                throw IllegalStateException("\u65e0\u6cd5\u540c\u6b65\u4e91\u7aef\u7167\u7247\u72b6\u6001")
            }
            val responseById = data.items.associateBy { it.lookupId }
            // With a known revision on both sides the server may return only part of the chunk.
            val revisionCanBeReused = expectedRevision != null && data.revision != null
            // With a revision sent and one returned, a partial answer is accepted as the changes;
            // otherwise every id of the chunk must be present. Ids outside the chunk always fail.
            val isCompleteChunk = chunk.containsAll(responseById.keys) &&
                (revisionCanBeReused || responseById.size == chunk.size)
            if (!isCompleteChunk) {
                throw IllegalStateException("\u4e91\u7aef\u7167\u7247\u72b6\u6001\u8fd4\u56de\u4e0d\u5b8c\u6574")
            }
            byId.putAll(responseById)
            data.revision?.let { revisions[chunkKey] = it }
        }
        return byId to revisions
    }


    /**
     * Returns true when nothing is tracked or states were applied, false when skipped or failed.
     * Only SUCCESS and SKIPPED items with a remote id are queried.
     */
    private suspend fun syncCloudPhotoStates(albumId: Int): Boolean {
        val token = getAuthToken() ?: return false
        if (_selectedAlbumId.value != albumId) return false
        val epochBeforeRequest = cloudWriteEpoch
        // The sequence is taken before the request so that reads can be ordered by start.
        val requestSequence = cloudReadSequence + 1L
        cloudReadSequence = requestSequence
        val trackedRemoteIds = _items.value
            .filter {
                it.status == PhotoLiveUploadStatus.SUCCESS ||
                    it.status == PhotoLiveUploadStatus.SKIPPED
            }
            .map { it.remotePhotoId }
            .filter { it > 0L }
        if (trackedRemoteIds.isEmpty()) return true
        try {
            val (byId, revisions) = fetchPhotoStateChanges(
                token = token,
                albumId = albumId,
                ids = trackedRemoteIds,
                previous = photoStateRevisions,
            )
            // Drop results outdated by an album or account switch, a local write, or a newer read.
            if (
                _selectedAlbumId.value != albumId ||
                getAuthToken() != token ||
                epochBeforeRequest != cloudWriteEpoch ||
                requestSequence < lastAppliedCloudRead
            ) return false
            // Revisions are stored only after the result is accepted.
            lastAppliedCloudRead = requestSequence
            photoStateRevisions = revisions
            val current = _items.value
            // Items the partial answer omitted keep their state.
            val updated = current.map { item ->
                val cloudState = byId[item.remotePhotoId]
                if (
                    cloudState != null &&
                    (
                        item.status == PhotoLiveUploadStatus.SUCCESS ||
                            item.status == PhotoLiveUploadStatus.SKIPPED
                        ) &&
                    (item.cloudState != cloudState || item.cloudStatusStale)
                ) {
                    item.withCloudState(cloudState)
                } else {
                    item
                }
            }
            if (updated != current) {
                _items.value = updated
                saveItemsToFile(albumId)
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The newest failing read still marks tracked items stale and drops revisions, so the
            // next poll is a full read and the stale flag makes the fresh state apply again.
            if (
                _selectedAlbumId.value != albumId ||
                epochBeforeRequest != cloudWriteEpoch ||
                requestSequence < lastAppliedCloudRead
            ) return false
            lastAppliedCloudRead = requestSequence
            photoStateRevisions = emptyMap()
            _items.value = _items.value.map { item ->
                if (item.remotePhotoId in trackedRemoteIds && !item.cloudStatusStale) {
                    item.copy(cloudStatusStale = true)
                } else {
                    item
                }
            }
            return false
        }
    }


    /** 把云端的处理状态与本地对齐。新一次调用会取消尚未完成的上一次。 */
    fun reconcileServerState(albumId: Int) {
        // Cloud states are synced first, then pending confirmations are retried.
        reconcileJob?.cancel()
        reconcileJob = viewModelScope.launch {
            // 先同步云端照片状态,再补确认待确认的照片。
            syncCloudPhotoStates(albumId)
            getAuthToken()?.let { token -> recoverPendingConfirms(albumId, token) }
        }
    }


    /** 删除=移入回收站。有照片移走后重载列表,并提示移走与未确认的张数。 */
    fun deleteManagePhotos(albumId: Int, photoIds: List<Long>) {
        // Empty selection or no token does nothing; the list reloads only when something moved.
        if (photoIds.isEmpty()) return
        val token = getAuthToken() ?: return
        viewModelScope.launch {
            try {
                val moved = moveToRecycleBin(token, albumId, photoIds)
                if (moved.isNotEmpty()) loadManagePhotos(albumId, _managePhotoStatus.value, _manageCategoryFilter.value)
                // 仅"真移走了"的算成功,未确认被跳过的如实提示,不谎报"已移除"。
                val unconfirmed = photoIds.distinct().size - moved.size
                // Example: 5 distinct ids with 3 moved gives a toast of 3 moved and 2 unconfirmed.
                _toastMessage.value = "已移入回收站 ${moved.size} 张" +
                    if (unconfirmed > 0) "，$unconfirmed 张未确认，请刷新后重试" else ""
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) { _toastMessage.value = "删除失败：" + friendlyNetworkError(e) }
        }
    }


    /**
     * 修改照片的对客显隐状态。改为显示时只处理选中的、当前为隐藏且不在修图中
     * (retouchStatus 为空、none 或 retouched)的照片,其余跳过;没有可处理的照片时只给出提示。
     */
    fun updateManagePhotosStatus(albumId: Int, photoIds: List<Long>, toStatus: String) {
        val token = getAuthToken() ?: return
        // 依当前列表中的 status 与 retouchStatus 预先筛出可显示的照片,保持列表顺序。
        val work = if (toStatus == "show") {
            // Example: selected [4, 5, 6] where 4 is hidden with no retouch, 5 is shown and 6 is
            // hidden with another retouch status gives work [4].
            _managePhotos.value.filter { p ->
                val rs = p.retouchStatus
                p.id in photoIds && p.status == "hidden" && (rs.isNullOrBlank() || rs == "none" || rs == "retouched")
            }.map { it.id }
        } else photoIds.distinct()
        // Other target statuses send the distinct selection unfiltered.
        if (work.isEmpty()) { _toastMessage.value = "选中的照片仍在修图或已留档，暂时无法对客显示"; return }
        viewModelScope.launch {
            updateManagePhotosStatusCoroutine(this@PhotoLiveViewModel, work, token, albumId, toStatus, photoIds)
        }
    }


    /** 设封面:把选中的照片设为相册封面。 */
    fun setManageCover(albumId: Int, photoId: Long) {
        // Returns without a token; otherwise the cover call and reload run in a coroutine.
        val token = getAuthToken() ?: return
        viewModelScope.launch { setManageCoverCoroutine(token, albumId, photoId, this@PhotoLiveViewModel) }
    }


    /** 相机新预览照片：属于当前相册照片池且带缩略图时，先以待传原图的占位条目展示。 */
    fun onPreviewRemovedForCancel(photo: CameraPhoto) {
        // Acts only for photos in the selected album's pool that have a thumbnail path, adding a
        // placeholder through addPendingPreview.
        val albumId = _selectedAlbumId.value ?: return
        if (photo.poolKey != PhotoPool.albumKey(albumId)) return
        addPendingPreview(photo.thumbnailPath ?: return, photo.name, photo.dateTaken)
    }

    /** 删除打印池中这些预览对应的原图文件，并把它们移出相机照片列表（连同其缓存）。 */
    private fun deletePrintPoolPhotos(mainViewModel: MainViewModel, ids: Set<String>) {
        // Deletes the originals, removes the entries from the camera list and saves that list's
        // cache.
        mainViewModel.cameraPhotos.value.filter { it.id in ids }.forEach { deleteOriginalPhoto(it) }
        mainViewModel.updateCameraPhotos { current -> current.filter { it.id !in ids } }
        mainViewModel.saveCameraPhotosToCache()
    }

    // Kotlin callers call getAuthToken(); on the JVM it must not clash with authToken's getter.
    @JvmName("readAuthToken")
    fun getAuthToken(): String? = localStorage.getAuthToken()

    /** 上传画质即压缩档位。 */
    fun setUploadQuality(level: String) = setCompressLevel(level)

    /** 重试失败队列里的全部照片。 */
    fun retryFailedUploads() = retryFailedItems()

    /** 逐张重试指定的失败照片。 */
    fun retryUploads(items: List<PhotoLiveItem>) {
        // Each item goes through retryItem, which starts its own upload request.
        items.forEach { retryItem(it) }
    }

    /** 把选中的照片移出本相册（仅本地列表）；上传中/排队中的照片保留。 */
    fun removeItems(albumId: Int, ids: Set<String>) {
        // Ignored unless the album is selected; each removal goes through removeItem and its
        // rules.
        if (_selectedAlbumId.value != albumId) return
        _items.value.filter { it.id in ids }.forEach { removeItem(it) }
    }

    /** 修改照片在分享页的可见性：hide 为 true 时隐藏，否则恢复显示。 */
    fun setShareVisibility(items: List<PhotoLiveItem>, hide: Boolean) {
        setItemsVisibility(items, hide, null)
    }

    /** 把已上传的照片移入云端回收站，并从本地列表移除已确认删除的条目。 */
    fun deleteRemotePhotos(items: List<PhotoLiveItem>) {
        // Unlike deleteItems, local files are not touched.
        if (items.isEmpty()) return
        val token = getAuthToken() ?: return
        val albumId = _selectedAlbumId.value ?: return
        viewModelScope.launch {
            try {
                val cloudIdsById = currentCloudPhotoIds(token, albumId, items)
                val deleted = moveToRecycleBin(token, albumId, cloudIdsById.values.distinct())
                val deletedItemIds = cloudIdsById.filterValues { it in deleted }.keys
                if (deletedItemIds.isEmpty()) return@launch
                // Confirmed items leave the list only if the album is still selected; the file is
                // saved in either case.
                if (_selectedAlbumId.value == albumId) {
                    val removed = _items.value.filter { it.id in deletedItemIds }
                    _items.value = _items.value - removed.toSet()
                    refreshAlbumPhotoCount(albumId, -removed.count { it.status == PhotoLiveUploadStatus.SUCCESS })
                }
                saveItemsToFile(albumId)
                _toastMessage.value = "已移入回收站 ${deleted.size} 张"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toastMessage.value = "删除失败：${friendlyNetworkError(e)}"
            }
        }
    }

    internal suspend fun setCloudCover(token: String, albumId: Int, photoId: Long) =
        SetCoverJob(token, albumId, photoId, this).execute()

    /** 修改单张云端照片的对客显隐状态。 */
    internal suspend fun setCloudVisibility(token: String, photoId: Long, status: String): Result<Unit> = runCatching {
        // Sends a single-id batch to the managed album; a failed response becomes an IOException
        // inside the Result.
        val resp = PhotoLiveApi.api.batchStatus("Bearer $token", _manageAlbumId.value, BatchStatusRequest(listOf(photoId), status))
        val body = resp.body()
        if (!resp.isSuccessful || body == null || body.code != 0) throw IOException(body?.msg ?: "HTTP ${resp.code()}")
    }

    /** 页面可见期间每 15 秒检查一次照片列表是否变化。 */
    suspend fun streamManagePhotos(albumId: Int, onLoaded: () -> Unit) {
        // Runs until the caller's coroutine is cancelled; onLoaded is called after every check,
        // changed or not.
        while (true) {
            refreshManagePhotosIfChanged(albumId)
            onLoaded()
            delay(15_000)
        }
    }

    fun changeAlbumFilter(albumId: Int, status: String) =
        loadManagePhotos(albumId, status, _manageCategoryFilter.value)

    fun changeCategoryFilter(albumId: Int, categoryId: Int?) =
        loadManagePhotos(albumId, _managePhotoStatus.value, categoryId)

    /**
     * The quality value is passed as the AI filter and becomes the new current filter.
     */
    fun changeQualityFilter(albumId: Int, quality: String) =
        loadManagePhotos(albumId, _managePhotoStatus.value, _manageCategoryFilter.value, quality)

    fun hideSelectedPhotos(albumId: Int, ids: Set<Long>, onDone: () -> Unit, onToast: (String) -> Unit) {
        if (ids.isEmpty()) { onToast("请先选择照片"); return }
        updateManagePhotosStatus(albumId, ids.toList(), "hidden")
        onDone()
    }

    fun restoreSelectedPhotos(albumId: Int, ids: Set<Long>, onDone: () -> Unit, onToast: (String) -> Unit) {
        // Restoring inside the recycle bin sends "restore"; elsewhere it sends "show", which is
        // filtered to hidden photos not being retouched.
        if (ids.isEmpty()) { onToast("请先选择照片"); return }
        // 回收站里恢复回隐藏列表，其余标签页恢复对客显示
        updateManagePhotosStatus(albumId, ids.toList(), if (_managePhotoStatus.value == "deleted") "restore" else "show")
        onDone()
    }

    fun deleteSelectedPhotos(albumId: Int, ids: Set<Long>, onDone: () -> Unit) {
        deleteManagePhotos(albumId, ids.toList())
        onDone()
    }

    /**
     * Remark values that photoUploadLimitBytes treats as professional accounts.
     */
    companion object {
        // Membership names that count as professional accounts.
        private val PRO_MEMBERSHIPS: Set<String> = setOf(
            "\u4e13\u4e1a\u6708\u5361\u7528\u6237",
            "\u4e13\u4e1a\u5e74\u5361\u7528\u6237",
            "\u4e13\u4e1a\u4e09\u5e74\u5361\u7528\u6237",
            "\u4e13\u4e1a\u957f\u671f\u5361\u7528\u6237",
            "\u4e13\u4e1a\u5361\u7528\u6237"
        )
    }
}

/**
 * The list is reloaded after the cover call; its return value is not used here.
 */
private suspend fun setManageCoverCoroutine(token: String, albumId: Int, photoId: Long, vm: PhotoLiveViewModel) {
    vm.setCloudCover(token, albumId, photoId)
    vm.loadManagePhotos(albumId, vm._managePhotoStatus.value, vm._manageCategoryFilter.value)
}

/**
 * Sends one request per photo, at most three at a time. Successes and the first error are updated
 * under a lock because the tasks run in parallel on Default threads.
 */
private suspend fun updateManagePhotosStatusCoroutine(vm: PhotoLiveViewModel, work: List<Long>, token: String, albumId: Int, toStatus: String, photoIds: List<Long>) {
    val semaphore = kotlinx.coroutines.sync.Semaphore(3)
    var firstError: String? = null
    var done = 0
    try {
        coroutineScope {
            work.map { id ->
                async(Dispatchers.Default) {
                    semaphore.withPermit {
                        vm.setCloudVisibility(token, id, toStatus).fold(
                            onSuccess = { synchronized(this@coroutineScope) { done += 1 } },
                            onFailure = { synchronized(this@coroutineScope) { if (firstError == null) firstError = friendlyNetworkError(it) } }
                        )
                    }
                }
            }.awaitAll()
        }
        // Example: 5 ids with 4 successes reloads the list and reports 4 done and 1 failed with
        // the first error.
        if (done > 0) vm.loadManagePhotos(albumId, vm._managePhotoStatus.value, vm._manageCategoryFilter.value)
        vm._toastMessage.value = if (done > 0) {
            val doneLabel = if (toStatus == "show") "已对客显示" else "已改为隐藏"
            if (done < work.size) "$doneLabel $done 张，${work.size - done} 张失败可重试：$firstError"
            else "$doneLabel $done 张"
        } else "操作失败：$firstError"
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) { vm._toastMessage.value = "操作失败：" + friendlyNetworkError(e) }
}

