package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.AlignmentManager
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.CameraDiagnosticReporter
import com.torvotra.instantprint.data.camera.CameraPhotoStatePersistence
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.CameraPhotoStates
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.camera.UsbEventStabilizer
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.notification.NotificationHelper
import com.torvotra.instantprint.data.remote.FeishuNotifier
import com.torvotra.instantprint.data.remote.WebStorageInfo
import com.torvotra.instantprint.data.repository.CameraTransferRepository
import com.torvotra.instantprint.data.repository.ConnectionRepository
import com.torvotra.instantprint.data.repository.PhotoLifecycleRepository
import com.torvotra.instantprint.data.repository.PrintRepository
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.ui.screens.ConnectMode
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.VersionGateState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // 初始化本地存储
    private val localStorage = LocalStorage(application)
    /**
     * initialize() runs during construction, before any property below. localStorage must stay
     * declared above every initializer that reads it.
     */
    private val userRepository = UserRepository(localStorage, viewModelScope).also { it.initialize(application) }
    private val connectionRepository = ConnectionRepository(localStorage)
    private val printRepository = PrintRepository()
    private val alignmentManager_ = AlignmentManager(printRepository)
    
    private val previewCacheManager = PreviewCacheManager()
    
    // 照片编辑后的预览路径覆盖（文件名 -> 编辑后的预览路径）
    private val photoEditOverridePaths = mutableStateMapOf<String, String>()
    
    // LAN 模式被替换的文件名集合（文件名 -> true）
    private val lanReplacedFileNames = mutableStateMapOf<String, Boolean>()
    

    // 相机传输仓库：按本地存储的 USB 模式初始化，并接入日志回调
    private val cameraTransferRepository = CameraTransferRepository(application).apply {
        // The stored mode is set before initializeCameraManager(), so the manager starts from the
        // saved value rather than the default.
        connectionMode = localStorage.isUsbConnectionMode
        initializeCameraManager()
        logCallback = { tag, message -> AppLogger.d(tag, message) }
    }
    private val photoLifecycleRepository = PhotoLifecycleRepository(application)
    /**
     * The ledger is built on first access, not at construction. By default, lazy makes that first
     * build thread-safe.
     */
    private val photoDedupLedger by lazy { createPhotoDedupLedger(application) }
    
    // 通知助手
    private val notificationHelper = NotificationHelper(application)
    
    // 飞书 webhook 通知
    private val feishuWebhookUrl = "https://open.feishu.cn/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN"

    private val feishuNotifier = FeishuNotifier(feishuWebhookUrl)


    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // 启动期会话恢复：true 表示 App 还没判定该显示登录页还是主界面。
    private val _isRestoringSession = MutableStateFlow(true)
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession.asStateFlow()

    /** 当前弹出 "该功能已登录可用" 提示框的功能名；null = 不显示。 */
    private val _loginPromptFeature = MutableStateFlow<String?>(null)
    val loginPromptFeature: StateFlow<String?> = _loginPromptFeature.asStateFlow()

    // UI 暴露的 Web 存储信息。
    private val _storageInfo = MutableStateFlow<WebStorageInfo?>(null)
    val storageInfo: StateFlow<WebStorageInfo?> = _storageInfo.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState())
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** 是否处于"上传成功自动提交打印"模式，默认 true。 */
    private val _printMode = MutableStateFlow<Boolean>(true)
    val printMode: StateFlow<Boolean> = _printMode.asStateFlow()

    /** 当前选中电脑的打印设置 */
    private val _printSettings = MutableStateFlow<PrintSettings?>(null)
    val printSettings: StateFlow<PrintSettings?> = _printSettings.asStateFlow()

    /** 打印设置同步中标记。 */
    private val _printSettingsSyncing = MutableStateFlow(false)
    val printSettingsSyncing: StateFlow<Boolean> = _printSettingsSyncing.asStateFlow()

    // ============ 云打印设置 ============
    /** 云打印设置显示值。null = 未拉到。 */
    private val _cloudPrintSettings = MutableStateFlow<PrintSettings?>(null)
    val cloudPrintSettings: StateFlow<PrintSettings?> = _cloudPrintSettings.asStateFlow()
    /** 云打印设置同步中标记。 */
    private val _cloudPrintSettingsSyncing = MutableStateFlow(false)
    val cloudPrintSettingsSyncing: StateFlow<Boolean> = _cloudPrintSettingsSyncing.asStateFlow()
    /** 云打印设置是否已上报。 */
    private val _cloudSettingsReported = MutableStateFlow(false)
    val cloudSettingsReported: StateFlow<Boolean> = _cloudSettingsReported.asStateFlow()

    /** 是否处于低性能模式。启动时从本地存储读取。 */
    private val _lowPerfMode = MutableStateFlow(localStorage.isLowPerfMode)
    val lowPerfMode: StateFlow<Boolean> = _lowPerfMode.asStateFlow()

    /** USB 连接模式，启动时从本地存储读取。 */
    private val _usbConnectionMode = MutableStateFlow(localStorage.isUsbConnectionMode)
    /**
     * usbCameraEnabled below derives from this flow. Its initial value is computed from the
     * current mode, so it is correct before the first mapped emission arrives.
     */
    val usbConnectionMode: StateFlow<UsbConnectionMode> = _usbConnectionMode.asStateFlow()

    /** USB 开关的二值视图：OFF=false / 其它=true。 */
    val usbCameraEnabled: StateFlow<Boolean> = _usbConnectionMode
        .map { it != UsbConnectionMode.OFF }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            _usbConnectionMode.value != UsbConnectionMode.OFF)

    /** "后台运行"开关，启动时从本地存储读取。 */
    private val _backgroundRunEnabled = MutableStateFlow(localStorage.isBackgroundRunEnabled)
    val backgroundRunEnabled: StateFlow<Boolean> = _backgroundRunEnabled.asStateFlow()

    /** 是否有照片正在上传。 */
    private val _photoUploadActive = MutableStateFlow(false)
    val photoUploadActive: StateFlow<Boolean> = _photoUploadActive.asStateFlow()

    // ============ FTP 相机 ============
    // FTP 相机开关，启动时从本地存储读取。
    private val _ftpCameraEnabled = MutableStateFlow(localStorage.isFtpCameraEnabled)
    val ftpCameraEnabled: StateFlow<Boolean> = _ftpCameraEnabled.asStateFlow()

    // FTP 启动飞行锁，防止重复启动。
    private val ftpStartInFlight = AtomicBoolean(false)
    // FTP 服务是否在跑。
    private val _ftpServerRunning = MutableStateFlow(false)
    val ftpServerRunning: StateFlow<Boolean> = _ftpServerRunning.asStateFlow()
    // FTP 服务地址（用于设置页显示）。
    private val _ftpServerIpAddress = MutableStateFlow("")
    val ftpServerIpAddress: StateFlow<String> = _ftpServerIpAddress.asStateFlow()
    // 全部候选 LAN IP。
    private val _ftpCandidateIps = MutableStateFlow<List<String>>(emptyList())
    val ftpCandidateIps: StateFlow<List<String>> = _ftpCandidateIps.asStateFlow()
    // FTP 启动失败原因。null = 无错误。
    private val _ftpServerError = MutableStateFlow<String?>(null)
    val ftpServerError: StateFlow<String?> = _ftpServerError.asStateFlow()
    // 相机是否已通过 FTP 连入。
    private val _ftpCameraConnected = MutableStateFlow(false)
    val ftpCameraConnected: StateFlow<Boolean> = _ftpCameraConnected.asStateFlow()
    // FTP 地址变化的一次性事件。
    private val _ftpIpChangedEvent = MutableSharedFlow<FtpIpChangedInfo>(extraBufferCapacity = 4)
    /**
     * There is no replay, so an event emitted while nothing collects is lost. Up to 4 events can
     * wait for a slow collector; once they are full, tryEmit() returns false.
     */
    val ftpIpChangedEvent: SharedFlow<FtpIpChangedInfo> = _ftpIpChangedEvent.asSharedFlow()

    /** 打印模式切换同步中标记。 */
    private val _isPrintModeSyncing = MutableStateFlow(false)
    val isPrintModeSyncing: StateFlow<Boolean> = _isPrintModeSyncing.asStateFlow()
    private val _currentPreview = MutableStateFlow<PrintPreview?>(null)
    val currentPreview: StateFlow<PrintPreview?> = _currentPreview.asStateFlow()
    
    private val _totalPhotos = MutableStateFlow(0)
    val totalPhotos: StateFlow<Int> = _totalPhotos.asStateFlow()
    
    private val _serverFileNames = MutableStateFlow<List<String>>(emptyList())
    val serverFileNames: StateFlow<List<String>> = _serverFileNames.asStateFlow()
    
    private val _serverPhotoTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    val serverPhotoTimes: StateFlow<Map<String, Long>> = _serverPhotoTimes.asStateFlow()
    
    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()
    
    private val _isPreloading = MutableStateFlow(false)
    val isPreloading: StateFlow<Boolean> = _isPreloading.asStateFlow()
    
    private val _printConnectMode = MutableStateFlow(ConnectMode.LAN)
    val printConnectMode: StateFlow<ConnectMode> = _printConnectMode.asStateFlow()


    /**
     * Property initializers and init blocks run in the order they appear in the class. Because of
     * that, localStorage and the repositories above already exist when this block reads them, for
     * example localStorage.liveCaptureAlbumId.
     */
    init {
        _printPoolIngestPaused = MutableStateFlow(false)
        printPoolIngestPaused = _printPoolIngestPaused.asStateFlow()
        _printModeActive = MutableStateFlow(false)
        printModeActive = _printModeActive.asStateFlow()

        // ============ 云相册相关 ============
        _selectedCloudAlbumId = MutableStateFlow(null)
        selectedCloudAlbumId = _selectedCloudAlbumId.asStateFlow()
        _cloudAlbumManuallySet = MutableStateFlow(false)
        _cloudLoggedIn = MutableStateFlow(false)
        cloudLoggedIn = _cloudLoggedIn.asStateFlow()
        _cloudPcOnline = MutableStateFlow(false)
        cloudPcOnline = _cloudPcOnline.asStateFlow()
        // 延时 -1 = 待测
        _cloudLatencyMs = MutableStateFlow(-1)
        cloudLatencyMs = _cloudLatencyMs.asStateFlow()
        _lanPingMs = MutableStateFlow(-1)
        lanPingMs = _lanPingMs.asStateFlow()

        // ============ 云打印进度 ============
        _cloudPrintProgress = MutableStateFlow(emptyList())
        cloudPrintProgress = _cloudPrintProgress.asStateFlow()
        cloudPrintPollJobs = mutableMapOf()
        // With no replay, results emitted before a collector subscribes are dropped. The 32 extra
        // slots let tryEmit() succeed during bursts.
        _cloudPrintResult = MutableSharedFlow(extraBufferCapacity = 32)
        cloudPrintResult = _cloudPrintResult.asSharedFlow()
        // This is a concurrent key set, so photo ids can be added and removed from different
        // coroutines without a lock.
        cloudPrintInFlightPhotoIds = ConcurrentHashMap.newKeySet()

        // ============ LAN 打印结果 ============
        _lanPrintResult = MutableSharedFlow(extraBufferCapacity = 32)
        lanPrintResult = _lanPrintResult.asSharedFlow()
        _printAnimationEvent = MutableSharedFlow(extraBufferCapacity = 16)
        printAnimationEvent = _printAnimationEvent.asSharedFlow()

        // ============ 照片打印次数 ============
        _printedPhotoCounts = MutableStateFlow(emptyMap())
        printedPhotoCounts = _printedPhotoCounts.asStateFlow()
        _localReprintStats = MutableStateFlow(emptyMap())
        localReprintStats = _localReprintStats.asStateFlow()
        _lanCompositeNames = MutableStateFlow(emptyMap())
        lanCompositeNames = _lanCompositeNames.asStateFlow()
        _compositeSeedThumbs = MutableStateFlow(emptyMap())
        compositeSeedThumbs = _compositeSeedThumbs.asStateFlow()
        _sessionPrintedServerFileNames = MutableStateFlow(emptySet())
        sessionPrintedServerFileNames = _sessionPrintedServerFileNames.asStateFlow()
        preloadGate = AtomicBoolean(false)
        preloadGateOwner = AtomicReference(null)

        // ============ 脸数缓存 ============
        _faceCountMap = MutableStateFlow(emptyMap())
        faceCountMap = _faceCountMap.asStateFlow()

        // ============ 缓存版本号 / 刷新 trigger ============
        _previewCacheVersion = MutableStateFlow(0L)
        previewCacheVersion = _previewCacheVersion.asStateFlow()
        _reprintCacheVersion = MutableStateFlow(0L)
        reprintCacheVersion = _reprintCacheVersion.asStateFlow()
        _refreshTrigger = MutableStateFlow(0)
        refreshTrigger = _refreshTrigger.asStateFlow()
        _appConfig = MutableStateFlow(null)
        appConfig = _appConfig.asStateFlow()
        _versionGate = MutableStateFlow(VersionGateState())
        versionGate = _versionGate.asStateFlow()
        _previewRefreshTrigger = MutableStateFlow(0)
        previewRefreshTrigger = _previewRefreshTrigger.asStateFlow()
        _printCountRefreshTrigger = MutableStateFlow(0)
        printCountRefreshTrigger = _printCountRefreshTrigger.asStateFlow()
        _previewAnimating = MutableStateFlow(false)
        previewAnimating = _previewAnimating.asStateFlow()

        // UI消息
        _errorMessage = MutableStateFlow(null)
        errorMessage = _errorMessage.asStateFlow()
        _toastMessage = MutableStateFlow(null)
        toastMessage = _toastMessage.asStateFlow()

        // 电脑来源的跳过文件及其缩略图
        _computerSkippedFiles = MutableStateFlow(emptyList())
        computerSkippedFiles = _computerSkippedFiles.asStateFlow()
        _computerSkippedThumbnails = MutableStateFlow(emptyMap())
        computerSkippedThumbnails = _computerSkippedThumbnails.asStateFlow()

        // 相机照片
        _cameraPhotos = MutableStateFlow(emptyList())
        cameraPhotos = _cameraPhotos.asStateFlow()
        // Has no replay and holds up to 16 buffered items, dropping the oldest on overflow. emit()
        // therefore never suspends, and subscribers only see items sent after they subscribe.
        previewPhotos = MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        photoListLock = ReentrantLock()

        // 相机照片逐张状态，由 CameraPhotoStateStore 持久化并回写
        _cameraPhotoStates = MutableStateFlow(CameraPhotoStates())
        cameraPhotoStates = _cameraPhotoStates.asStateFlow()
        val persistence = CameraPhotoStatePersistence(getApplication<Application>())
        // Every state snapshot from the store is written into _cameraPhotoStates, so
        // cameraPhotoStates always mirrors the store's latest value.
        photoStateStore = CameraPhotoStateStore(persistence = persistence) { states ->
            _cameraPhotoStates.value = states
        }
        // This set is also concurrent, so upload tracking can be changed from several threads.
        uploadingPhotoIds = Collections.newSetFromMap(ConcurrentHashMap())

        // 实时取景拍下去向，启动时从本地存储读取
        _liveCaptureAlbumId = MutableStateFlow(localStorage.liveCaptureAlbumId)
        liveCaptureAlbumId = _liveCaptureAlbumId.asStateFlow()
        _liveCaptureAlbumName = MutableStateFlow(localStorage.liveCaptureAlbumName)
        liveCaptureAlbumName = _liveCaptureAlbumName.asStateFlow()

        // 当前活跃照片池键：有目标相册用相册键，否则为打印池
        _activePoolKey = MutableStateFlow(
            _liveCaptureAlbumId.value?.let { PhotoPool.albumKey(it) } ?: "print"
        )
        // The initial key is the album key when liveCaptureAlbumId is set, and "print" when it is
        // null. cameraPhotosInActivePool below is recomputed whenever either the photo list or
        // this key changes. It starts eagerly with an empty list until the first combine runs.
        activePoolKey = _activePoolKey.asStateFlow()
        _liveCapturePrintPromptShown = MutableStateFlow(false)
        liveCapturePrintPromptShown = _liveCapturePrintPromptShown.asStateFlow()

        // 按当前活跃照片池过滤的相机照片
        cameraPhotosInActivePool = _cameraPhotos
            .combine(_activePoolKey) { photos, key ->
                photos.filter { com.torvotra.instantprint.domain.photolifecycle.PoolKey.photoMatchesPool(PhotoPool.ingestedPoolKey(it), key) }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

        _skippedCameraPhotos = MutableStateFlow(emptyList())
        skippedCameraPhotos = _skippedCameraPhotos.asStateFlow()
        _selectedPhotos = MutableStateFlow(emptySet())
        selectedPhotos = _selectedPhotos.asStateFlow()
        // 迁移/导入任务队列
        _transferTasks = MutableStateFlow(emptyList())
        transferTasks = _transferTasks.asStateFlow()

        _isScanning = MutableStateFlow(false)
        isScanning = _isScanning.asStateFlow()
        _isTransferring = MutableStateFlow(false)
        isTransferring = _isTransferring.asStateFlow()
        _isCapturing = MutableStateFlow(false)
        isCapturing = _isCapturing.asStateFlow()
        _remoteShootVisible = MutableStateFlow(false)
        remoteShootVisible = _remoteShootVisible.asStateFlow()

        // 实时取景：bitmap / status / hint / 帧计数
        _liveViewBitmap = MutableStateFlow(null)
        liveViewBitmap = _liveViewBitmap.asStateFlow()
        _liveViewStatus = MutableStateFlow(LiveViewStatus.IDLE)
        liveViewStatus = _liveViewStatus.asStateFlow()
        _liveViewHint = MutableStateFlow(null)
        liveViewHint = _liveViewHint.asStateFlow()
        _liveViewFrameSeq = MutableStateFlow(0L)
        liveViewFrameSeq = _liveViewFrameSeq.asStateFlow()
        _isFocusing = MutableStateFlow(false)
        isFocusing = _isFocusing.asStateFlow()

        // 相机发现与连接状态
        _cameraDiscovered = MutableStateFlow(emptyList())
        cameraDiscovered = _cameraDiscovered.asStateFlow()
        _cameraConnected = MutableStateFlow(false)
        cameraConnected = _cameraConnected.asStateFlow()
        _cameraConnecting = MutableStateFlow(false)
        cameraConnecting = _cameraConnecting.asStateFlow()
        _cameraConnectElapsedSec = MutableStateFlow(0)
        cameraConnectElapsedSec = _cameraConnectElapsedSec.asStateFlow()
        _cameraSessionUp = MutableStateFlow(false)
        cameraSessionUp = _cameraSessionUp.asStateFlow()
        _cameraConnectHint = MutableStateFlow(null)
        cameraConnectHint = _cameraConnectHint.asStateFlow()
        _cameraReadPrompt = MutableStateFlow(null)
        cameraReadPrompt = _cameraReadPrompt.asStateFlow()
        _cameraReadPromptManual = MutableStateFlow(false)
        cameraReadPromptManual = _cameraReadPromptManual.asStateFlow()
        _cameraReadSlotOptions = MutableStateFlow(emptyList())
        cameraReadSlotOptions = _cameraReadSlotOptions.asStateFlow()
        _cameraBrowseRequested = MutableStateFlow(false)
        cameraBrowseRequested = _cameraBrowseRequested.asStateFlow()

        // 最近拍摄的照片
        _lastCapturedPhoto = MutableStateFlow(null)
        lastCapturedPhoto = _lastCapturedPhoto.asStateFlow()

        // 当前浏览的照片索引
        _currentPhotoIndex = MutableStateFlow(0)
        currentPhotoIndex = _currentPhotoIndex.asStateFlow()

        // 当前照片来源（默认电脑）
        _photoSource = MutableStateFlow(PhotoSource.COMPUTER)
        photoSource = _photoSource.asStateFlow()
        // 打印状态过滤（默认 ALL）
        _photoFilter = MutableStateFlow(PhotoFilter.ALL)
        photoFilter = _photoFilter.asStateFlow()

        _lifecycleRecords = MutableStateFlow(emptyList())
        lifecycleRecords = _lifecycleRecords.asStateFlow()
        _operatedFiles = MutableStateFlow(emptyList())
        operatedFiles = _operatedFiles.asStateFlow()

        // 当前浏览的照片索引（共享给所有页面）
        _currentIndex = MutableStateFlow(0)
        currentIndex = _currentIndex.asStateFlow()
        // -1 means no server version is known yet.
        serverVersion = -1
        _isPrinting = MutableStateFlow(false)
        isPrinting = _isPrinting.asStateFlow()
        _isReprinting = MutableStateFlow(false)
        isReprinting = _isReprinting.asStateFlow()

        // The limit is three failures, checked wherever this value is compared against the failure
        // count.
        MAX_FAIL_BEFORE_DISCONNECT = 3
        MAX_REPRINT_CACHE_ENTRIES = 40

        // 重印预览 LRU 缓存（访问顺序，超过上限淘汰最旧项；synchronizedMap 保证线程安全）
        reprintPreviewCache = Collections.synchronizedMap(
            object : LinkedHashMap<String, PrintPreview>(16, 0.75f, true) {
                // With accessOrder = true, get() also moves an entry to the tail, so the eldest
                // entry is the least recently used one. It is evicted right after the insert that
                // makes size exceed MAX_REPRINT_CACHE_ENTRIES. Example: the 41st put drops one
                // entry and the size returns to 40.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PrintPreview>): Boolean {
                    return size > MAX_REPRINT_CACHE_ENTRIES
                }
            }
        )
        _reprintPreviewFlow = MutableStateFlow(emptyMap())
        reprintPreviewFlow = _reprintPreviewFlow.asStateFlow()

        // 重印位图 LRU 缓存，上限同 reprintPreviewCache
        reprintBitmapCache = Collections.synchronizedMap(
            object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
                    return size > MAX_REPRINT_CACHE_ENTRIES
                }
            }
        )
        _reprintBitmapFlow = MutableStateFlow(emptyMap())
        reprintBitmapFlow = _reprintBitmapFlow.asStateFlow()

        usbStabilizer = UsbEventStabilizer()

        // This is a plain LinkedHashMap in insertion order, with no locking and no eviction of its
        // own. Every access must stay on one thread or be guarded by the caller.
        previewCacheMap = LinkedHashMap()

        // 预加载范围配置
        PRELOAD_AHEAD = 10   // 往前看 10 张
        PRELOAD_BEHIND = 5    // 往后看 5 张
        // The preload window spans 10 + 5 = 15 neighbours plus the current photo, which is 16
        // entries. That is well under the cap of 50, so one window never evicts itself.
        MAX_CACHE_SIZE = 50

        // 照片元数据的日期/时间展示格式，按默认语言
        dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        // SimpleDateFormat is not thread-safe, so these shared instances must not be used from
        // several threads at once. The default locale is read once here, so a later language
        // change does not reach them.
        timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // ============ LAN 模式刷新状态 ============
        _isRefreshing = MutableStateFlow(false)
        isRefreshing = _isRefreshing.asStateFlow()

        // ============ 缓存管理 ============
        _previewCacheCount = MutableStateFlow(0)
        previewCacheCount = _previewCacheCount.asStateFlow()
        reprintThumbnailInflight = Collections.newSetFromMap(ConcurrentHashMap())

        // AppLogger 日志回调接入 VM
        AppLogger.attach { level, msg -> onAppLog(level, msg) }
        // 从外部文件目录加载预览缓存
        viewModelScope.launch(Dispatchers.IO) {
            // getExternalFilesDir() returns null when shared storage is unavailable. In that case
            // the preview cache starts empty rather than failing.
            val externalFilesDir = getApplication<Application>().getExternalFilesDir(null)
            if (externalFilesDir != null) {
                previewCacheManager.loadFromFile(File(externalFilesDir, "preview_cache_data.json"))
            }
        }
        startSnVerification()
        preloadAppConfig()
        setupCameraAutoTransfer()
        // This load and the thumbnail load below run concurrently on IO. They have no ordering
        // with each other or with the preview cache load, so none of them may assume another has
        // finished.
        viewModelScope.launch(Dispatchers.IO) { loadReprintCacheFromFile() }
        viewModelScope.launch(Dispatchers.IO) { loadReprintThumbnailsFromDisk() }
        // 冷启动按已存开关恢复 FTP 服务。
        if (_ftpCameraEnabled.value) {
            viewModelScope.launch {
                // Waits 1 second after construction, so the FTP restore never runs inside init. It
                // is cancelled with viewModelScope if the model is cleared first.
                delay(1_000)
                // 1s 内若已有 FTP 切换任务在跑则不再重复启动。
                if (_ftpCameraEnabled.value && ftpTransitionJob == null) {
                    // USB is switched OFF before applyFtpCameraSelection() runs, so the USB and
                    // FTP camera paths are never both started by this restore.
                    setUsbConnectionMode(UsbConnectionMode.OFF, null)
                    applyFtpCameraSelection()
                }
            }
        }
        // 启动 8s 后自动上传日志。
        viewModelScope.launch {
            // The upload waits 8 seconds after startup. If the model is cleared sooner, the scope
            // cancels it and no upload is made.
            delay(8_000)
            autoUploadLogsToRelay("startup")
        }
        // 持续收集相机诊断告警。
        viewModelScope.launch {
            // collect() does not return while the flow is active, so it gets its own coroutine. It
            // runs until viewModelScope is cancelled.
            CameraDiagnosticReporter.lastAlert.collect(
                com.torvotra.instantprint.data.camera.CameraAlertCollector(this@MainViewModel),
            )
        }
    }

}
