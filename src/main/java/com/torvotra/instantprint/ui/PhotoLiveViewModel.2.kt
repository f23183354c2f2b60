package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.torvotra.instantprint.data.local.LatestUploadSnapshot
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PhotoLiveViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val localStorage = LocalStorage(application)
    private val cloudStateCodec = Gson()
    /**
     * This is internal so the upload pipeline and other files in the module share this same store
     * instance.
     */
    internal val durableStore = PhotoLiveDurableStore(application)
    private var uploadConcurrency = 3
    private val prioritizedUploadIds = mutableSetOf<String>()
    /**
     * This keeps the order of waiting ids, while prioritizedUploadIds only records membership and
     * holds each id once.
     */
    private val waitingQueueIds = mutableListOf<String>()
    /**
     * The UI reads the waiting queue through this flow rather than through the mutable list above.
     */
    private val _waitingQueue = MutableStateFlow<List<String>>(emptyList())
    val waitingQueue = _waitingQueue.asStateFlow()

    internal val _albums = MutableStateFlow<List<AlbumItem>>(emptyList())
    val albums = _albums.asStateFlow()
    internal val _albumsState = MutableStateFlow("")
    val albumsState = _albumsState.asStateFlow()
    /**
     * A null value means no album is selected.
     */
    internal val _selectedAlbumId = MutableStateFlow<Int?>(null)
    val selectedAlbumId = _selectedAlbumId.asStateFlow()

    private val _exitLivePrompt = MutableStateFlow(false)
    val exitLivePrompt = _exitLivePrompt.asStateFlow()

    internal val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    val items = _items.asStateFlow()

    internal val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())
    val itemsByAlbum: StateFlow<Map<Int, List<PhotoLiveItem>>> = _itemsByAlbum.asStateFlow()

    // 上传编排引擎。
    private val uploadEngine = PhotoLiveUploadEngine(
        application,
        onCloudItemsChanged = { items -> saveCloudItemsSnapshot(items) },
        onCloudAlbumCreated = { detail -> updateAlbumDetailInList(detail) }
    )

    private val _isUploading = MutableStateFlow(false)
    val isUploading = _isUploading.asStateFlow()

    internal val _uploadCurrent = MutableStateFlow(0)
    val uploadCurrent = _uploadCurrent.asStateFlow()
    private val _uploadTotal = MutableStateFlow(0)
    val uploadTotal = _uploadTotal.asStateFlow()

    // 上传批次结果统计：成功 / 跳过 / 失败。
    private val _uploadSuccess = MutableStateFlow(0)
    val uploadSuccess = _uploadSuccess.asStateFlow()
    private val _uploadSkipped = MutableStateFlow(0)
    val uploadSkipped = _uploadSkipped.asStateFlow()
    internal val _uploadFailed = MutableStateFlow(0)
    val uploadFailed = _uploadFailed.asStateFlow()

    // 上传汇总报告，初始为空。
    private val _uploadSessionReport = MutableStateFlow<UploadSessionReport?>(null)
    val uploadSessionReport = _uploadSessionReport.asStateFlow()

    // 本批次的阶段耗时、结果、失败类型与字节数追踪。
    private val sessionPhaseStart = mutableMapOf<String, Pair<UploadPhase, Long>>()
    /**
     * This holds one Long per phase, summed across all items in the batch.
     */
    private val sessionPhaseTotals = mutableMapOf<UploadPhase, Long>()
    /**
     * This holds the last known status per item id, so a repeated id overwrites rather than
     * double-counts.
     */
    private val sessionOutcomes = mutableMapOf<String, PhotoLiveUploadStatus>()
    private val sessionFailureKinds = mutableMapOf<String, UploadFailureKind>()
    private val sessionBytesById = mutableMapOf<String, Long>()

    private val _shareUrl = MutableStateFlow<String?>(null)
    val shareUrl = _shareUrl.asStateFlow()

    // 上传模式，默认手动（MANUAL）。
    internal val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.MANUAL)
    val uploadMode = _uploadMode.asStateFlow()

    // 上传范围，默认 ALL。
    private val _uploadScope = MutableStateFlow(UploadQuickScope.ALL)
    val uploadScope = _uploadScope.asStateFlow()

    /**
     * The stored setting is read once, when the view model is created.
     */
    private val _backgroundUpload = MutableStateFlow(localStorage.isPhotoBackgroundUpload())
    val backgroundUpload = _backgroundUpload.asStateFlow()

    /**
     * This is read from local storage once, at construction, and the pipeline reads it through
     * compressLevel().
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
    /**
     * A null value means no category is selected.
     */
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    val selectedCategoryId = _selectedCategoryId.asStateFlow()
    private val _isCategoryEnabled = MutableStateFlow(false)
    val isCategoryEnabled = _isCategoryEnabled.asStateFlow()

    /**
     * A null value means no message is pending.
     */
    internal val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage = _toastMessage.asStateFlow()

    // 执行管线：上传编排交给 PhotoLiveUploadPipeline，Host 把状态与计数回调到本 VM。
    internal val uploadPipeline = PhotoLiveUploadPipeline(
        application,
        durableStore,
        uploadEngine,
        object : PhotoLiveUploadPipeline.Host {
            // This returns the list held at call time, and later updates to _items are not
            // reflected in it.
            override fun items() = _items.value
            override fun compressLevel() = _compressLevel.value
            override fun toast(message: String) { _toastMessage.value = message }
            // Each argument is a delta added onto the running batch totals, not an absolute value,
            // so a caller passes 1 per finished item, not the new total.
            override fun addCounters(success: Int, skipped: Int, failed: Int, current: Int) {
                _uploadSuccess.value += success
                _uploadSkipped.value += skipped
                _uploadFailed.value += failed
                _uploadCurrent.value += current
            }
            override fun updateItem(id: String, transform: (PhotoLiveItem) -> PhotoLiveItem) =
                this@PhotoLiveViewModel.updateItem(id, transform)
            override fun updateItemStatus(id: String, status: PhotoLiveUploadStatus, reason: String?) =
                this@PhotoLiveViewModel.updateItemStatus(id, status, reason)
            override fun updateItemPhase(id: String, phase: UploadPhase) =
                this@PhotoLiveViewModel.updateItemPhase(id, phase)
            override fun updateProgress(id: String, progress: Int) = updateUploadProgress(id, progress)
            // This suspends the caller until the items for the given album are saved.
            override suspend fun saveNow(albumId: Int) { saveItemsNow(albumId) }
            override fun setRealnameRequired() = this@PhotoLiveViewModel.setRealnameRequired()
            override fun rememberCloudCrc(crc: String?, awaitingRetouch: Boolean) =
                this@PhotoLiveViewModel.rememberCloudCrc(crc, awaitingRetouch)
            // This returns null when no crc has been recorded for that dimension yet.
            override fun cloudCrcs(dimension: String) = cloudCrcsByDimension[dimension]
            override fun classifyFailure(reason: String?) = this@PhotoLiveViewModel.classifyFailure(reason)
            override fun isRetryableFailure(kind: UploadFailureKind) =
                this@PhotoLiveViewModel.isRetryableFailure(kind)
            override fun describeUploadFailure(backendMsg: String?, backendCode: Int?, e: Throwable?) =
                this@PhotoLiveViewModel.describeUploadFailure(backendMsg, backendCode, e)
            override fun parseErrorBodyMsg(resp: retrofit2.Response<*>) =
                this@PhotoLiveViewModel.parseErrorBodyMsg(resp)
            override fun parseHttpErrorMessage(e: HttpException) =
                this@PhotoLiveViewModel.parseHttpErrorMessage(e)
            override fun formatTakenAt(epochMillis: Long) = this@PhotoLiveViewModel.formatTakenAt(epochMillis)
            override fun photoLimitBytes() = photoUploadLimitBytes()
            override fun onOriginalQuotaExceeded(ids: List<String>, nextLevel: String) =
                downgradeToNextLevel(ids, nextLevel)
        }
    )

    private val _realnameRequired = MutableStateFlow(false)
    val realnameRequired = _realnameRequired.asStateFlow()

    /** 按项的上传 worker Job。 */
    internal val uploadWorkers = mutableMapOf<String, Job>()

    /** pendingConfirm 临界段互斥锁。 */
    private val pendingConfirmMutex = kotlinx.coroutines.sync.Mutex()

    /** 确认上传中的 photoIds 内存镜像。 */
    private var pendingConfirmIds: Set<String> = emptySet()
    private val snapshotWrites = LatestUploadSnapshot()

    /**
     * The file is opened with MODE_PRIVATE, so only this app can read it.
     */
    internal val albumPrefs = getApplication<Application>().getSharedPreferences("photo_live_prefs", Context.MODE_PRIVATE)
    internal val KEY_LAST_ALBUM_ID = "last_album_id"

    /**
     * This shares the same preferences file as albumPrefs, so category keys must not reuse album
     * key names such as last_album_id.
     */
    private val categoryPrefs = albumPrefs

    /** 近期上云图 crc 内存集，按维度取集。 */
    private val cloudCrcsByDimension = mutableMapOf<String, MutableSet<String>>()

    init {
        // Properties declared below this block, such as the category caches, are still
        // uninitialized while init runs, so anything called from here must not touch them.
        loadItemsFromFile()
        // 合并后台上传开关与照片列表的变化。
        viewModelScope.launch {
            combine(_backgroundUpload, _items) { background, list -> background to list }
                .collect { }
        }
        registerUploadNetworkRecovery()
    }

    internal val categoriesCache = mutableMapOf<Int, Pair<Long, List<AlbumCategory>>>()
    internal val categoryEnabledCache = mutableMapOf<Int, Pair<Long, Boolean>>()
    /**
     * 300_000 ms is 5 minutes.
     */
    private val CATEGORY_CACHE_TTL_MS = 300_000L

    private val _shareVisibilityPrompt = MutableStateFlow<PhotoLiveItem?>(null)
    val shareVisibilityPrompt = _shareVisibilityPrompt.asStateFlow()

    /**
     * This holds the latest progress value per item id, and a newer update for the same id
     * replaces the older one.
     */
    private val pendingProgressUpdates = mutableMapOf<String, Int>()

    internal val _managePhotos = MutableStateFlow<List<AlbumPhoto>>(emptyList())

    private val manageAiFilter: StateFlow<String> = _manageAiFilter.asStateFlow()
}
