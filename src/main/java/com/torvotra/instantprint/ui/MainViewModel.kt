/*
 * Holds the app's shared screen state as StateFlows and SharedFlows and feeds camera photos, print
 * results and log text into it. Camera callbacks registered in setupCameraAutoTransfer reach
 * onPhotoReceived, which picks a photo pool, drops byte-identical repeats, moves the file into the
 * pool directory and hands it to onPhotoReceivedInternal; that method merges the photo into the
 * camera list under photoListLock. Cloud and LAN print outcomes pass through emitCloudPrintResult
 * or emitLanPrintResult, which update the printed counters before they emit one-shot events.
 * Property initializers and the init block run from top to bottom, so the late-initialized vals
 * must stay assigned below localStorage and the repositories they read. The init block ends by
 * starting background cache loads, a delayed FTP restore, a delayed log upload and a diagnostic
 * collector; onCleared cancels the tracked jobs and resets every busy flag.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.AlignmentManager
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraCheckpointStore
import com.torvotra.instantprint.data.camera.CameraDiagnosticReporter
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraPhotoStatePersistence
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.CameraPhotoStates
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.PhotoDedupLedger
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.camera.UsbEventStabilizer
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.camera.ftp.FtpServerHolder
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.ComputerSkippedFile
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.TransferTask
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.notification.NotificationHelper
import com.torvotra.instantprint.data.remote.FeishuNotifier
import com.torvotra.instantprint.data.remote.LogRelayUploader
import com.torvotra.instantprint.data.remote.WebStorageInfo
import com.torvotra.instantprint.data.repository.CameraTransferRepository
import com.torvotra.instantprint.data.repository.ConnectionRepository
import com.torvotra.instantprint.data.repository.PhotoLifecycleRepository
import com.torvotra.instantprint.data.repository.PrintRepository
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.data.repository.replacePhoto
import com.torvotra.instantprint.data.repository.restorePhoto
import com.torvotra.instantprint.ui.screens.ConnectMode
import com.torvotra.instantprint.util.AppConfig
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.DeviceUtil
import com.torvotra.instantprint.util.SystemLogFile
import com.torvotra.instantprint.util.VersionGateState
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Most members are internal rather than private, so any code in the same module can read and drive
 * this state directly, not only the screens that observe the public flows.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val LOG_RELAY_BUILD_MARKER = "LOG_RELAY_20261023_05"
        // 日志上报中用于标识构建的标记
        private const val BUILD_MARKER = "LOG_RELAY_20261023_05"
        /**
         * Used as the log tag for the cache-refresh performance line in bumpCacheVersion.
         */
        private const val TAG = "MainViewModel"

        /** 两次「打印」按钮最小间隔（ms）。 */
        private const val PRINT_DEBOUNCE_MS = 900L
    }

    /**
     * setPrintConnectMode chooses between ALL and CAMERA; nothing in this class sets COMPUTER.
     */
    enum class PhotoFilter {
        ALL,
        CAMERA,
        COMPUTER
    }

    /**
     * This nested enum is separate from com.torvotra.instantprint.data.model.PhotoSource, which
     * onPhotoClicked checks by its fully qualified name; _photoSource starts at COMPUTER.
     */
    enum class PhotoSource {
        COMPUTER,
        CAMERA
    }

    data class PendingPrintRecovery(
        val fileName: String,
        val originalIndex: Int,
        val serverVersionBefore: Int,
        val timestamp: Long
    )

    data class PreviewAndBitmap(val preview: PrintPreview?, val bitmap: Bitmap?)

    // 初始化本地存储
    internal val localStorage = LocalStorage(application)
    /**
     * initialize(application) runs through also while the view model is being constructed, so the
     * repository is set up before any later initializer or the init block can use it.
     */
    internal val userRepository = UserRepository(localStorage, viewModelScope).also { it.initialize(application) }
    internal val connectionRepository = ConnectionRepository(localStorage)
    internal val printRepository = PrintRepository()
    /**
     * Built from printRepository, so it has to stay declared after that property.
     */
    internal val alignmentManager_ = AlignmentManager(printRepository)
    
    internal val previewCacheManager = PreviewCacheManager()
    
    // 照片编辑后的预览路径覆盖（文件名 -> 编辑后的预览路径）
    internal val photoEditOverridePaths = mutableStateMapOf<String, String>()
    
    // LAN 模式被替换的文件名集合（文件名 -> true）
    internal val lanReplacedFileNames = mutableStateMapOf<String, Boolean>()
    

    // 相机传输仓库：按本地存储的 USB 模式初始化，并接入日志回调
    internal val cameraTransferRepository = CameraTransferRepository(application).apply {
        // The stored USB mode is assigned before initializeCameraManager runs inside the same
        // apply block, and setupCameraAutoTransfer in the init block later reads the cameraManager
        // this block produces.
        connectionMode = localStorage.isUsbConnectionMode()
        initializeCameraManager()
        logCallback = { tag, message -> AppLogger.i("[$tag] $message") }
    }
    internal val photoLifecycleRepository = PhotoLifecycleRepository(application)
    /**
     * Lazy, so the ledger is only built the first time onPhotoReceived or onPhotoReceivedInternal
     * checks or records a photo.
     */
    internal val photoDedupLedger by lazy { PhotoDedupLedger(application) }
    
    // 通知助手
    internal val notificationHelper = NotificationHelper(application)
    
    // 飞书 webhook 通知
    internal val feishuWebhookUrl = com.torvotra.instantprint.util.BackendHost.url("feishu", "https://open.feishu.cn/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN")

    internal val feishuNotifier = FeishuNotifier(feishuWebhookUrl)


    internal val _currentUser = MutableStateFlow<User?>(null)
    /**
     * uploadLogsToSupport refuses to start while this is null.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // 启动期会话恢复：true 表示 App 还没判定该显示登录页还是主界面。
    internal val _isRestoringSession = MutableStateFlow(true)
    /**
     * Starts as true, so the first frame waits for the restore decision instead of flashing a
     * login screen.
     */
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession.asStateFlow()

    /** 当前弹出 "该功能已登录可用" 提示框的功能名；null = 不显示。 */
    internal val _loginPromptFeature = MutableStateFlow<String?>(null)
    val loginPromptFeature: StateFlow<String?> = _loginPromptFeature.asStateFlow()

    // UI 暴露的 Web 存储信息。
    internal val _storageInfo = MutableStateFlow<WebStorageInfo?>(null)
    val storageInfo: StateFlow<WebStorageInfo?> = _storageInfo.asStateFlow()

    internal val _connectionState = MutableStateFlow(ConnectionState())
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** 是否处于"上传成功自动提交打印"模式，默认 true。 */
    internal val _printMode = MutableStateFlow<Boolean>(true)
    /**
     * Defaults to true on every start, unlike lowPerfMode and the camera toggles, which are read
     * back from localStorage.
     */
    val printMode: StateFlow<Boolean> = _printMode.asStateFlow()

    /** 当前选中电脑的打印设置 */
    internal val _printSettings = MutableStateFlow<PrintSettings?>(null)
    val printSettings: StateFlow<PrintSettings?> = _printSettings.asStateFlow()

    /** 打印设置同步中标记。 */
    internal val _printSettingsSyncing = MutableStateFlow(false)
    val printSettingsSyncing: StateFlow<Boolean> = _printSettingsSyncing.asStateFlow()

    // ============ 云打印设置 ============
    /** 云打印设置显示值。null = 未拉到。 */
    internal val _cloudPrintSettings = MutableStateFlow<PrintSettings?>(null)
    val cloudPrintSettings: StateFlow<PrintSettings?> = _cloudPrintSettings.asStateFlow()
    /** 云打印设置同步中标记。 */
    internal val _cloudPrintSettingsSyncing = MutableStateFlow(false)
    val cloudPrintSettingsSyncing: StateFlow<Boolean> = _cloudPrintSettingsSyncing.asStateFlow()
    /** 云打印设置是否已上报。 */
    internal val _cloudSettingsReported = MutableStateFlow(false)
    val cloudSettingsReported: StateFlow<Boolean> = _cloudSettingsReported.asStateFlow()

    /** 是否处于低性能模式。启动时从本地存储读取。 */
    internal val _lowPerfMode = MutableStateFlow(localStorage.isLowPerfMode())
    val lowPerfMode: StateFlow<Boolean> = _lowPerfMode.asStateFlow()

    /** USB 连接模式，启动时从本地存储读取。 */
    internal val _usbConnectionMode = MutableStateFlow(localStorage.isUsbConnectionMode())
    val usbConnectionMode: StateFlow<UsbConnectionMode> = _usbConnectionMode.asStateFlow()

    /** USB 开关的二值视图：OFF=false / 其它=true。 */
    val usbCameraEnabled: StateFlow<Boolean> = _usbConnectionMode
        .map { it != UsbConnectionMode.OFF }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            _usbConnectionMode.value != UsbConnectionMode.OFF)

    /** "后台运行"开关，启动时从本地存储读取。 */
    internal val _backgroundRunEnabled = MutableStateFlow(localStorage.isBackgroundRunEnabled())
    val backgroundRunEnabled: StateFlow<Boolean> = _backgroundRunEnabled.asStateFlow()

    /** 是否有照片正在上传。 */
    internal val _photoUploadActive = MutableStateFlow(false)
    val photoUploadActive: StateFlow<Boolean> = _photoUploadActive.asStateFlow()

    // ============ FTP 相机 ============
    // FTP 相机开关，启动时从本地存储读取。
    internal val _ftpCameraEnabled = MutableStateFlow(localStorage.isFtpCameraEnabled())
    val ftpCameraEnabled: StateFlow<Boolean> = _ftpCameraEnabled.asStateFlow()

    // FTP 启动飞行锁，防止重复启动。
    internal val ftpStartInFlight = AtomicBoolean(false)
    // FTP 服务是否在跑。
    internal val _ftpServerRunning = MutableStateFlow(false)
    val ftpServerRunning: StateFlow<Boolean> = _ftpServerRunning.asStateFlow()
    // FTP 服务地址（用于设置页显示）。
    internal val _ftpServerIpAddress = MutableStateFlow("")
    val ftpServerIpAddress: StateFlow<String> = _ftpServerIpAddress.asStateFlow()
    // 全部候选 LAN IP。
    internal val _ftpCandidateIps = MutableStateFlow<List<String>>(emptyList())
    val ftpCandidateIps: StateFlow<List<String>> = _ftpCandidateIps.asStateFlow()
    // FTP 启动失败原因。null = 无错误。
    internal val _ftpServerError = MutableStateFlow<String?>(null)
    val ftpServerError: StateFlow<String?> = _ftpServerError.asStateFlow()
    // 相机是否已通过 FTP 连入。
    internal val _ftpCameraConnected = MutableStateFlow(false)
    val ftpCameraConnected: StateFlow<Boolean> = _ftpCameraConnected.asStateFlow()
    // FTP 地址变化的一次性事件。
    internal val _ftpIpChangedEvent = MutableSharedFlow<FtpIpChangedInfo>(extraBufferCapacity = 4)
    val ftpIpChangedEvent: SharedFlow<FtpIpChangedInfo> = _ftpIpChangedEvent.asSharedFlow()

    /** 打印模式切换同步中标记。 */
    internal val _isPrintModeSyncing = MutableStateFlow(false)
    val isPrintModeSyncing: StateFlow<Boolean> = _isPrintModeSyncing.asStateFlow()
    internal val _currentPreview = MutableStateFlow<PrintPreview?>(null)
    val currentPreview: StateFlow<PrintPreview?> = _currentPreview.asStateFlow()
    
    internal val _totalPhotos = MutableStateFlow(0)
    val totalPhotos: StateFlow<Int> = _totalPhotos.asStateFlow()
    
    internal val _serverFileNames = MutableStateFlow<List<String>>(emptyList())
    val serverFileNames: StateFlow<List<String>> = _serverFileNames.asStateFlow()
    
    internal val _serverPhotoTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    val serverPhotoTimes: StateFlow<Map<String, Long>> = _serverPhotoTimes.asStateFlow()
    
    internal val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()
    
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    internal val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()
    
    internal val _isPreloading = MutableStateFlow(false)
    val isPreloading: StateFlow<Boolean> = _isPreloading.asStateFlow()
    
    internal val _printConnectMode = MutableStateFlow(ConnectMode.LAN)
    val printConnectMode: StateFlow<ConnectMode> = _printConnectMode.asStateFlow()

    // ==================== Jobs and mutable session state ====================

    internal var autoRefreshJob: Job? = null
    /**
     * Counts every bumpCacheVersion call; the count only throttles the performance log.
     */
    internal var bumpCacheVersionCount: Int = 0
    internal var cameraConnectJob: Job? = null
    internal var cameraConnectingTicker: Job? = null

    // The restore of camera photos from the local file cache, once started
    internal var cameraPhotosRestore: Job? = null
    internal var cameraTeardownJob: Job? = null
    internal var cameraWakeLock: PowerManager.WakeLock? = null
    internal var configPreloading: Boolean = false
    internal var connectJob: Job? = null
    @Volatile internal var consecutiveFailCount: Int = 0

    internal var ftpCameraServer: FtpCameraServer? = null
    internal var ftpIpCollectJob: Job? = null
    internal var ftpTransitionJob: Job? = null
    internal var isReprintThumbnailLoading: Boolean = false
    /**
     * A weak reference, so the view model never keeps a destroyed activity from being collected;
     * getLastActivity returns null once the activity is gone.
     */
    internal var lastActivityRef: WeakReference<MainActivity>? = null
    /**
     * Timestamp of the last auto log upload, compared against a 30-second window in
     * autoUploadLogsToRelay.
     */
    internal var lastAutoRelayUploadAt: Long = 0L
    internal var lastBumpLogTime: Long = 0L
    internal var lastConfirmedReuploadId: String? = null
    /**
     * Time of the last accepted print tap; tryRegisterPrintTap compares it with PRINT_DEBOUNCE_MS.
     */
    internal var lastPrintTapAt: Long = 0L
    internal var liveViewFrameJob: Job? = null
    internal var liveViewStatusJob: Job? = null
    internal var loadOperatedFilesJob: Job? = null
    internal var nextCloudUploadId: Long = 0L
    internal var pendingAlbumCameraReadPool: String? = null
    @Volatile internal var pendingPrintRecovery: PendingPrintRecovery? = null
    internal var periodicVerificationJob: Job? = null
    internal var permissionResult: CompletableDeferred<Boolean>? = null
    internal var photoCacheSaveAtMs: Long = 0L
    internal var photoCacheSaveJob: Job? = null
    internal var preloadJob: Job? = null
    internal var preloadNextJob: Job? = null
    // Job that currently holds preloadGate
    @Volatile internal var preloadOwnerJob: Job? = null

    // Auto-reconnect state — shared Job prevents duplicate reconnect paths
    internal var reconnectJob: Job? = null
    @Volatile internal var reprintThumbnailLoadingStartedAt: Long = 0L
    @Volatile internal var reprintThumbnailOwnerJob: Job? = null
    internal var snVerifyJob: Job? = null
    internal var usbDetachCleanupJob: Job? = null
    internal var usbStabilizeJob: Job? = null
    @Volatile internal var wasDisconnected = false

    // ==================== Preview bitmap cache ====================
    internal val previewCacheFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "preview_cache_data.json")
    }
    // 持久化下载缓存文件（重启的不丢）
    internal val reprintCacheFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "reprint_cache_data.json")
    }
    internal val reprintThumbFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "reprint_thumb_cache.json")
    }

    // OkHttpClient 复用连接池（懒初始化）
    internal val httpClient by lazy {
        // One client for every preview download, so preloadPreview calls reuse its connection
        // pool; connect and read each time out after 15 seconds.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Unlike the preview and reprint caches, these two files live in internal filesDir rather than
     * the external files directory.
     */
    internal val cameraPhotoCacheFile by lazy { File(getApplication<Application>().filesDir, "camera_photos_cache.json") }
    internal val skippedCameraPhotosCacheFile by lazy { File(getApplication<Application>().filesDir, "skipped_camera_photos_cache.json") }

    /**
     * The vals from here down have no initializer; the init block assigns each one, and Kotlin
     * rejects the class if any val is read before it is assigned.
     */
    internal val _printPoolIngestPaused: MutableStateFlow<Boolean>
    val printPoolIngestPaused: StateFlow<Boolean>
    // Print mode controls whether photos are printable
    internal val _printModeActive: MutableStateFlow<Boolean>
    val printModeActive: StateFlow<Boolean>
    // Selected cloud album id + manual-selection flag
    internal val _selectedCloudAlbumId: MutableStateFlow<Int?>
    val selectedCloudAlbumId: StateFlow<Int?>
    /**
     * Has no public flow; setSelectedCloudAlbumId sets it to true even when the album id is null.
     */
    internal val _cloudAlbumManuallySet: MutableStateFlow<Boolean>
    // Cloud connection state — login state + PC online
    internal val _cloudLoggedIn: MutableStateFlow<Boolean>
    val cloudLoggedIn: StateFlow<Boolean>
    internal val _cloudPcOnline: MutableStateFlow<Boolean>
    val cloudPcOnline: StateFlow<Boolean>
    // Cloud round-trip latency in ms (-1 = not measured)
    internal val _cloudLatencyMs: MutableStateFlow<Int>
    val cloudLatencyMs: StateFlow<Int>
    // LAN ping in ms (-1 = not measured)
    internal val _lanPingMs: MutableStateFlow<Int>
    val lanPingMs: StateFlow<Int>
    // Progress of cloud print jobs started from this phone
    internal val _cloudPrintProgress: MutableStateFlow<List<CloudPrintProgress>>
    val cloudPrintProgress: StateFlow<List<CloudPrintProgress>>
    /**
     * A plain map keyed by uploadId; dismissCloudPrintProgress removes an entry and cancels its
     * job in one step.
     */
    internal val cloudPrintPollJobs: MutableMap<Long, Job>
    internal val _cloudPrintResult: MutableSharedFlow<CloudPrintResult>
    val cloudPrintResult: SharedFlow<CloudPrintResult>
    /**
     * A concurrent key set, so photo ids can be added and removed from different threads without
     * extra locking.
     */
    internal val cloudPrintInFlightPhotoIds: MutableSet<String>
    internal val _lanPrintResult: MutableSharedFlow<LanPrintResult>
    val lanPrintResult: SharedFlow<LanPrintResult>
    internal val _printAnimationEvent: MutableSharedFlow<PrintAnimationEvent>
    val printAnimationEvent: SharedFlow<PrintAnimationEvent>
    // UI-display counter for printed photos
    internal val _printedPhotoCounts: MutableStateFlow<Map<String, Int>>
    val printedPhotoCounts: StateFlow<Map<String, Int>>
    // Local reprint ledger (fileName -> LocalReprintStat)
    internal val _localReprintStats: MutableStateFlow<Map<String, LocalReprintStat>>
    val localReprintStats: StateFlow<Map<String, LocalReprintStat>>
    // Composite map: base fileName → composite file name
    internal val _lanCompositeNames: MutableStateFlow<Map<String, String>>
    val lanCompositeNames: StateFlow<Map<String, String>>
    // Composite key → seed thumbnail path
    internal val _compositeSeedThumbs: MutableStateFlow<Map<String, String>>
    val compositeSeedThumbs: StateFlow<Map<String, String>>
    internal val _sessionPrintedServerFileNames: MutableStateFlow<Set<String>>
    val sessionPrintedServerFileNames: StateFlow<Set<String>>
    // Preload control — AtomicBoolean guard plus the Job that holds it
    internal val preloadGate: AtomicBoolean
    internal val preloadGateOwner: AtomicReference<Job?>
    // fileName → face count
    internal val _faceCountMap: MutableStateFlow<Map<String, Int>>
    val faceCountMap: StateFlow<Map<String, Int>>
    /**
     * Holds System.nanoTime values, so only a change of value means anything, never the number
     * itself.
     */
    internal val _previewCacheVersion: MutableStateFlow<Long>
    val previewCacheVersion: StateFlow<Long>
    internal val _reprintCacheVersion: MutableStateFlow<Long>
    val reprintCacheVersion: StateFlow<Long>
    internal val _refreshTrigger: MutableStateFlow<Int>
    val refreshTrigger: StateFlow<Int>
    internal val _appConfig: MutableStateFlow<AppConfig?>
    val appConfig: StateFlow<AppConfig?>
    internal val _versionGate: MutableStateFlow<VersionGateState>
    val versionGate: StateFlow<VersionGateState>
    internal val _previewRefreshTrigger: MutableStateFlow<Int>
    val previewRefreshTrigger: StateFlow<Int>
    internal val _printCountRefreshTrigger: MutableStateFlow<Int>
    val printCountRefreshTrigger: StateFlow<Int>
    internal val _previewAnimating: MutableStateFlow<Boolean>
    val previewAnimating: StateFlow<Boolean>
    internal val _errorMessage: MutableStateFlow<String?>
    val errorMessage: StateFlow<String?>
    internal val _toastMessage: MutableStateFlow<String?>
    val toastMessage: StateFlow<String?>
    // Computer list skipped files
    internal val _computerSkippedFiles: MutableStateFlow<List<ComputerSkippedFile>>
    val computerSkippedFiles: StateFlow<List<ComputerSkippedFile>>
    // Thumbnail cache for skipped files (fileName → Bitmap)
    internal val _computerSkippedThumbnails: MutableStateFlow<Map<String, Bitmap>>
    val computerSkippedThumbnails: StateFlow<Map<String, Bitmap>>
    // ==================== Camera photo list state ====================

    // Camera photos from SD card
    internal val _cameraPhotos: MutableStateFlow<List<CameraPhoto>>
    val cameraPhotos: StateFlow<List<CameraPhoto>>
    /**
     * Public and mutable; onPhotoPreviewReceived emits to it with tryEmit, and the DROP_OLDEST
     * buffer of 16 means that emit never fails, so a slow collector loses the oldest previews
     * instead.
     */
    val previewPhotos: MutableSharedFlow<CameraPhoto>
    /**
     * Guards the read-copy-write of _cameraPhotos in updateCameraPhotos, so two writers cannot
     * overwrite each other's change to the list.
     */
    internal val photoListLock: ReentrantLock
    internal val _cameraPhotoStates: MutableStateFlow<CameraPhotoStates>
    val cameraPhotoStates: StateFlow<CameraPhotoStates>
    internal val photoStateStore: CameraPhotoStateStore
    /**
     * A concurrent set; tryBeginUpload and endUpload add and remove ids to allow one upload per
     * photo at a time.
     */
    internal val uploadingPhotoIds: MutableSet<String>
    internal val _liveCaptureAlbumId: MutableStateFlow<Int?>
    val liveCaptureAlbumId: StateFlow<Int?>
    internal val _liveCaptureAlbumName: MutableStateFlow<String?>
    val liveCaptureAlbumName: StateFlow<String?>
    internal val _activePoolKey: MutableStateFlow<String>
    val activePoolKey: StateFlow<String>
    internal val _liveCapturePrintPromptShown: MutableStateFlow<Boolean>
    val liveCapturePrintPromptShown: StateFlow<Boolean>
    /**
     * Assigned in the init block by combining _cameraPhotos with _activePoolKey, so it recomputes
     * when either the list or the pool key changes, and it starts empty.
     */
    val cameraPhotosInActivePool: StateFlow<List<CameraPhoto>>
    // Non-printable camera photos
    internal val _skippedCameraPhotos: MutableStateFlow<List<CameraPhoto>>
    val skippedCameraPhotos: StateFlow<List<CameraPhoto>>
    internal val _selectedPhotos: MutableStateFlow<Set<String>>
    val selectedPhotos: StateFlow<Set<String>>
    // Transfer tasks
    internal val _transferTasks: MutableStateFlow<List<TransferTask>>
    val transferTasks: StateFlow<List<TransferTask>>
    internal val _isScanning: MutableStateFlow<Boolean>
    val isScanning: StateFlow<Boolean>
    internal val _isTransferring: MutableStateFlow<Boolean>
    val isTransferring: StateFlow<Boolean>
    internal val _isCapturing: MutableStateFlow<Boolean>
    val isCapturing: StateFlow<Boolean>
    internal val _remoteShootVisible: MutableStateFlow<Boolean>
    val remoteShootVisible: StateFlow<Boolean>
    // ==================== Live view state ====================

    internal val _liveViewBitmap: MutableStateFlow<Bitmap?>
    val liveViewBitmap: StateFlow<Bitmap?>
    internal val _liveViewStatus: MutableStateFlow<LiveViewStatus>
    val liveViewStatus: StateFlow<LiveViewStatus>
    internal val _liveViewHint: MutableStateFlow<String?>
    val liveViewHint: StateFlow<String?>
    internal val _liveViewFrameSeq: MutableStateFlow<Long>
    val liveViewFrameSeq: StateFlow<Long>
    internal val _isFocusing: MutableStateFlow<Boolean>
    val isFocusing: StateFlow<Boolean>
    // ==================== Camera connection state ====================

    internal val _cameraDiscovered: MutableStateFlow<List<DiscoveredCamera>>
    val cameraDiscovered: StateFlow<List<DiscoveredCamera>>
    internal val _cameraConnected: MutableStateFlow<Boolean>
    val cameraConnected: StateFlow<Boolean>
    internal val _cameraConnecting: MutableStateFlow<Boolean>
    val cameraConnecting: StateFlow<Boolean>
    internal val _cameraConnectElapsedSec: MutableStateFlow<Int>
    val cameraConnectElapsedSec: StateFlow<Int>
    internal val _cameraSessionUp: MutableStateFlow<Boolean>
    val cameraSessionUp: StateFlow<Boolean>
    internal val _cameraConnectHint: MutableStateFlow<String?>
    val cameraConnectHint: StateFlow<String?>
    // Pending camera read count: null = idle (hide card), 0 = listening, >0 = incremental
    internal val _cameraReadPrompt: MutableStateFlow<Int?>
    val cameraReadPrompt: StateFlow<Int?>
    internal val _cameraReadPromptManual: MutableStateFlow<Boolean>
    val cameraReadPromptManual: StateFlow<Boolean>
    internal val _cameraReadSlotOptions: MutableStateFlow<List<String>>
    val cameraReadSlotOptions: StateFlow<List<String>>
    internal val _cameraBrowseRequested: MutableStateFlow<Boolean>
    val cameraBrowseRequested: StateFlow<Boolean>
    internal val _lastCapturedPhoto: MutableStateFlow<CameraPhoto?>
    val lastCapturedPhoto: StateFlow<CameraPhoto?>
    internal val _currentPhotoIndex: MutableStateFlow<Int>
    val currentPhotoIndex: StateFlow<Int>
    internal val _photoSource: MutableStateFlow<PhotoSource>
    val photoSource: StateFlow<PhotoSource>
    internal val _photoFilter: MutableStateFlow<PhotoFilter>
    val photoFilter: StateFlow<PhotoFilter>
    internal val _lifecycleRecords: MutableStateFlow<List<PhotoLifecycleRecord>>
    val lifecycleRecords: StateFlow<List<PhotoLifecycleRecord>>
    internal val _operatedFiles: MutableStateFlow<List<OperatedFile>>
    val operatedFiles: StateFlow<List<OperatedFile>>
    internal val _currentIndex: MutableStateFlow<Int>
    val currentIndex: StateFlow<Int>
    /**
     * Volatile and set to -1 in the init block.
     */
    @Volatile internal var serverVersion: Int
    internal val _isPrinting: MutableStateFlow<Boolean>
    val isPrinting: StateFlow<Boolean>
    internal val _isReprinting: MutableStateFlow<Boolean>
    val isReprinting: StateFlow<Boolean>
    internal val MAX_FAIL_BEFORE_DISCONNECT: Int
    internal val MAX_REPRINT_CACHE_ENTRIES: Int
    // ==================== Reprint caches ====================

    internal val reprintPreviewCache: MutableMap<String, PrintPreview>
    internal val _reprintPreviewFlow: MutableStateFlow<Map<String, PrintPreview>>
    val reprintPreviewFlow: StateFlow<Map<String, PrintPreview>>
    // Reprint bitmap cache (fileName → Bitmap)
    internal val reprintBitmapCache: MutableMap<String, Bitmap>
    internal val _reprintBitmapFlow: MutableStateFlow<Map<String, Bitmap>>
    val reprintBitmapFlow: StateFlow<Map<String, Bitmap>>
    internal val usbStabilizer: UsbEventStabilizer
    /**
     * Index-keyed preview bitmaps; every read and write in this class is done inside
     * synchronized(previewCacheMap).
     */
    internal val previewCacheMap: MutableMap<Int, Bitmap>
    // ==================== Preview prefetch ====================
    internal val PRELOAD_AHEAD: Int
    internal val PRELOAD_BEHIND: Int
    val MAX_CACHE_SIZE: Int
    /**
     * SimpleDateFormat instances are not thread-safe, so a shared instance may be used by only one
     * thread at a time.
     */
    internal val dateFormat: SimpleDateFormat
    internal val timeFormat: SimpleDateFormat
    internal val _isRefreshing: MutableStateFlow<Boolean>
    val isRefreshing: StateFlow<Boolean>
    // UI-safe preview cache counter
    internal val _previewCacheCount: MutableStateFlow<Int>
    val previewCacheCount: StateFlow<Int>
    /**
     * A concurrent key set that lives alongside the reprintThumbnailOwnerJob and
     * reprintThumbnailLoadingStartedAt fields.
     */
    internal val reprintThumbnailInflight: MutableSet<String>

    /**
     * Property initializers and init blocks run in the order they appear in the class. Because of
     * that, localStorage and the repositories above already exist when this block reads them, for
     * example localStorage.getLiveCaptureAlbumId().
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
        // Starts false; only setSelectedCloudAlbumId changes it.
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
        // Results are emitted from a launched coroutine, so the 32 extra slots keep that coroutine
        // from suspending while a collector is busy; with no replay, results emitted with no
        // collector subscribed are lost.
        _cloudPrintResult = MutableSharedFlow(extraBufferCapacity = 32)
        cloudPrintResult = _cloudPrintResult.asSharedFlow()
        // newKeySet gives a concurrent set backed by a ConcurrentHashMap.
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
        // The flag and the job that owns it start cleared, so the first preload can claim the
        // gate.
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
        // The store's callback writes to _cameraPhotoStates, which is assigned just above; that is
        // why the flow has to exist before the store is built.
        photoStateStore = CameraPhotoStateStore(persistence = persistence) { states ->
            _cameraPhotoStates.value = states
        }
        // Same kind of concurrent set as cloudPrintInFlightPhotoIds; tryBeginUpload depends on add
        // returning false when the id is already present.
        uploadingPhotoIds = Collections.newSetFromMap(ConcurrentHashMap())

        // 实时取景拍下去向，启动时从本地存储读取
        _liveCaptureAlbumId = MutableStateFlow(localStorage.getLiveCaptureAlbumId())
        liveCaptureAlbumId = _liveCaptureAlbumId.asStateFlow()
        _liveCaptureAlbumName = MutableStateFlow(localStorage.getLiveCaptureAlbumName())
        liveCaptureAlbumName = _liveCaptureAlbumName.asStateFlow()

        // 当前活跃照片池键：有目标相册用相册键，否则为打印池
        _activePoolKey = MutableStateFlow(
            _liveCaptureAlbumId.value?.let { PhotoPool.albumKey(it) } ?: "print"
        )
        // For example, a stored live album id of 7 starts the app on PhotoPool.albumKey(7); with
        // no stored id the key is the literal "print", the same string that onPhotoReceived,
        // onPhotoPreviewReceived and setActivePrintPool compare against.
        activePoolKey = _activePoolKey.asStateFlow()
        _liveCapturePrintPromptShown = MutableStateFlow(false)
        liveCapturePrintPromptShown = _liveCapturePrintPromptShown.asStateFlow()

        // 按当前活跃照片池过滤的相机照片
        cameraPhotosInActivePool = _cameraPhotos
            .combine(_activePoolKey) { photos, key -> cameraPhotosInActivePool(photos, key) }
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
        // -1 is the starting value until this field is assigned elsewhere.
        serverVersion = -1
        _isPrinting = MutableStateFlow(false)
        isPrinting = _isPrinting.asStateFlow()
        _isReprinting = MutableStateFlow(false)
        isReprinting = _isReprinting.asStateFlow()

        // Set here rather than at the declaration, like the other late vals.
        MAX_FAIL_BEFORE_DISCONNECT = 3
        // Must be assigned before the two caches below are built, because their removeEldestEntry
        // overrides read it on every insertion.
        MAX_REPRINT_CACHE_ENTRIES = 40

        // 重印预览 LRU 缓存（访问顺序，超过上限淘汰最旧项；synchronizedMap 保证线程安全）
        reprintPreviewCache = Collections.synchronizedMap(
            object : LinkedHashMap<String, PrintPreview>(16, 0.75f, true) {
                // The map is in access order (the true argument), so each get moves an entry to
                // the end; when a put takes the size to 41, the least recently used entry is
                // evicted.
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
                // Evicted bitmaps are only removed from the map here and are not recycled;
                // clearReprintBitmapsWithRecycle is the path that recycles them.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
                    return size > MAX_REPRINT_CACHE_ENTRIES
                }
            }
        )
        _reprintBitmapFlow = MutableStateFlow(emptyMap())
        reprintBitmapFlow = _reprintBitmapFlow.asStateFlow()

        // The stabilizer is created once and lives as long as the view model.
        usbStabilizer = UsbEventStabilizer()

        // A plain insertion-order map; preloadPreview adds entries, and clearPreviewCache and
        // clearPreviewBitmapsWithRecycle empty it.
        previewCacheMap = LinkedHashMap()

        // 预加载范围配置
        PRELOAD_AHEAD = 10   // 往前看 10 张
        // preloadPreview fetches from index-5 to index+10 within range; with index 3 and 20 photos
        // that is indices 0 through 13, minus any already cached.
        PRELOAD_BEHIND = 5    // 往后看 5 张
        MAX_CACHE_SIZE = 50

        // 照片元数据的日期/时间展示格式，按默认语言
        dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        // Both formats follow the device locale at construction time and do not change if the
        // locale changes later.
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
            // This builds the same path as previewCacheFile on its own instead of using that lazy
            // property, and it skips loading when external storage is unavailable.
            val externalFilesDir = getApplication<Application>().getExternalFilesDir(null)
            if (externalFilesDir != null) {
                previewCacheManager.loadFromFile(File(externalFilesDir, "preview_cache_data.json"))
            }
        }
        // These start as the view model is being constructed, after every field above has its
        // value.
        startSnVerification()
        preloadAppConfig()
        setupCameraAutoTransfer()
        // The two reprint caches load in separate IO coroutines, so they may finish in either
        // order.
        viewModelScope.launch(Dispatchers.IO) { loadReprintCacheFromFile() }
        viewModelScope.launch(Dispatchers.IO) { loadReprintThumbnailsFromDisk() }
        // 冷启动按已存开关恢复 FTP 服务。
        if (_ftpCameraEnabled.value) {
            viewModelScope.launch {
                delay(1_000)
                // 1s 内若已有 FTP 切换任务在跑则不再重复启动。
                if (_ftpCameraEnabled.value && ftpTransitionJob == null) {
                    // USB is forced off first because FTP and USB camera connections are kept
                    // mutually exclusive, as setFtpCameraEnabled also enforces.
                    setUsbConnectionMode(UsbConnectionMode.OFF, null)
                    applyFtpCameraSelection()
                }
            }
        }
        // 启动 8s 后自动上传日志。
        viewModelScope.launch {
            delay(8_000)
            // This counts as an auto upload, so it also starts the 30-second window that
            // autoUploadLogsToRelay applies.
            autoUploadLogsToRelay("startup")
        }
        // 持续收集相机诊断告警。
        viewModelScope.launch {
            // The collector runs until viewModelScope is cancelled when the view model is cleared.
            CameraDiagnosticReporter.lastAlert.collect(
                DiagnosticAlertCollector(this@MainViewModel),
            )
        }
    }


    override fun onCleared() {
        super.onCleared()
        // The photo state store is released first, before the jobs that might still write to it
        // are cancelled.
        photoStateStore.release()
        photoCacheSaveJob?.cancel()
        AppLogger.detach()
        autoRefreshJob?.cancel()
        connectJob?.cancel()
        cameraConnectJob?.cancel()
        preloadJob?.cancel()
        preloadNextJob?.cancel()
        loadOperatedFilesJob?.cancel()
        snVerifyJob?.cancel()
        reconnectJob?.cancel()
        ftpIpCollectJob?.cancel()
        // Stops the server held in FtpServerHolder, then the local reference is dropped.
        FtpServerHolder.stopAndClear()
        ftpCameraServer = null
        liveViewFrameJob?.cancel()
        liveViewFrameJob = null
        liveViewStatusJob?.cancel()
        liveViewStatusJob = null
        _liveViewBitmap.value = null
        // The camera manager is released before the flags below are reset.
        cameraTransferRepository.releaseCameraManager()
        // The busy flags are reset so that any observer still attached sees an idle state rather
        // than a spinner stuck on.
        _isPrinting.value = false
        _isReprinting.value = false
        _isTransferring.value = false
        _isLoading.value = false
        _isConnecting.value = false
        _isPreloading.value = false
        _isRefreshing.value = false
        _isScanning.value = false
        _isCapturing.value = false
        _isPrintModeSyncing.value = false
    }

    /** Edited override file when present on disk, otherwise the photo's original path. */
    fun printSourcePath(photo: CameraPhoto): String? {
        // The override is looked up by photo id. A blank override, or one whose file no longer
        // exists, falls back to originalPath, which may itself be null.
        val overridePath = photoEditOverridePaths[photo.id]
        if (!overridePath.isNullOrBlank() && File(overridePath).exists()) {
            return overridePath
        }
        return photo.originalPath
    }

    /**
     * Returns false at once for a blank name, without compressing the bitmap.
     */
    suspend fun replaceComputerPhoto(filename: String, bitmap: Bitmap): Boolean {
        if (filename.isBlank()) {
            return false
        }
        // The bitmap is compressed to JPEG at quality 100 on the IO dispatcher, so the caller's
        // thread never does the encoding.
        val bytes = withContext(Dispatchers.IO) {
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.toByteArray()
            }
        }
        // Only the presence of an exception is checked; the success value of the result is not
        // used.
        val error = printRepository.replacePhoto(filename, bytes).exceptionOrNull()
        if (error == null) {
            // On success the name is recorded as replaced and its cached reprint bitmap is
            // dropped, so the next reprint view reloads it instead of showing the old image.
            lanReplacedFileNames[filename] = true
            reprintBitmapCache.remove(filename)
            // The size is whole kilobytes by integer division, so 250,000 bytes logs as 244KB.
            addLog(
                "🖌 [修图替换] $filename 已替换电脑端打印源（${bytes.size / 1024}KB）",
                LogType.SUCCESS
            )
            return true
        }
        addLog("修图替换失败：${error.message}", LogType.ERROR)
        return false
    }

    suspend fun restoreComputerPhoto(filename: String): Boolean {
        if (filename.isBlank()) {
            return false
        }
        // Undoes replaceComputerPhoto and applies the same cache eviction, so lanReplacedFileNames
        // and reprintBitmapCache match the restored file.
        val error = printRepository.restorePhoto(filename).exceptionOrNull()
        if (error == null) {
            lanReplacedFileNames.remove(filename)
            reprintBitmapCache.remove(filename)
            addLog("↩️ [恢复原图] $filename 已还原为修图前的原图", LogType.SUCCESS)
            return true
        }
        addLog("恢复原图失败：${error.message}", LogType.ERROR)
        return false
    }

    /** Log sink for the camera transfer repository: maps its string level onto [LogType]. */
    private fun onCameraTransferLog(msg: String, type: String) {
        // The match is exact and case-sensitive, so "error", "DEBUG" or any other string is logged
        // as INFO.
        val logType = when (type) {
            "SUCCESS" -> LogType.SUCCESS
            "ERROR" -> LogType.ERROR
            "WARNING" -> LogType.WARNING
            else -> LogType.INFO
        }
        addLog(msg, logType)
    }

    internal fun setupCameraAutoTransfer() {
        // The manager is captured once, so every callback below is tied to this exact instance.
        val cameraManager = cameraTransferRepository.cameraManager
        (cameraManager as? CameraPhotoCallbackHost)?.let { host ->
            host.onPhotoCaptured = { photo -> onPhotoReceived(photo, true) }
            host.onPhotoPreviewCaptured = { photo -> onPhotoPreviewReceived(photo) }
        }
        (cameraManager as? CameraPhotoErrorHost)?.onPhotoError = { errorMsg ->
            _toastMessage.value = errorMsg
        }
        // Connection-lost notices are moved to the main dispatcher before logging or reconnecting.
        cameraManager?.setConnectionLostListener { reason ->
            viewModelScope.launch(Dispatchers.Main) {
                // Ignore notifications from a manager that has already been replaced.
                if (cameraTransferRepository.cameraManager !== cameraManager) return@launch
                addLog(reason, LogType.WARNING)
                // 链路失效：按 reconnectCamera 的规则自动重连
                reconnectCamera(reason, cameraManager ?: return@launch)
            }
        }
    }

    /**
     * Returns null when there is no manager or when the manager does not implement browsing.
     */
    internal fun browseManager(): CameraBrowseCapability? =
        cameraTransferRepository.cameraManager as? CameraBrowseCapability

    internal fun onPhotoPreviewReceived(photo: CameraPhoto) {
        val poolKey = _activePoolKey.value
        // Previews are not collected while the print pool is active.
        if (poolKey == "print") {
            return
        }
        // The copy carries the active pool key, so each preview is stamped with the pool that was
        // active when it arrived.
        previewPhotos.tryEmit(photo.copy(poolKey = poolKey))
    }

    internal fun onPhotoReceived(photo: CameraPhoto, fromUsb: Boolean = false) {
        // The photo's own pool key is used only for USB photos that carry a valid key other than
        // "print"; in every other case the active pool wins. For example, a USB photo tagged with
        // an album key stays in that album even while the print pool is active.
        val photoPoolKey =
            photo.poolKey
                .takeIf { fromUsb && it != "print" && PhotoPool.isValidKey(it) }
                ?: _activePoolKey.value
        addLog(
            "相机照片归池: ${photo.name} → 池=$photoPoolKey（直播相册Id=${_liveCaptureAlbumId.value}）",
            LogType.INFO
        )
        val liveAlbumId = _liveCaptureAlbumId.value
        // A mismatch is only logged; the photo still goes to photoPoolKey.
        if (liveAlbumId != null) {
            val expectedPoolKey = PhotoPool.albumKey(liveAlbumId)
            if (expectedPoolKey != photoPoolKey) {
                addLog(
                    "⚠ 归池不一致：直播相册=$liveAlbumId 期望池=$expectedPoolKey 实际池=$photoPoolKey（照片会落到「$photoPoolKey」，新相册里看不到）",
                    LogType.WARNING
                )
            }
        }
        // The pause only applies to the print pool; album pools keep taking photos while it is
        // set.
        if (photoPoolKey == "print" && _printPoolIngestPaused.value) {
            addLog("未选择打印方式，已忽略相机照片：${photo.name}", LogType.INFO)
            return
        }
        val poolDir = PhotoPool.dirFor(getApplication(), photoPoolKey)
        val sourceFile = photo.originalPath?.takeIf { it.isNotBlank() }?.let { File(it) }
        // Content deduplication runs only for downloaded USB photos with a real file that are
        // headed for an album pool. Candidates must share the pool and the exact byte size before
        // any byte comparison is done.
        if (photoPoolKey != "print" &&
            fromUsb &&
            photo.isDownloaded &&
            sourceFile != null &&
            sourceFile.isFile
        ) {
            val duplicate =
                _cameraPhotos.value
                    .asSequence()
                    .filter { existing ->
                        existing.poolKey == photoPoolKey &&
                            existing.isDownloaded &&
                            existing.size == photo.size
                    }
                    .mapNotNull { it.originalPath?.let(::File) }
                    .firstOrNull { existingFile -> sameCameraPhotoContent(sourceFile, existingFile) }
            if (duplicate != null) {
                // The repeat is noted against the existing file's path, so the 24-hour ledger
                // check in onPhotoReceivedInternal also recognises later copies.
                photoDedupLedger.note(
                    photoPoolKey,
                    photo.name,
                    photo.size,
                    duplicate.path,
                    photo.dateTaken,
                )
                // Only temporary import files directly in cacheDir whose names start with
                // "mtp-import-" are deleted, and never when the file is the duplicate itself.
                val cacheImport =
                    sourceFile.parentFile == getApplication<Application>().cacheDir &&
                        sourceFile.name.startsWith("mtp-import-")
                if (cacheImport && sourceFile != duplicate) {
                    sourceFile.delete()
                }
                addLog("跳过已导入的相机照片：${photo.name}", LogType.INFO)
                return
            }
        }
        // The file counts as already pooled when its parent folder has the pool directory's name
        // and its grandparent is "photo_pool"; only folder names are compared, never full paths.
        val looksPooled =
            sourceFile?.parentFile?.name == poolDir.name &&
                sourceFile?.parentFile?.parentFile?.name == "photo_pool"
        val pooledPhoto = if (sourceFile != null && sourceFile.exists()) {
            if (looksPooled) {
                photo.copy(poolKey = photoPoolKey)
            } else {
                val newFile =
                    PhotoPool.moveIntoPool(getApplication(), sourceFile, photoPoolKey, photo.name)
                // Moving the checkpoint's recorded path is best effort; runCatching discards any
                // failure.
                runCatching {
                    CameraCheckpointStore.get(getApplication<Application>())
                        .relocateLocalPath(sourceFile.absolutePath, newFile.absolutePath)
                }
                // 字段按磁盘上实际落到的池来标，不按目标池。
                val actualPoolKey = if (newFile.parentFile?.name != poolDir.name) {
                    addLog(
                        "⚠ 照片归池搬移未生效（目标池=$photoPoolKey，实际落点=${newFile.parentFile?.name}）：字段按磁盘实际位置标记，避免与目录分叉",
                        LogType.WARNING,
                    )
                    // For example, if the move left the file in photo_pool/print, the photo is
                    // tagged "print" when that is a valid key; a file that is outside the
                    // photo_pool tree keeps the target key.
                    val parentKey = newFile.parentFile?.name.orEmpty()
                    val inLocationTree = newFile.parentFile?.parentFile?.name == "photo_pool"
                    if (inLocationTree && PhotoPool.isValidKey(parentKey)) parentKey else photoPoolKey
                } else {
                    photoPoolKey
                }
                photo.copy(originalPath = newFile.absolutePath, poolKey = actualPoolKey)
            }
        } else {
            // When the source file is missing, only the pool key is stamped and originalPath is
            // left as it is.
            photo.copy(poolKey = photoPoolKey)
        }
        onPhotoReceivedInternal(pooledPhoto)
    }

    /**
     * Returns false for an empty left file, a missing right file or a length mismatch, and true at
     * once when both File objects are equal. Any I/O failure, including one of the files being
     * truncated during the read, becomes false through getOrDefault.
     */
    private fun sameCameraPhotoContent(left: File, right: File): Boolean {
        if (!right.isFile || left.length() == 0L || left.length() != right.length()) return false
        if (left == right) return true
        return runCatching {
            fun compare(first: File, second: File): Boolean =
                DataInputStream(first.inputStream().buffered()).use { firstStream ->
                    DataInputStream(second.inputStream().buffered()).use { secondStream ->
                        val firstBuffer = ByteArray(65_536)
                        val secondBuffer = ByteArray(65_536)
                        var remaining = first.length()
                        while (remaining > 0L) {
                            // The file is read in 64 KiB chunks: a 150,000-byte file is compared
                            // as 65,536 + 65,536 + 18,928. Bytes beyond count in the two buffers
                            // are equal as well, because they start zeroed and keep the contents
                            // of the previous matching chunk, so contentEquals over the whole
                            // buffers stays correct.
                            val count = minOf(remaining, firstBuffer.size.toLong()).toInt()
                            firstStream.readFully(firstBuffer, 0, count)
                            secondStream.readFully(secondBuffer, 0, count)
                            // This return leaves the local compare function and yields false.
                            if (!firstBuffer.contentEquals(secondBuffer)) return false
                            remaining -= count
                        }
                        // Both streams must be at end of file, so a file that grew after length()
                        // was read does not count as a match.
                        firstStream.read() == -1 && secondStream.read() == -1
                    }
                }
            // 逐块比较全文件，并要求两个流同时读到末尾；readFully 才保证读满指定长度。
            compare(left, right)
        }.getOrDefault(false)
    }

    private fun onPhotoReceivedInternal(photo: CameraPhoto) {
        var idDuplicate = false
        // The block gets a fresh copy of the list. Matching by id comes first; for a blank id the
        // lookup is skipped and the photo is matched by name, pool and capture time instead.
        val updatedInPlace = updateCameraPhotos { list ->
            val idx = if (photo.id.isNotBlank()) {
                list.indexOfFirst { it.id == photo.id }
            } else {
                -1
            }
            when {
                idx >= 0 -> {
                    val existing = list[idx]
                    // An existing entry is replaced only to upgrade a thumbnail to a downloaded
                    // photo; any other id match is flagged as a duplicate and leaves the list
                    // untouched.
                    if (photo.isDownloaded && !existing.isDownloaded) {
                        list.toMutableList().apply { set(idx, photo) }
                    } else {
                        idDuplicate = true
                        null
                    }
                }
                else -> {
                    val nameMatchIdx = list.indexOfFirst {
                        // A capture time of 0 or less counts as unknown and matches anything, so
                        // an entry whose dateTaken is 0 matches any photo with the same name in
                        // the same pool.
                        it.name == photo.name && it.poolKey == photo.poolKey &&
                            (it.dateTaken <= 0L || photo.dateTaken <= 0L || it.dateTaken == photo.dateTaken)
                    }
                    if (nameMatchIdx < 0) {
                        null
                    } else {
                        val existing = list[nameMatchIdx]
                        if (photo.isDownloaded && !existing.isDownloaded) {
                            list.toMutableList().apply { set(nameMatchIdx, photo) }
                        } else {
                            null
                        }
                    }
                }
            }
        }
        // Only the id branch sets this flag; a name match that is not an upgrade returns null and
        // falls through to the silent dupInPool return below.
        if (idDuplicate) {
            addLog(
                "跳过重复照片 id: ${photo.name}（列表内已存在相同 id，避免列表 key 冲突闪退）",
                LogType.WARNING
            )
            return
        }
        if (updatedInPlace != null) {
            _lastCapturedPhoto.value = photo
            scheduleCameraPhotosCacheSave()
            addLog("完整照片已就绪: ${photo.name}（${photo.size / 1024}KB）", LogType.SUCCESS)
            return
        }
        // 同名、同池且拍摄时间相符的照片已在列表中时，不重复加入。
        val dupInPool = _cameraPhotos.value.any {
            it.name == photo.name && it.poolKey == photo.poolKey &&
                (it.dateTaken <= 0L || photo.dateTaken <= 0L || it.dateTaken == photo.dateTaken)
        }
        if (dupInPool) return
        // 同池内同一照片（name+size+dateTaken）24 小时内不重复接收。
        if (photoDedupLedger.isDuplicate(photo.poolKey, photo.name, photo.size, photo.dateTaken)) {
            addLog("跳过重复照片: ${photo.name}（${photo.size / 1024}KB，本池 24 小时内已处理过）", LogType.WARNING)
            return
        } else {
            // Only downloaded photos are written to the ledger; a thumbnail-only arrival is not
            // recorded.
            if (photo.isDownloaded) {
                photoDedupLedger.note(
                    photo.poolKey,
                    photo.name,
                    photo.size,
                    photo.originalPath,
                    photo.dateTaken,
                )
            }
        }
        _lastCapturedPhoto.value = photo
        val updatedPhotos = updateCameraPhotos { list ->
            list + photo
        }
        // The block always returns a list, so this runs on every append: the photo is marked
        // pending, becomes the selection and its index is set to the last position in the whole
        // list.
        updatedPhotos?.size?.let { newSize ->
            markPhotoPending(photo.id)
            _currentPhotoIndex.value = newSize - 1
            _selectedPhotos.value = setOf(photo.id)
            autoDetectPhotoSource()
            scheduleCameraPhotosCacheSave()
            if (photo.isDownloaded) {
                addLog("已接收照片: ${photo.name}（请选择打印张数后点击上传）", LogType.SUCCESS)
            } else {
                addLog("已接收缩略图: ${photo.name}（完整照片下载中...）", LogType.INFO)
            }
            if (photo.isDownloaded) {
                // Face counts are only looked up for downloaded photos.
                fetchFaceCountFromServer(photo)
            }
        }
    }


    fun setPhotoUploadActive(active: Boolean) {
        _photoUploadActive.value = active
        // updateKeepAlive runs again each time the upload state changes.
        updateKeepAlive()
    }

    fun setFtpCameraEnabled(enabled: Boolean) {
        // Setting the value it already holds does nothing, so the FTP server is not restarted.
        if (_ftpCameraEnabled.value == enabled) return
        _ftpCameraEnabled.value = enabled
        localStorage.saveFtpCameraEnabled(enabled)
        addLog("FTP 相机连接已" + if (enabled) "开启" else "关闭", LogType.INFO)
        if (enabled && _usbConnectionMode.value != UsbConnectionMode.OFF) {
            addLog("FTP 与 USB 相机不能同时开启，已自动关闭 USB 相机", LogType.INFO)
            setUsbConnectionMode(UsbConnectionMode.OFF, null)
        }
        // Applied after USB is switched off, so the FTP transition starts with the USB camera
        // already stopping.
        applyFtpCameraSelection()
        updateKeepAlive()
    }

    private fun applyFtpCameraSelection() {
        // The toggle value is read now, when the call is made, not when the launched job runs.
        val enabled = _ftpCameraEnabled.value
        val previousTransitionJob = ftpTransitionJob
        val previousTeardownJob = cameraTeardownJob
        // 等上一轮切换和相机释放结束后，再按开关状态启停 FTP
        ftpTransitionJob = viewModelScope.launch {
            // Each call cancels the previous transition and waits for it to finish, so after
            // several fast toggles only the last value is applied. The teardown job captured
            // before launch is passed on for the new job to wait on.
            previousTransitionJob?.cancelAndJoin()
            applyFtpCameraSelectionJob(null, enabled, previousTeardownJob)
        }
    }

    internal fun restoreLiveUsbCamera(activity: MainActivity?) {
        // USB remote shooting is restored only in a live-capture session, with FTP off, not
        // running and not starting, and with USB currently OFF; if any condition fails the call
        // does nothing.
        if (_liveCaptureAlbumId.value != null && !_ftpCameraEnabled.value &&
            !_ftpServerRunning.value && !ftpStartInFlight.get() &&
            _usbConnectionMode.value == UsbConnectionMode.OFF
        ) {
            setUsbConnectionMode(UsbConnectionMode.REMOTE_SHOOT, activity)
        }
    }

    fun setFtpPreferredIp(ip: String) {
        // An empty value, shown as automatic, is saved as well; the choice is persisted even when
        // the server is not running.
        val trimmed = ip.trim()
        localStorage.saveFtpPreferredIp(trimmed)
        _ftpServerError.value = null
        // A running server is restarted with the new IP only while the FTP toggle is on; otherwise
        // only the stored choice and the cleared error change.
        if (_ftpServerRunning.value) {
            addLog(
                "FTP 本机 IP 已切换为 " + trimmed.ifEmpty { "自动" } + "，正在重启 FTP",
                LogType.INFO
            )
            if (_ftpCameraEnabled.value) {
                applyFtpCameraSelection()
            }
        }
    }

    internal fun fetchFaceCountFromServer(photo: CameraPhoto) {
        viewModelScope.launch {
            try {
                // Nothing happens without a live connection or for a photo with a blank name.
                if (!_connectionState.value.isConnected) return@launch
                val name = photo.name
                if (name.isBlank()) return@launch
                refreshFaceCountMap()
                // The file name is matched case-insensitively, and a missing entry counts as 0, so
                // no update is made for it.
                val faceCount = _faceCountMap.value.entries
                    .firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: 0
                if (faceCount > 0) {
                    var updatedPhoto: CameraPhoto? = null
                    // 人脸数未变化时返回 null，列表保持不变
                    val updated = updateCameraPhotos { photos ->
                        val index = photos.indexOfFirst { it.id == photo.id }
                        // The list passed in is already a copy, so writing into it is safe. An
                        // unchanged count returns null, which leaves the state alone and skips the
                        // cache save and the log line.
                        if (index >= 0 && photos[index].faceCount != faceCount) {
                            val copy = photos[index].copy(faceCount = faceCount)
                            photos[index] = copy
                            updatedPhoto = copy
                            photos.toList()
                        } else {
                            null
                        }
                    }
                    if (updated != null) {
                        updatedPhoto?.let { newPhoto ->
                            if (_lastCapturedPhoto.value?.id == photo.id) {
                                _lastCapturedPhoto.value = newPhoto
                            }
                        }
                        scheduleCameraPhotosCacheSave()
                        addLog("人脸检测: " + photo.name + " 检测到 " + faceCount + " 人", LogType.SUCCESS)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("MainViewModel", "拉取人脸数据失败: " + e.message)
            }
        }
    }

    internal fun updateServerFileNames(names: List<String>?) {
        // A null list is ignored, while an empty list clears the names; either way the photo times
        // are read back from printRepository.
        if (names == null) return
        _serverFileNames.value = names
        _serverPhotoTimes.value = printRepository.getLastPhotoTimes()
    }

    /**
     * 手动上报：把系统日志文件尾部 + 内存日志一起上传到中转服务器。
     * 必须登录；内容超过 900000 字符时截断。
     *
     * 在 IO 线程里读日志/拼串/上传；本方法只在主线程做"已登录"和"非空"判定。
     * @return true=开始上报；false=未登录/内容为空，调用方立刻提示
     */
    fun uploadLogsToSupport(logText: String): Boolean {
        // Both checks run on the caller's thread, so the caller gets its true or false answer
        // before any I/O starts.
        if (_currentUser.value == null) {
            AppLogger.e("日志上传中止：当前未登录，无法附带账号信息")
            return false
        }
        if (logText.isBlank()) {
            AppLogger.e("日志上传中止：日志内容为空")
            return false
        }
        val buildTag = "4.3.20 (101)"
        viewModelScope.launch(Dispatchers.IO) {
            // 附带系统日志文件尾部 400 行；读取失败时按空处理
            val systemLogPart: String = try {
                SystemLogFile.readTail(getApplication(), 400).joinToString("\n")
            } catch (_: Throwable) { "" }
            // 内存日志已含崩溃段时不再附带系统日志尾部
            val hasUi = logText.contains("████ 崩溃")
            // The size cap applies after the header and sections are assembled: 1,000,000
            // characters become the first 900,000 plus a short truncation marker, so the final
            // text is a few characters over the limit.
            val content = buildString {
                append("BUILD_MARKER=").append(BUILD_MARKER).append('\n')
                append("MANUAL_UPLOAD\n")
                if (systemLogPart.isNotBlank() && !hasUi) {
                    append("===== SYSTEM_LOG_TAIL =====\n")
                    append(systemLogPart).append('\n')
                }
                append("===== MEMORY_LOG =====\n")
                append(logText)
            }.let { if (it.length > 900_000) it.take(900_000) + "\n…(已截断)" else it }
            // The device id is read fresh on each call, and a null Build.MODEL is sent as an empty
            // string.
            val ok = LogRelayUploader.upload(relaySerial(), Build.MODEL ?: "", buildTag, BUILD_MARKER, content)
            if (ok) {
                addLog("日志已上传到本机中转服务器", LogType.SUCCESS)
            } else {
                addLog("日志中转上传失败，请检查网络/白名单", LogType.ERROR)
            }
        }
        return true
    }

    // 中转身份用设备 ANDROID_ID；每次调用现取，不缓存到字段
    internal fun relaySerial(): String = DeviceUtil.getAndroidId(getApplication())

    internal fun autoUploadLogsToRelay(reason: String) {
        val now = System.currentTimeMillis()
        // The timestamp is set before the upload starts, so a failed upload still blocks further
        // automatic uploads for 30 seconds; for example, calls at 8 s and 20 s after start leave
        // only the first one running.
        if (now - lastAutoRelayUploadAt < 30_000L) return
        lastAutoRelayUploadAt = now
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val systemLogPart: String = try {
                SystemLogFile.readTail(app, 400).joinToString("\n")
            } catch (_: Throwable) { "" }
            val content = buildString {
                append("BUILD_MARKER=").append(BUILD_MARKER).append('\n')
                append("AUTO_UPLOAD reason=").append(reason).append(" at=").append(now).append('\n')
                append(systemLogPart)
            }
            // Automatic uploads send only the system log tail, without the in-memory log, and the
            // result is ignored.
            LogRelayUploader.upload(relaySerial(), Build.MODEL ?: "", "4.3.20 (101)", BUILD_MARKER, content)
        }
    }

    fun setPrintConnectMode(mode: ConnectMode) {
        _printConnectMode.value = mode
        // 互联网模式只看相机照片
        _photoFilter.value = if (mode == ConnectMode.INTERNET) PhotoFilter.CAMERA else PhotoFilter.ALL
    }

    fun setPrintPoolIngestPaused(paused: Boolean) {
        _printPoolIngestPaused.value = paused
    }

    fun setPrintModeActive(active: Boolean) {
        _printModeActive.value = active
    }

    fun setSelectedCloudAlbumId(albumId: Int?) {
        _selectedCloudAlbumId.value = albumId
        // Any call counts as a manual choice, including one that clears the album with null.
        _cloudAlbumManuallySet.value = true
    }

    internal fun emitCloudPrintResult(result: CloudPrintResult) {
        // The counter is updated synchronously before the event is launched, so a collector that
        // reads printedPhotoCounts sees the new total. A failed result or a blank photo id is
        // emitted without counting.
        if (result.success && result.photoId.isNotBlank()) {
            markPrinted(result.photoId, result.printCount)
        }
        viewModelScope.launch {
            _cloudPrintResult.emit(result)
        }
    }

    internal fun emitLanPrintResult(photoId: String, printCount: Int) {
        // markPrinted still ignores a blank id or a count of zero or less, but the event is
        // emitted either way.
        markPrinted(photoId, printCount)
        viewModelScope.launch {
            _lanPrintResult.emit(LanPrintResult(photoId, printCount))
        }
    }

    internal fun emitPrintAnimation(fileName: String, count: Int, thumbPath: String? = null) {
        // The animation setting is read when each event is emitted, so turning it off takes effect
        // at once.
        if (!localStorage.isPrintAnimationEnabled()) return
        viewModelScope.launch {
            _printAnimationEvent.emit(PrintAnimationEvent(fileName, count, thumbPath))
        }
    }

    /** 把 [photoId] 的打印计数加 [count] 并记日志；空 id 或 count <= 0 时忽略。 */
    internal fun markPrinted(photoId: String, count: Int) {
        if (photoId.isBlank() || count <= 0) return
        // A new map is built each time, so the StateFlow emits; for example {a=2} after
        // markPrinted("a", 3) becomes {a=5}.
        _printedPhotoCounts.value = _printedPhotoCounts.value + (photoId to ((_printedPhotoCounts.value[photoId] ?: 0) + count))
        addLog("📊 [打印记账] $photoId 累计 ${_printedPhotoCounts.value[photoId]} 张", LogType.INFO)
    }

    /** 清空本机打印计数。 */
    internal fun clearPrintedPhotoCounts() {
        if (_printedPhotoCounts.value.isNotEmpty()) _printedPhotoCounts.value = emptyMap()
    }

    /** LAN **补打** N 次的本地累加：首次钉服务器账本基准（[serverCount]），累加项 +count。 */
    internal fun noteLocalReprint(fileName: String, count: Int, serverCount: Int) {
        if (fileName.isBlank() || count <= 0) return
        val cur = _localReprintStats.value[fileName]
        // For example, a first reprint of 2 with server count 5 stores base 5 and added 2; a
        // second reprint of 1 with server count 7 keeps base 5 and makes added 3.
        val base = cur?.base ?: serverCount          // 首次补打钉基准；再次累加不抬高基准
        val added = (cur?.added ?: 0) + count
        _localReprintStats.value = _localReprintStats.value + (fileName to LocalReprintStat(base, added))
        addLog("📊 [补打记账] $fileName 本机 +$count（基准 $base）⇒ 展示 ${displayedPrintedCount(fileName, serverCount)} 张", LogType.INFO)
    }

    /** 清空本机补打累加簿。 */
    internal fun clearLocalReprintStats() {
        if (_localReprintStats.value.isNotEmpty()) _localReprintStats.value = emptyMap()
    }

    /**
     * 记一条 LAN 打印同一性：原片 [photoId] ↔ 合成成品 [uploadName]；幂等覆盖写（同原片多次则指向最新成品）。
     * [localThumbPath] 非空时顺带记 成品名 → 本地缩略图路径。
     * [uploadName] 不是合成成品名或 [photoId] 为空时直接 return。
     */
    internal fun noteLanComposite(photoId: String, uploadName: String, sourceName: String = "", localThumbPath: String? = null) {
        val composite = compositeNameOfUpload(uploadName) ?: return
        if (photoId.isBlank()) return
        // A later call for the same photo replaces the earlier composite name.
        _lanCompositeNames.value = _lanCompositeNames.value + (photoId to composite)
        if (!localThumbPath.isNullOrBlank()) {
            _compositeSeedThumbs.value = _compositeSeedThumbs.value + (composite to localThumbPath)
        }
        // 同一性日志：原片 → 成品。
        addLog("🧩 [同一性] ${sourceName.ifBlank { photoId }} → 成品 $composite（已打印只显示成品，本机原图让位）", LogType.INFO)
    }

    /**
     * 已打印角标显示数 = max(serverCount, base + added)。
     * 没点过补打 → 就是 serverCount。
     * serverCount 小于 base → 只显示本机补打数 added。
     */
    fun displayedPrintedCount(fileName: String, serverCount: Int): Int {
        val stat = _localReprintStats.value[fileName] ?: return serverCount
        // For example, with base 5 and added 3: a server count of 4 shows 3, 6 shows 8, and 10
        // shows 10.
        if (serverCount < stat.base) return stat.added
        return maxOf(serverCount, stat.base + stat.added)
    }
    /** 把服务器照片名记为本会话打印过。*/
    internal fun markServerFilePrinted(fileName: String) {
        if (fileName.isBlank()) return
        // The membership check avoids building a new set, and so an extra emission, for a name
        // already recorded.
        if (fileName !in _sessionPrintedServerFileNames.value) {
            _sessionPrintedServerFileNames.value = _sessionPrintedServerFileNames.value + fileName
        }
    }

    /** 清空会话打印集合。*/
    internal fun clearSessionPrintedServerFileNames() {
        if (_sessionPrintedServerFileNames.value.isNotEmpty()) _sessionPrintedServerFileNames.value = emptySet()
    }

    internal fun addCloudPrintProgress(uploadId: Long, p: CloudPrintProgress) {
        // The given uploadId overrides whatever id the progress item carried. Nothing prevents two
        // items with the same id, and updateCloudPrintProgress only ever touches the first of
        // them.
        _cloudPrintProgress.value = _cloudPrintProgress.value + p.copy(uploadId = uploadId)
    }

    /** 按 uploadId 定位进度条并用 [transform] 替换其状态；找不到则不动。 */
    internal fun updateCloudPrintProgress(uploadId: Long, transform: (CloudPrintProgress) -> CloudPrintProgress) {
        val list = _cloudPrintProgress.value
        val idx = list.indexOfFirst { it.uploadId == uploadId }
        if (idx >= 0) {
            val mutable = list.toMutableList()
            mutable[idx] = transform(mutable[idx])
            // A new list is assigned so the StateFlow sees a different value; if the transform
            // returns an equal item, no emission follows.
            _cloudPrintProgress.value = mutable
        }
    }

    /**
     * 真上传的实时百分比写回进度条：只在 phase 为 "uploading" 时生效。
     * [pct] 会被 coerce 到 0..100。
     */
    internal fun reportCloudUploadPercent(uploadId: Long, pct: Int) {
        updateCloudPrintProgress(uploadId) { cur ->
            if (cur.status == "uploading") cur.copy(progress = pct.coerceIn(0, 100)) else cur
        }
    }

    internal fun setCloudPrintThumb(uploadId: Long, path: String?) {
        updateCloudPrintProgress(uploadId) { it.copy(thumbPath = path) }
    }

    /**
     * 用户点「取消上传」关掉进度条：① 取消该 uploadId 的轮询 Job（若有）；② 从 [cloudPrintPollJobs] 移除
     * 注册项；③ 从 [_cloudPrintProgress] 移除进度条项。
     */
    fun dismissCloudPrintProgress(uploadId: Long) {
        // Cancelling the job is skipped when no poll job was registered, but the progress item is
        // still removed.
        cloudPrintPollJobs.remove(uploadId)?.cancel()
        _cloudPrintProgress.value = _cloudPrintProgress.value.filterNot { it.uploadId == uploadId }
    }

    internal fun bumpCacheVersion() {
        // nanoTime gives a new value on each call, so the StateFlow emits even when two bumps fall
        // in the same millisecond.
        _previewCacheVersion.value = System.nanoTime()
        bumpCacheVersionCount++
        val now = System.currentTimeMillis()
        // 限频：距上次记录超过 5s 或每 20 次才记一次日志。
        if (now - lastBumpLogTime > 5_000L || bumpCacheVersionCount % 20 == 0) {
            lastBumpLogTime = now
            val size = previewCacheManager.size()
            Log.i(TAG, "[性能] 缓存刷新 #$bumpCacheVersionCount 缓存=$size/100 张")
        }
    }

    /** 单独 bump 重打印缓存版本号（与预览缓存版本分开）。 */
    internal fun bumpReprintCacheVersion() {
        _reprintCacheVersion.value = System.nanoTime()
    }

    /** 把 store 当前状态推给 UI 的 [cameraPhotoStates]。 */
    internal fun publishRestoredPhotoStates() {
        // Copies the store's current snapshot into the flow without waiting for the store's own
        // callback.
        _cameraPhotoStates.value = photoStateStore.snapshot()
    }

    /** 当前真实状态快照（直接从 store 读）。 */
    internal fun photoStateSnapshot(): CameraPhotoStates = photoStateStore.snapshot()

    /** 抢占一张照片的 in-flight 上传槽；返回 false = 该照片已在上传中。 */
    internal fun tryBeginUpload(photoId: String): Boolean = uploadingPhotoIds.add(photoId)

    /** 释放一张照片的 in-flight 上传槽。 */
    internal fun endUpload(photoId: String) {
        // Should run after every tryBeginUpload that returned true, or the photo stays blocked
        // from uploading again.
        uploadingPhotoIds.remove(photoId)
    }

    /**
     * 打印按钮防抖：距上次放行不足 [PRINT_DEBOUNCE_MS] 返回 false；
     * 否则记下本次时间并返回 true。
     */
    internal fun tryRegisterPrintTap(): Boolean {
        val now = System.currentTimeMillis()
        // Rejected taps do not move the timestamp: taps at 0, 500 and 950 ms return true, false
        // and true.
        if (now - lastPrintTapAt < PRINT_DEBOUNCE_MS) return false
        lastPrintTapAt = now
        return true
    }

    /** 把照片标为 PENDING（委托 [photoStateStore]）。 */
    internal fun markPhotoPending(id: String): Boolean = photoStateStore.markPending(id)

    /** 把照片标为 UPLOADING（委托 [photoStateStore]）。 */
    internal fun markPhotoUploading(id: String): Boolean = photoStateStore.markUploading(id)

    /** 把照片标为 UPLOADED（委托 [photoStateStore]）。 */
    internal fun markPhotoUploaded(id: String): Boolean = photoStateStore.markUploaded(id)

    /** 把照片标为上传失败（委托 [photoStateStore]）。 */
    internal fun markPhotoFailed(id: String): Boolean = photoStateStore.markFailed(id)

    /** 更新相机照片列表 */
    internal fun updateCameraPhotos(block: (MutableList<CameraPhoto>) -> List<CameraPhoto>?): List<CameraPhoto>? {
        // The block gets a copy of the list. Returning null keeps the current list and publishes
        // nothing. The lock is reentrant, so a nested call from inside the block is allowed, but
        // the outer write then replaces whatever the nested call stored. Readers of
        // _cameraPhotos.value outside the lock see the last published list.
        photoListLock.withLock {
            val result = block(_cameraPhotos.value.toMutableList())
            if (result != null) _cameraPhotos.value = result
            return result
        }
    }

    /**
     * 从 photoStateStore 移除照片的状态。
     */
    internal fun removePhotoState(id: String) {
        photoStateStore.remove(id)
    }

    /**
     * 进入直播拍摄会话：记录并持久化相册 id/名，生效池切到该相册池。
     */
    fun enterLiveCapture(albumId: Int, albumName: String?, activity: MainActivity?) {
        // A blank album name is stored as null, so the log shows "-".
        val name = albumName?.takeIf { it.isNotBlank() }
        _liveCaptureAlbumId.value = albumId
        _liveCaptureAlbumName.value = name
        _liveCapturePrintPromptShown.value = false
        localStorage.saveLiveCapture(albumId, name)
        // The pool switch is persisted along with the album, so the next cold start in the init
        // block comes back to this pool.
        _activePoolKey.value = PhotoPool.albumKey(albumId)
        addLog("直播拍摄会话：进入相册 $albumId（${name ?: "-"}）→ 归池 ${PhotoPool.albumKey(albumId)}", LogType.INFO)
        clampPhotoIndexToPool()
        // 记住传入的 Activity，再用最近的 Activity 恢复 USB 相机
        if (activity != null) lastActivityRef = WeakReference(activity)
        // The most recent remembered activity is used, so a null activity passed here still
        // restores USB if an earlier one is alive.
        restoreLiveUsbCamera(getLastActivity())
    }

    /** 记录直播拍摄中已提示过打印 */
    fun markLiveCapturePrintPromptShown() {
        _liveCapturePrintPromptShown.value = true
    }

    /** 结束直播拍摄会话，回到打印池 */
    fun switchToPrintCapture() {
        addLog("直播拍摄会话：切回打印池（原直播相册Id=${_liveCaptureAlbumId.value}）", LogType.INFO)
        _liveCaptureAlbumId.value = null
        _liveCaptureAlbumName.value = null
        _liveCapturePrintPromptShown.value = false
        localStorage.saveLiveCapture(null, null)
        _activePoolKey.value = "print"
        // The clamp runs after the key change, so the index and last captured photo refer to the
        // print pool's list.
        clampPhotoIndexToPool()
    }

    /**
     * 生效池设为打印池（直播拍摄会话中不切）
     */
    fun setActivePrintPool() {
        // During a live-capture session this does nothing; only switchToPrintCapture leaves the
        // album pool.
        if (_liveCaptureAlbumId.value != null) return
        _activePoolKey.value = "print"
        clampPhotoIndexToPool()
    }

    /**
     * 生效池设为该相册池；albumId 为空时不变。
     */
    fun setActiveAlbumPool(albumId: Int?) {
        // A null album id leaves the pool and index untouched.
        if (albumId != null) {
            _activePoolKey.value = PhotoPool.albumKey(albumId)
            clampPhotoIndexToPool()
        }
    }

    /** 按当前池的照片数约束 _currentPhotoIndex，并同步 _lastCapturedPhoto */
    private fun clampPhotoIndexToPool() {
        // For example, a pool of 3 photos turns index 7 into 2; an empty pool sets index 0 and
        // clears the last captured photo.
        val inPool = _cameraPhotos.value.filter { it.poolKey == _activePoolKey.value }
        _currentPhotoIndex.value = if (inPool.isNotEmpty())
            _currentPhotoIndex.value.coerceIn(0, inPool.size - 1) else 0
        _lastCapturedPhoto.value = inPool.getOrNull(_currentPhotoIndex.value)
    }

    /** 按池过滤相机照片（快照） */
    fun cameraPhotosInPool(key: String): List<CameraPhoto> =
        _cameraPhotos.value.filter { it.poolKey == key }

    /** 某个池的照片流 */
    fun cameraPhotosOfPool(key: String): StateFlow<List<CameraPhoto>> =
        _cameraPhotos
            .map { list -> list.filter { it.poolKey == key } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 手动「重新连接」USB 相机：先拆掉当前连接，拆完后按当前模式重新扫描连接。 */
    fun reconnectUsbCamera(activity: MainActivity, mode: UsbConnectionMode) {
        // OFF only shows a toast and does not stop the current connection.
        if (mode == UsbConnectionMode.OFF) {
            _toastMessage.value = "请先开启 USB 相机连接"
            return
        }
        addLog("手动重新连接 USB 相机", LogType.INFO)
        stopCameraConnection()
        viewModelScope.launch {
            // Waits for whatever teardown job is recorded after stopCameraConnection returns, so
            // scanning does not start against a connection still shutting down.
            cameraTeardownJob?.join()
            autoRequestUsbPermission(activity)
        }
    }

    /** 打印浏览器里点选一张照片：电脑照片切到它的预览，相机照片切到它在当前池里的位置。 */
    fun onPhotoClicked(photo: CameraPhoto) {
        if (photo.source == com.torvotra.instantprint.data.model.PhotoSource.COMPUTER) {
            // A computer photo with a negative absoluteIndex does nothing.
            if (photo.absoluteIndex >= 0) loadPreview(photo.absoluteIndex)
            return
        }
        // The index is taken in the active pool's filtered list, not the full camera list, and a
        // photo outside that pool changes nothing.
        val index = _cameraPhotos.value.filter { it.poolKey == _activePoolKey.value }.indexOfFirst { it.id == photo.id }
        if (index >= 0) setCurrentPhotoIndex(index)
    }

    /** 获取 Activity 引用 */
    internal fun getLastActivity(): MainActivity? {
        return lastActivityRef?.get()
    }

    /** 开始连接：计时器每 500ms 更新已用秒数。 */
    internal fun beginCameraConnecting() {
        // A second call while connecting is already in progress returns at once, so the ticker and
        // elapsed time are not restarted.
        if (_cameraConnecting.value) return
        _cameraConnecting.value = true
        _cameraSessionUp.value = false
        _cameraConnectHint.value = null
        _cameraConnectElapsedSec.value = 0
        val started = System.currentTimeMillis()
        cameraConnectingTicker?.cancel()
        cameraConnectingTicker = viewModelScope.launch {
            while (isActive) {
                // Elapsed time comes from the wall clock, not from counting ticks, so it stays
                // correct when a tick is late; the 500 ms period keeps the display at most about
                // half a second behind.
                _cameraConnectElapsedSec.value = ((System.currentTimeMillis() - started) / 1000).toInt()
                delay(500)
            }
        }
    }

    /** 结束连接，停计时、清状态。 */
    internal fun endCameraConnecting() {
        // Resets the same fields that beginCameraConnecting set, so a later begin starts again
        // from zero.
        cameraConnectingTicker?.cancel()
        cameraConnectingTicker = null
        _cameraConnecting.value = false
        _cameraSessionUp.value = false
        _cameraConnectHint.value = null
        _cameraConnectElapsedSec.value = 0
    }


    private fun preloadPreview(index: Int) {
        // 新加载触发时取消旧的预加载任务
        preloadJob?.cancel()
        preloadJob = viewModelScope.launch {
            val serverUrl = _connectionState.value.serverUrl ?: return@launch
            // Nothing is fetched without a server URL, and indices outside 0 until totalPhotos are
            // dropped.
            val total = _totalPhotos.value
            val indices = (-PRELOAD_BEHIND..PRELOAD_AHEAD)
                .map { index + it }
                .filter { it in 0 until total }
                .filter { synchronized(previewCacheMap) { previewCacheMap[it] == null } }

            for (i in indices) {
                try {
                    val previewUrl = "$serverUrl/api/print/preview/$i"
                    val request = Request.Builder().url(previewUrl)
                        .header("User-Agent", "Mozilla/5.0 (Android)").build()

                    withContext(Dispatchers.IO) {
                        // use closes the response even when decoding fails; a failed status, a
                        // missing body or an undecodable image leaves that index uncached.
                        httpClient.newCall(request).execute().use { response ->
                            val bytes = response.body?.bytes()
                            if (response.isSuccessful && bytes != null) {
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
                                    synchronized(previewCacheMap) {
                                        previewCacheMap[i] = bitmap
                                    }
                                }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Failed to preload preview $i: ${e.message}")
                }
            }
        }
    }

    fun getCachedPreviewBitmap(index: Int): Bitmap? {
        // May return null for an index that was never fetched or that has been cleared.
        return synchronized(previewCacheMap) {
            previewCacheMap[index]
        }
    }

    fun clearPreviewCache() {
        synchronized(previewCacheMap) {
            // In-memory bitmaps are recycled and removed under the map lock before the disk-backed
            // preview cache is cleared.
            previewCacheMap.values.forEach { it?.recycle() }
            previewCacheMap.clear()
        }
        previewCacheManager.clear()
        // 删除预览缓存文件
        try {
            // Deleting the disk files is best effort; any exception is swallowed.
            previewCacheFile?.delete()
        } catch (_: Exception) {
        }
        // 清空重印缓存
        reprintPreviewCache.clear()
        // The flows are reset before the backing bitmaps are recycled, so observers never get a
        // snapshot holding recycled bitmaps.
        _reprintPreviewFlow.value = emptyMap()
        _reprintBitmapFlow.value = emptyMap()
        clearReprintBitmapsWithRecycle()
        try {
            reprintCacheFile?.delete()
        } catch (_: Exception) {
        }
        try {
            reprintThumbFile?.delete()
        } catch (_: Exception) {
        }
        // 清空操作记录列表
        _operatedFiles.value = emptyList()
        // 清空本地重印统计
        clearLocalReprintStats()
        // 触发刷新，通知界面重新加载
        _refreshTrigger.value = _refreshTrigger.value + 1
    }

    internal fun refreshCacheCount() {
        // Reports the disk-backed manager's size, not the number of entries in previewCacheMap.
        _previewCacheCount.value = previewCacheManager.size()
    }

    // Recycles every cached reprint bitmap, then empties the cache.
    internal fun clearReprintBitmapsWithRecycle() {
        // Bitmaps already recycled are skipped, and a failure while recycling one does not stop
        // the rest.
        for (b in reprintBitmapCache.values) {
            if (!b.isRecycled) {
                try { b.recycle() } catch (_: Exception) {}
            }
        }
        reprintBitmapCache.clear()
    }

    private fun clearPreviewBitmapsWithRecycle(){
        // Same clearing as the first step of clearPreviewCache, but it also skips bitmaps that
        // were already recycled and leaves every other cache untouched.
        synchronized(previewCacheMap){
            for( b in previewCacheMap.values){
                if(b != null && !b.isRecycled) {
                    try {b.recycle()} catch(_: Exception){}
                }
            }
            previewCacheMap.clear()
        }

    }

}
