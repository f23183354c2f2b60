package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.os.PowerManager
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.AlignmentManager
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.CameraPhotoStates
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.camera.UsbEventStabilizer
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.ComputerSkippedFile
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.TransferTask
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
import com.torvotra.instantprint.util.AppConfig
import com.torvotra.instantprint.util.VersionGateState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

/**
 * Jobs launched in viewModelScope are cancelled when the ViewModel is cleared. The Job fields
 * below let single tasks be cancelled or replaced earlier.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val LOG_RELAY_BUILD_MARKER = "LOG_RELAY_20261023_05"
    }

    /**
     * PhotoFilter has ALL for showing both sources at once, while PhotoSource names exactly one.
     */
    enum class PhotoFilter {
        ALL,
        CAMERA,
        COMPUTER
    }

    enum class PhotoSource {
        COMPUTER,
        CAMERA
    }

    // ==================== Jobs and mutable session state ====================

    private var autoRefreshJob: Job? = null
    private var bumpCacheVersionCount: Int = 0
    private var cameraConnectJob: Job? = null
    private var cameraConnectingTicker: Job? = null

    // Whether camera photos were already restored from the local file cache
    private var cameraPhotosRestoreAttempted = false
    private var cameraTeardownJob: Job? = null
    /**
     * A held wake lock keeps the CPU awake until released, so every acquire path needs a matching
     * release.
     */
    private var cameraWakeLock: PowerManager.WakeLock? = null
    private var configPreloading: Boolean = false
    private var connectJob: Job? = null
    @Volatile private var consecutiveFailCount: Int = 0

    private var ftpCameraServer: FtpCameraServer? = null
    private var ftpIpCollectJob: Job? = null
    private var ftpTransitionJob: Job? = null
    private var isReprintThumbnailLoading: Boolean = false
    /**
     * A WeakReference does not keep the activity alive, so get() returns null once it has been
     * collected. Check the result every time.
     */
    private var lastActivityRef: WeakReference<MainActivity>? = null
    private var lastAutoRelayUploadAt: Long = 0L
    private var lastBumpLogTime: Long = 0L
    private var lastConfirmedReuploadId: String? = null
    private var lastPrintTapAt: Long = 0L
    private var liveViewFrameJob: Job? = null
    private var liveViewStatusJob: Job? = null
    private var loadOperatedFilesJob: Job? = null
    private var nextCloudUploadId: Long = 0L
    private var pendingAlbumCameraReadPool: String? = null
    @Volatile private var pendingPrintRecovery: PendingPrintRecovery? = null
    private var periodicVerificationJob: Job? = null
    private var permissionResult: CompletableDeferred<Boolean>? = null
    private var photoCacheSaveAtMs: Long = 0L
    private var photoCacheSaveJob: Job? = null
    private var preloadJob: Job? = null
    private var preloadNextJob: Job? = null
    // Job that currently holds preloadGate
    @Volatile private var preloadOwnerJob: Job? = null

    // Auto-reconnect state — shared Job prevents duplicate reconnect paths
    private var reconnectJob: Job? = null
    @Volatile private var reprintThumbnailLoadingStartedAt: Long = 0L
    @Volatile private var reprintThumbnailOwnerJob: Job? = null
    private var snVerifyJob: Job? = null
    private var usbDetachCleanupJob: Job? = null
    private var usbStabilizeJob: Job? = null
    @Volatile private var wasDisconnected = false

    // ==================== Repositories and helpers ====================

    private val localStorage = LocalStorage.getInstance(application)
    private val userRepository = UserRepository(application)
    private val connectionRepository = ConnectionRepository(application)
    private val printRepository = PrintRepository()
    // Alignment data manager
    private val alignmentManager_ = AlignmentManager(application)
    // Preview cache manager
    private val previewCacheManager = PreviewCacheManager(application)
    // In-memory edit override map (fileName → local file path)
    val photoEditOverridePaths = mutableStateMapOf<String, String>()
    // Files transferred via direct LAN
    val lanReplacedFileNames = mutableStateMapOf<String, Boolean>()
    private val cameraTransferRepository = CameraTransferRepository(application)
    private val photoLifecycleRepository = PhotoLifecycleRepository.getInstance(application)
    /**
     * The ledger is built on first use, so a session that never touches it never creates it.
     */
    private val photoDedupLedger by lazy { com.torvotra.instantprint.data.camera.PhotoDedupLedger(application) }
    private val notificationHelper = NotificationHelper(application)
    private val feishuWebhookUrl = "https://open.feishu.cn/open-apis/bot/v2/hook/YOUR_WEBHOOK_TOKEN"
    private val feishuNotifier = FeishuNotifier(feishuWebhookUrl)

    // User state
    private val _currentUser = MutableStateFlow<User?>(null)
    /**
     * The pattern here is a private MutableStateFlow with a public read-only StateFlow view, so
     * only this class writes the value.
     */
    val currentUser: StateFlow<User?> = _currentUser

    // Session restore — true while checking stored session on startup
    private val _isRestoringSession = MutableStateFlow(false)
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession

    // Feature key of the login prompt dialog (null = hidden)
    private val _loginPromptFeature = MutableStateFlow<String?>(null)
    val loginPromptFeature: StateFlow<String?> = _loginPromptFeature

    // Server storage info
    private val _storageInfo = MutableStateFlow<WebStorageInfo?>(null)
    val storageInfo: StateFlow<WebStorageInfo?> = _storageInfo

    // Connection state
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    // Print mode — restored from localStorage
    private val _printMode = MutableStateFlow(localStorage.getPrintModeEnabled())
    val printMode: StateFlow<Boolean> = _printMode

    // Print settings
    private val _printSettings = MutableStateFlow(PrintSettings())
    val printSettings: StateFlow<PrintSettings> = _printSettings
    private val _printSettingsSyncing = MutableStateFlow(false)
    val printSettingsSyncing: StateFlow<Boolean> = _printSettingsSyncing

    // Cloud printer settings — separate snapshot from the local _printSettings
    private val _cloudPrintSettings = MutableStateFlow(PrintSettings())
    val cloudPrintSettings: StateFlow<PrintSettings> = _cloudPrintSettings
    private val _cloudPrintSettingsSyncing = MutableStateFlow(false)
    val cloudPrintSettingsSyncing: StateFlow<Boolean> = _cloudPrintSettingsSyncing
    private val _cloudSettingsReported = MutableStateFlow(false)
    val cloudSettingsReported: StateFlow<Boolean> = _cloudSettingsReported

    // Low performance mode
    private val _lowPerfMode = MutableStateFlow(localStorage.getLowPerfMode())
    val lowPerfMode: StateFlow<Boolean> = _lowPerfMode

    // USB connection mode
    private val _usbConnectionMode = MutableStateFlow(localStorage.getUsbConnectionMode())
    val usbConnectionMode: StateFlow<UsbConnectionMode> = _usbConnectionMode
    /**
     * stateIn with Eagerly starts collecting at once in viewModelScope, and the initial value is
     * computed from the current mode. A read before the first emission is therefore already
     * correct, for example false when the stored mode is OFF.
     */
    val usbCameraEnabled: StateFlow<Boolean> = _usbConnectionMode
        .map { it != UsbConnectionMode.OFF }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _usbConnectionMode.value != UsbConnectionMode.OFF)

    // Background run mode — keep service alive when activity destroyed
    private val _backgroundRunEnabled = MutableStateFlow(localStorage.getBackgroundRunEnabled())
    val backgroundRunEnabled: StateFlow<Boolean> = _backgroundRunEnabled

    // Photo upload active
    private val _photoUploadActive = MutableStateFlow(false)
    val photoUploadActive: StateFlow<Boolean> = _photoUploadActive

    // FTP camera mode — start FTP server, camera connects as FTP client
    private val _ftpCameraEnabled = MutableStateFlow(localStorage.getFtpCameraEnabled())
    val ftpCameraEnabled: StateFlow<Boolean> = _ftpCameraEnabled
    /**
     * Same single-winner guard as preloadGate. Only the caller whose compareAndSet(false, true)
     * succeeds may go on.
     */
    private val ftpStartInFlight = AtomicBoolean(false)

    private val _ftpServerRunning = MutableStateFlow(false)
    val ftpServerRunning: StateFlow<Boolean> = _ftpServerRunning
    private val _ftpServerIpAddress = MutableStateFlow<String?>(null)
    val ftpServerIpAddress: StateFlow<String?> = _ftpServerIpAddress
    private val _ftpCandidateIps = MutableStateFlow<List<String>>(emptyList())
    val ftpCandidateIps: StateFlow<List<String>> = _ftpCandidateIps
    private val _ftpServerError = MutableStateFlow<String?>(null)
    val ftpServerError: StateFlow<String?> = _ftpServerError
    private val _ftpCameraConnected = MutableStateFlow(false)
    val ftpCameraConnected: StateFlow<Boolean> = _ftpCameraConnected

    // FTP IP change events
    private val _ftpIpChangedEvent = MutableSharedFlow<FtpIpChangedInfo>(extraBufferCapacity = 4)
    val ftpIpChangedEvent: SharedFlow<FtpIpChangedInfo> = _ftpIpChangedEvent

    private val _isPrintModeSyncing = MutableStateFlow(false)
    val isPrintModeSyncing: StateFlow<Boolean> = _isPrintModeSyncing

    // Preview animation
    private val _currentPreview = MutableStateFlow<PrintPreview?>(null)
    val currentPreview: StateFlow<PrintPreview?> = _currentPreview

    // Total photo count
    private val _totalPhotos = MutableStateFlow(0)
    val totalPhotos: StateFlow<Int> = _totalPhotos

    // fileName list from the computer list API
    private val _serverFileNames = MutableStateFlow<List<String>>(emptyList())
    val serverFileNames: StateFlow<List<String>> = _serverFileNames

    // fileName → lastModified timestamp (ms since epoch)
    private val _serverPhotoTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    val serverPhotoTimes: StateFlow<Map<String, Long>> = _serverPhotoTimes

    // Logs — restored from localStorage
    private val _logs = MutableStateFlow(localStorage.getLogEntries())
    val logs: StateFlow<List<LogEntry>> = _logs

    // Loading states
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // Loading state for the connection process
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting

    private val _isPreloading = MutableStateFlow(false)
    val isPreloading: StateFlow<Boolean> = _isPreloading

    // Print mode: which connect mode was active
    private val _printConnectMode = MutableStateFlow<ConnectMode?>(null)
    val printConnectMode: StateFlow<ConnectMode?> = _printConnectMode

    private val _printPoolIngestPaused = MutableStateFlow(false)
    val printPoolIngestPaused: StateFlow<Boolean> = _printPoolIngestPaused

    // Print mode controls whether photos are printable
    private val _printModeActive = MutableStateFlow(false)
    val printModeActive: StateFlow<Boolean> = _printModeActive

    // Selected cloud album id + manual-selection flag
    private val _selectedCloudAlbumId = MutableStateFlow(0)
    val selectedCloudAlbumId: StateFlow<Int> = _selectedCloudAlbumId
    private val _cloudAlbumManuallySet = MutableStateFlow(false)

    // Cloud connection state — login state + PC online
    private val _cloudLoggedIn = MutableStateFlow(false)
    val cloudLoggedIn: StateFlow<Boolean> = _cloudLoggedIn
    private val _cloudPcOnline = MutableStateFlow(false)
    val cloudPcOnline: StateFlow<Boolean> = _cloudPcOnline
    // Cloud round-trip latency in ms (-1 = not measured)
    private val _cloudLatencyMs = MutableStateFlow(-1)
    val cloudLatencyMs: StateFlow<Int> = _cloudLatencyMs
    // LAN ping in ms (-1 = not measured)
    private val _lanPingMs = MutableStateFlow(-1)
    val lanPingMs: StateFlow<Int> = _lanPingMs

    // Progress of cloud print jobs started from this phone
    private val _cloudPrintProgress = MutableStateFlow<List<CloudPrintProgress>>(emptyList())
    val cloudPrintProgress: StateFlow<List<CloudPrintProgress>> = _cloudPrintProgress

    private val cloudPrintPollJobs: MutableMap<Long, Job> = mutableMapOf()

    /**
     * There is no replay and no buffer, so emit() suspends until every current collector has
     * received the result. A result emitted while nothing collects is dropped.
     */
    private val _cloudPrintResult = MutableSharedFlow<CloudPrintResult>()
    val cloudPrintResult: SharedFlow<CloudPrintResult> = _cloudPrintResult
    private val cloudPrintInFlightPhotoIds = mutableSetOf<String>()

    /**
     * Same delivery rules as _cloudPrintResult: emit() waits for collectors, and a result sent
     * with no collector is lost.
     */
    private val _lanPrintResult = MutableSharedFlow<LanPrintResult>()
    val lanPrintResult: SharedFlow<LanPrintResult> = _lanPrintResult

    /**
     * Same buffering as _ftpIpChangedEvent: up to four pending animation events, none replayed to
     * late subscribers.
     */
    private val _printAnimationEvent = MutableSharedFlow<PrintAnimationEvent>(extraBufferCapacity = 4)
    val printAnimationEvent: SharedFlow<PrintAnimationEvent> = _printAnimationEvent

    // UI-display counter for printed photos
    private val _printedPhotoCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val printedPhotoCounts: StateFlow<Map<String, Int>> = _printedPhotoCounts

    // Local reprint ledger (fileName -> LocalReprintStat)
    private val _localReprintStats = MutableStateFlow<Map<String, LocalReprintStat>>(emptyMap())
    val localReprintStats: StateFlow<Map<String, LocalReprintStat>> = _localReprintStats

    // Composite map: base fileName → composite file name
    private val _lanCompositeNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val lanCompositeNames: StateFlow<Map<String, String>> = _lanCompositeNames

    // Composite key → seed thumbnail path
    private val _compositeSeedThumbs = MutableStateFlow<Map<String, String>>(emptyMap())
    val compositeSeedThumbs: StateFlow<Map<String, String>> = _compositeSeedThumbs

    private val _sessionPrintedServerFileNames = MutableStateFlow<Set<String>>(emptySet())
    val sessionPrintedServerFileNames: StateFlow<Set<String>> = _sessionPrintedServerFileNames

    // Preload control — AtomicBoolean guard plus the Job that holds it
    private val preloadGate = AtomicBoolean(false)
    private val preloadGateOwner = AtomicReference<Job?>(null)

    // fileName → face count
    private val _faceCountMap = MutableStateFlow<Map<String, Int>>(emptyMap())
    val faceCountMap: StateFlow<Map<String, Int>> = _faceCountMap

    private val _previewCacheVersion = MutableStateFlow(0L)
    val previewCacheVersion: StateFlow<Long> = _previewCacheVersion
    private val _reprintCacheVersion = MutableStateFlow(0L)
    val reprintCacheVersion: StateFlow<Long> = _reprintCacheVersion

    private val _refreshTrigger = MutableStateFlow(0)
    val refreshTrigger: StateFlow<Int> = _refreshTrigger

    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig
    private val _versionGate = MutableStateFlow<VersionGateState?>(null)
    val versionGate: StateFlow<VersionGateState?> = _versionGate

    private val _previewRefreshTrigger = MutableStateFlow(0)
    val previewRefreshTrigger: StateFlow<Int> = _previewRefreshTrigger
    private val _printCountRefreshTrigger = MutableStateFlow(0)
    val printCountRefreshTrigger: StateFlow<Int> = _printCountRefreshTrigger

    private val _previewAnimating = MutableStateFlow(false)
    val previewAnimating: StateFlow<Boolean> = _previewAnimating
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage

    // Computer list skipped files
    private val _computerSkippedFiles = MutableStateFlow<List<ComputerSkippedFile>>(emptyList())
    val computerSkippedFiles: StateFlow<List<ComputerSkippedFile>> = _computerSkippedFiles

    // Thumbnail cache for skipped files (fileName → Bitmap)
    private val _computerSkippedThumbnails = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val computerSkippedThumbnails: StateFlow<Map<String, Bitmap>> = _computerSkippedThumbnails

    // ==================== Camera photo list state ====================

    // Camera photos from SD card
    private val _cameraPhotos = MutableStateFlow<List<CameraPhoto>>(emptyList())
    val cameraPhotos: StateFlow<List<CameraPhoto>> = _cameraPhotos

    // Newly captured photos for the home preview; replay = 1 so a late subscriber still gets the latest one
    private val previewPhotos = kotlinx.coroutines.flow.MutableSharedFlow<CameraPhoto>(replay = 1)
    /**
     * A ReentrantLock can be taken again by the thread that already holds it. Each lock() needs a
     * matching unlock(), preferably in finally.
     */
    private val photoListLock = ReentrantLock()

    private val _cameraPhotoStates = MutableStateFlow<CameraPhotoStates?>(null)
    val cameraPhotoStates: StateFlow<CameraPhotoStates?> = _cameraPhotoStates
    private val photoStateStore = CameraPhotoStateStore()
    /**
     * Single add, remove and contains calls are atomic. Iterating over the set still needs a
     * synchronized block on the set itself.
     */
    private val uploadingPhotoIds = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private val _liveCaptureAlbumId = MutableStateFlow<Int?>(null)
    val liveCaptureAlbumId: StateFlow<Int?> = _liveCaptureAlbumId
    private val _liveCaptureAlbumName = MutableStateFlow<String?>(null)
    val liveCaptureAlbumName: StateFlow<String?> = _liveCaptureAlbumName
    private val _activePoolKey = MutableStateFlow<String?>(null)
    val activePoolKey: StateFlow<String?> = _activePoolKey
    private val _liveCapturePrintPromptShown = MutableStateFlow(false)
    val liveCapturePrintPromptShown: StateFlow<Boolean> = _liveCapturePrintPromptShown
    /**
     * Exposes the same flow object as cameraPhotos, so both always emit identical lists.
     */
    val cameraPhotosInActivePool: StateFlow<List<CameraPhoto>> = _cameraPhotos

    // Non-printable camera photos
    private val _skippedCameraPhotos = MutableStateFlow<List<CameraPhoto>>(emptyList())
    val skippedCameraPhotos: StateFlow<List<CameraPhoto>> = _skippedCameraPhotos

    private val _selectedPhotos = MutableStateFlow<Set<String>>(emptySet())
    val selectedPhotos: StateFlow<Set<String>> = _selectedPhotos

    // Transfer tasks
    private val _transferTasks = MutableStateFlow<List<TransferTask>>(emptyList())
    val transferTasks: StateFlow<List<TransferTask>> = _transferTasks

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning
    private val _isTransferring = MutableStateFlow(false)
    val isTransferring: StateFlow<Boolean> = _isTransferring
    private val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing
    private val _remoteShootVisible = MutableStateFlow(false)
    val remoteShootVisible: StateFlow<Boolean> = _remoteShootVisible

    // ==================== Live view state ====================

    private val _liveViewBitmap = MutableStateFlow<Bitmap?>(null)
    val liveViewBitmap: StateFlow<Bitmap?> = _liveViewBitmap
    private val _liveViewStatus = MutableStateFlow<LiveViewStatus?>(null)
    val liveViewStatus: StateFlow<LiveViewStatus?> = _liveViewStatus
    private val _liveViewHint = MutableStateFlow<String?>(null)
    val liveViewHint: StateFlow<String?> = _liveViewHint
    private val _liveViewFrameSeq = MutableStateFlow(0L)
    val liveViewFrameSeq: StateFlow<Long> = _liveViewFrameSeq
    private val _isFocusing = MutableStateFlow(false)
    val isFocusing: StateFlow<Boolean> = _isFocusing

    // ==================== Camera connection state ====================

    private val _cameraDiscovered = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    val cameraDiscovered: StateFlow<List<DiscoveredCamera>> = _cameraDiscovered
    private val _cameraConnected = MutableStateFlow(false)
    val cameraConnected: StateFlow<Boolean> = _cameraConnected
    private val _cameraConnecting = MutableStateFlow(false)
    val cameraConnecting: StateFlow<Boolean> = _cameraConnecting
    private val _cameraConnectElapsedSec = MutableStateFlow(0)
    val cameraConnectElapsedSec: StateFlow<Int> = _cameraConnectElapsedSec
    private val _cameraSessionUp = MutableStateFlow(false)
    val cameraSessionUp: StateFlow<Boolean> = _cameraSessionUp
    private val _cameraConnectHint = MutableStateFlow<String?>(null)
    val cameraConnectHint: StateFlow<String?> = _cameraConnectHint

    // Pending camera read count: null = idle (hide card), 0 = listening, >0 = incremental
    private val _cameraReadPrompt = MutableStateFlow<Int?>(null)
    val cameraReadPrompt: StateFlow<Int?> = _cameraReadPrompt
    private val _cameraReadPromptManual = MutableStateFlow(false)
    val cameraReadPromptManual: StateFlow<Boolean> = _cameraReadPromptManual
    private val _cameraReadSlotOptions = MutableStateFlow<List<String>>(emptyList())
    val cameraReadSlotOptions: StateFlow<List<String>> = _cameraReadSlotOptions
    private val _cameraBrowseRequested = MutableStateFlow(false)
    val cameraBrowseRequested: StateFlow<Boolean> = _cameraBrowseRequested
    private val _lastCapturedPhoto = MutableStateFlow<CameraPhoto?>(null)
    val lastCapturedPhoto: StateFlow<CameraPhoto?> = _lastCapturedPhoto
    private val _currentPhotoIndex = MutableStateFlow(0)
    val currentPhotoIndex: StateFlow<Int> = _currentPhotoIndex

    private val _photoSource = MutableStateFlow(PhotoSource.COMPUTER)
    val photoSource: StateFlow<PhotoSource> = _photoSource
    private val _photoFilter = MutableStateFlow(PhotoFilter.ALL)
    val photoFilter: StateFlow<PhotoFilter> = _photoFilter

    private val _lifecycleRecords = MutableStateFlow<List<PhotoLifecycleRecord>>(emptyList())
    val lifecycleRecords: StateFlow<List<PhotoLifecycleRecord>> = _lifecycleRecords
    private val _operatedFiles = MutableStateFlow<List<OperatedFile>>(emptyList())
    val operatedFiles: StateFlow<List<OperatedFile>> = _operatedFiles

    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex
    @Volatile private var serverVersion: Int = 0
    private val _isPrinting = MutableStateFlow(false)
    val isPrinting: StateFlow<Boolean> = _isPrinting
    private val _isReprinting = MutableStateFlow(false)
    val isReprinting: StateFlow<Boolean> = _isReprinting

    private val MAX_FAIL_BEFORE_DISCONNECT = 3
    private val MAX_REPRINT_CACHE_ENTRIES = 50

    // ==================== Reprint caches ====================

    private val reprintPreviewCache = LinkedHashMap<String, PrintPreview>()
    private val _reprintPreviewFlow = MutableStateFlow<Map<String, PrintPreview>>(emptyMap())
    val reprintPreviewFlow: StateFlow<Map<String, PrintPreview>> = _reprintPreviewFlow

    // Reprint bitmap cache (fileName → Bitmap)
    private val reprintBitmapCache = LinkedHashMap<String, Bitmap>()
    private val _reprintBitmapFlow = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val reprintBitmapFlow: StateFlow<Map<String, Bitmap>> = _reprintBitmapFlow

    private val usbStabilizer = UsbEventStabilizer()

    /**
     * by lazy reads the stored paths on first access, not at construction, and never reads them
     * again.
     */
    private val previewCacheFile by lazy { localStorage.getPreviewCachePaths() }   // persistence read (by design)
    private val reprintCacheFile by lazy { localStorage.getReprintCachePaths() }    // persistence read (by design)
    private val reprintThumbFile by lazy { localStorage.getReprintThumbPaths() }   // persistence read (by design)

    // ==================== Preview prefetch ====================
    private val PRELOAD_AHEAD = 5
    private val PRELOAD_BEHIND = 1
    val MAX_CACHE_SIZE = 17
    // Access-ordered map for LRU eviction
    private val previewCacheMap = LinkedHashMap<Int, Bitmap>(MAX_CACHE_SIZE + 4, 0.75f, true)

    private val httpClient by lazy { OkHttpClient() }
    /**
     * SimpleDateFormat is not thread-safe, so use each instance from one thread at a time. This
     * one always uses Locale.CHINA, while timeFormat follows the device locale.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    /**
     * Formats a time such as 14:05:09, padded to two digits per field.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    // UI-safe preview cache counter
    private val _previewCacheCount = MutableStateFlow(0)
    val previewCacheCount: StateFlow<Int> = _previewCacheCount

    /**
     * Same locking rule as uploadingPhotoIds: iterate only while synchronized on this set.
     */
    private val reprintThumbnailInflight = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Lives in the app's private filesDir, so the file is removed with app data. The path is
     * resolved on first access.
     */
    private val cameraPhotoCacheFile by lazy { File(getApplication<Application>().filesDir, "camera_photos_cache.json") }
    private val skippedCameraPhotosCacheFile by lazy { File(getApplication<Application>().filesDir, "skipped_camera_photos_cache.json") }
}
