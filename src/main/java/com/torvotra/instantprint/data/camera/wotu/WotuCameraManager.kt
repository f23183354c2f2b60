/*
 * Drives one USB PTP camera at a time, from discovery and per-brand session setup to turning
 * camera events into downloaded JPEG files. connectToCamera opens the interface, probes readiness,
 * opens a brand-specific session and bootstrap, then starts the interrupt worker, health monitor
 * and brand poll loop; early failures go through fail, which runs cleanup. Handles from interrupt
 * events, polls and re-enumeration diffs all funnel into dispatchHandle, which reads ObjectInfo,
 * keeps unprotected JPEGs and calls downloadLevel3. Byte fetches pass through the Core request
 * scheduler back into loadForRequest on the synchronous executor, and finished files go into a
 * checkpoint ledger. With a card-reader fallback set, many operations delegate to it.
 */
package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraConnectionState
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.ConnectionGeneration
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.CameraCommandAsyncWorker
import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum
import com.torvotra.instantprint.data.camera.core.ConnectionTier
import com.torvotra.instantprint.data.camera.core.NikonObjectPropsCache
import com.torvotra.instantprint.data.camera.core.CameraCommandSyncWorkerV2
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpCommandRecorder
import com.torvotra.instantprint.data.camera.core.PtpContainer
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.api.Core
import com.torvotra.instantprint.data.camera.core.api.CoreObjectPort
import com.torvotra.instantprint.data.camera.core.event.CameraEventBus
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.event.CameraStateActor
import com.torvotra.instantprint.data.camera.core.event.EventPollActor
import com.torvotra.instantprint.data.camera.core.event.ObjectListActor
import com.torvotra.instantprint.data.camera.core.request.RequestQueue
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import com.torvotra.instantprint.data.camera.core.session.CameraSessionPool
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import com.torvotra.instantprint.data.camera.liveview.LiveViewFrameSource
import com.torvotra.instantprint.data.model.CameraPhoto
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.torvotra.instantprint.data.camera.CameraCheckpointStore
import com.torvotra.instantprint.data.camera.CameraPhase
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.api.CoreApiV5
import com.torvotra.instantprint.data.camera.core.EosOpenSessionAction
import com.torvotra.instantprint.data.camera.core.PtpResult
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.camera.core.ActionResult
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.CompatibleOpenSessionAction
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.SonyOpenSessionAction
import kotlinx.coroutines.delay
import android.hardware.usb.UsbConstants
import com.torvotra.instantprint.data.camera.CameraModelMapper
import com.torvotra.instantprint.data.camera.CameraVendorIds
import com.torvotra.instantprint.data.camera.core.FujiPathRouter
import kotlinx.coroutines.withContext
import com.torvotra.instantprint.data.camera.CameraDiagnosticReporter
import com.torvotra.instantprint.data.camera.CardReaderCameraManager
import com.torvotra.instantprint.data.camera.core.CanonBootstrapAction
import com.torvotra.instantprint.data.camera.core.FujiBootstrapAction
import com.torvotra.instantprint.data.camera.core.NikonBootstrapAction
import com.torvotra.instantprint.data.camera.core.PanasonicBootstrapAction
import com.torvotra.instantprint.data.camera.core.SonyCheckMTPModeAction
import com.torvotra.instantprint.data.camera.core.SonyFiveStepBootstrapAction
import com.torvotra.instantprint.data.camera.core.SonyStorageDest
import com.torvotra.instantprint.data.camera.core.SonyStorageDestCheckAction
import com.torvotra.instantprint.data.camera.core.EventObjectHandlePolicy
import com.torvotra.instantprint.data.camera.core.FujiCheckEventAction
import com.torvotra.instantprint.data.camera.core.PanasonicCheckEventAction
import com.torvotra.instantprint.data.camera.core.PtpPacket
import com.torvotra.instantprint.data.camera.core.VendorEvent
import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.core.PtpUsbArbiter
import kotlin.jvm.Volatile
import com.torvotra.instantprint.data.camera.core.SonyRetrieveObjectHandlesAction
import com.torvotra.instantprint.data.camera.core.EosCheckEventAction
import com.torvotra.instantprint.data.camera.core.NikonChangeApplicationModeAction
import com.torvotra.instantprint.data.camera.core.NikonCheckEventAction
import com.torvotra.instantprint.data.camera.core.SonyCheckEventAction
import com.torvotra.instantprint.data.camera.CameraObjectKey
import com.torvotra.instantprint.data.camera.core.EosEventPollFallback
import com.torvotra.instantprint.data.camera.core.EosKeepDeviceOnAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.torvotra.instantprint.data.camera.JpegOnlyPolicy
import com.torvotra.instantprint.data.camera.core.PhotoTakenTime
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import java.io.File
import android.media.ExifInterface
import com.torvotra.instantprint.data.camera.core.CanonRetrieveLevel3PartialAction
import com.torvotra.instantprint.data.camera.core.NikonGetLargeThumbAction
import com.torvotra.instantprint.data.camera.core.PtpAction
import com.torvotra.instantprint.data.camera.core.RetrieveLevel2Action
import com.torvotra.instantprint.data.camera.core.RetrieveLevel3Action
import com.torvotra.instantprint.data.camera.core.RetrieveLevel3PartialAction
import com.torvotra.instantprint.data.camera.core.request.CameraRequest
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.torvotra.instantprint.data.camera.storageSlotLabel
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull
import com.torvotra.instantprint.data.camera.core.EosTakePictureAction
import com.torvotra.instantprint.data.camera.core.NikonTakePictureAction
import com.torvotra.instantprint.data.camera.core.NikonWaitDeviceReadyAction
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.camera.core.PanasonicCommands
import com.torvotra.instantprint.data.camera.core.PtpCommands
import com.torvotra.instantprint.data.camera.core.StorageSlot
import kotlin.math.abs
import com.torvotra.instantprint.data.camera.core.RetrieveObjectInfoAction

/**
 * Implements the camera manager plus the browse, live view, photo callback, error callback, raw
 * format and USB permission capabilities over one PtpUsbDeviceV2; live view is offered only for
 * the CANON brand. Construction starts the actor pipeline at once, so an instance already holds
 * running coroutines before any camera is connected.
 */
class WotuCameraManager(
    private val context: Context,
) : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    /**
     * System USB service, used to list attached devices for discovery, for permission checks, and
     * for the presence checks in the readiness probe and the health monitor.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Written directly at each connection phase (CONNECTING, INITIALIZING, WORKING, ERROR,
     * MODE_NOT_SUPPORTED, DISCONNECTED) and by notifyConnectionLost; consumers only see it through
     * the read-only connectionState.
     */
    private val _connectionState = MutableStateFlow(CameraConnectionState())
    override val connectionState: StateFlow<CameraConnectionState> = _connectionState.asStateFlow()
    /**
     * Rises only through advanceTier and drops back to NONE only in cleanup; disconnect reads it
     * before cleanup to decide whether a session was ever opened and CloseSession may be sent.
     */
    @Volatile private var tier: ConnectionTier = ConnectionTier.NONE

    /**
     * SupervisorJob keeps one failed child, such as a dispatch, drain, refresh or keep-alive
     * coroutine, from cancelling its siblings; the actors, per-handle downloads, cooldown retries
     * and refresh jobs all run here on the IO dispatcher.
     */
    private val eventScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by the router, the request scheduler and the Core so all three agree on which
     * connection an event or request belongs to.
     */
    private val generation: ConnectionGeneration = ConnectionGeneration()
    /**
     * Every Core component logs through logToUI with a "[CORE]" prefix, so their lines land in the
     * same logCallback as this class's own messages.
     */
    private val eventBus: CameraEventBus = CameraEventBus(log = { logToUI("[CORE] $it") })
    private val router: CameraEventRouter = CameraEventRouter(eventBus, generation) { logToUI("[CORE] $it") }
    /**
     * Publishes the derived connection status that wotuStatus exposes.
     */
    private val stateActor: CameraStateActor = CameraStateActor(
        bus = eventBus,
        scope = eventScope,
        log = { logToUI("[CORE] $it") },
    )
    /**
     * Restricts the object list to the single JPEG format code taken from JpegOnlyPolicy.
     */
    private val objectListActor: ObjectListActor = ObjectListActor(
        bus = eventBus,
        scope = eventScope,
        allowedFormats = setOf(JpegOnlyPolicy.FORMAT_JPEG), // EXIF/JPEG
        log = { logToUI("[CORE] $it") },
    )
    /**
     * Holds pending level requests; disconnect and the health monitor purge it, the Panasonic
     * keep-alive reads its size, and importBatch promotes thumbnail entries in it.
     */
    private val requestQueue: RequestQueue = RequestQueue { logToUI("[CORE] $it") }
    /**
     * The scheduler receives loadForRequest as its loader, so every getObjectLevel call made
     * through coreApi ends up in fetchBytesRaw on the synchronous executor.
     */
    private val requestScheduler: RequestSchedulerActor =
        RequestSchedulerActor(eventScope, requestQueue, generation, { loadForRequest(it) }) { logToUI("[CORE] $it") }
    /**
     * Tracks session health: the CANON keep-alive records each result here and can mark it failed,
     * cleanup invalidates it and disconnect releases it.
     */
    private val sessionPool: CameraSessionPool =
        CameraSessionPool(enabled = true, log = { msg, _ -> logToUI("[CORE] $msg") })
    /**
     * Lazy so the store is created only on first use; cleanup and importBatch flush it, and
     * downloadLevel3 reads, removes and marks entries in it.
     */
    private val checkpointStore: CameraCheckpointStore by lazy { CameraCheckpointStore(context) }
    /**
     * Set from the camera at each connect; downloadLevel3 recomputes it from connectedCamera when
     * it is blank.
     */
    @Volatile private var ledgerCameraKey: String = ""
    /**
     * Counts ledger hits over this instance's lifetime; importBatch reads it before and after a
     * batch and logs the difference.
     */
    private val ledgerHitCount = java.util.concurrent.atomic.AtomicInteger(0)
    // PTP surface the Core drives through the current synchronous or async session.
    internal val corePort: CorePort = object : CorePort, CoreObjectPort by WotuCorePort(this) {
        // Chooses the async worker when asyncWorkerCarriesCommands() holds, otherwise the synchronous
        // executor; either may be null while no camera is connected.
        private fun current(): PtpCommandExecutor? = (if (asyncWorkerCarriesCommands()) async else sync) as? PtpCommandExecutor
        // Returns an empty list while no executor is set, so a caller polling between connections
        // sees no events rather than an error.
        override fun pollEventsOpenSession(): List<PtpContainer> {
            val c = current() ?: return emptyList()
            return c.pollEvents()
        }
        override fun deleteObject(handle: Int): Boolean = true
        // A failed write still counts as done when the value reads back at the target.
        override fun setUInt16Property(propertyCode: Int, value: Int): Boolean {
            val c = current() ?: return false
            val ok = c.setUInt16Property(propertyCode, value)
            if (ok) return true
            // Example: the write returns false but reading the property back gives the target
            // value, so true is returned; if the read throws, runCatching yields null, which never
            // equals value, so false is returned.
            return runCatching { c.getUInt16Property(propertyCode) }.getOrNull() == value
        }
    }
    /**
     * Built once with the shared bus, scheduler and generation plus corePort; coreApi exposes its
     * apiV5, whose level reads travel through the scheduler back into loadForRequest.
     */
    private val core: Core = Core(
        bus = eventBus,
        scheduler = requestScheduler,
        generation = generation,
        corePort,
        scope = eventScope,
    ) { logToUI("[CORE] $it") }
    // Connection status derived by the state actor.
    val wotuStatus: StateFlow<CameraConnectionStatusEnum> = stateActor.state
    /**
     * Replaced as a whole on each discoverCameras scan, never merged with the previous list.
     */
    private val _discoveredCameras = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    override val discoveredCameras: StateFlow<List<DiscoveredCamera>> = _discoveredCameras.asStateFlow()

    /**
     * In this class the recorder is only summarised and ended during disconnect.
     */
    private val commandRecorder = PtpCommandRecorder()
    /**
     * Assigned by the host; when the card-reader fallback is installed, the captured and preview
     * callbacks held at that moment are copied onto it.
     */
    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null
    override var onPhotoPreviewCaptured: ((CameraPhoto) -> Unit)? = null
    override var onPhotoError: ((String) -> Unit)? = null
    override var onRawFormatDiscarded: ((String) -> Unit)? = null

    /**
     * Set from the camera at connect and not reset by cleanup; the brand branches in polling,
     * event handling, dispatch, download and capture all read it.
     */
    internal var currentBrand: CameraBrand = CameraBrand.UNKNOWN
    /**
     * Handles that were downloaded or served from the ledger; cleanup does not clear it, and
     * browseImportedHandles hands out a snapshot.
     */
    private var importedHandles: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    /**
     * Non-null only after the FUJIFILM card-reader path succeeds; disconnect disconnects and drops
     * it.
     */
    private var fallback: CameraManager? = null
    /**
     * The only executor that carries commands, because asyncWorkerCarriesCommands returns false;
     * cleanup sets it to null, and most operations report the camera as not connected while it is
     * null.
     */
    internal var sync: PtpCommandExecutor? = null
    /**
     * Created only after bootstrap succeeds; it feeds interrupt packets into handleEvent and is
     * stopped by disconnect, releaseImmediate, cleanup and the health monitor.
     */
    private var async: CameraCommandAsyncWorker? = null
    internal var device: PtpUsbDeviceV2? = null
    internal var deviceInfo: PtpDeviceInfo? = null
    private var connectedDevice: UsbDevice? = null
    private var connectedCamera: DiscoveredCamera? = null
    /**
     * Separate from eventScope, so live view coroutines run under their own supervisor.
     */
    private val liveViewScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Frame source built on this manager; supportsLiveView allows live view only for the CANON
     * brand with a connected executor.
     */
    private val canonLiveViewSource: LiveViewFrameSource = CanonLiveViewSource(this)
    private val liveViewEngine: LiveViewEngine =
        LiveViewEngine(
            scope = liveViewScope,
            sourceProvider = { canonLiveViewSource },
            log = { logToUI("[LV] $it") },
        )
    /**
     * sampleFrameDataPlane logs and resets its counters once per this many frames.
     */
    private val lvStatEveryFrames = 30
    /**
     * SONY handles already seen, for the L0 re-enumeration diff; the first successful enumeration
     * fills it as a baseline.
     */
    private val sonyKnownHandles: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val panasonicKnownHandles: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    /**
     * Raised and lowered around each fetchBytesRaw call; the Panasonic keep-alive and refresh
     * yield while it is above zero so they do not disturb a running transfer.
     */
    private val bulkTransferInFlight = AtomicInteger(0)
    /**
     * Read by the Panasonic hard-dead check and the CANON keep-alive deadline as the time of the
     * last command known to have succeeded.
     */
    @Volatile private var lastCommandOkAtMs: Long = System.currentTimeMillis()
    /**
     * Per-handle failure counts for PANASONIC downloads; with the cooldown map below it paces
     * retries in panasonicRequeueFailedHandle and dispatchHandle.
     */
    private val panasonicHandleAttempts: MutableMap<Int, Int> = Collections.synchronizedMap(LinkedHashMap<Int, Int>())
    private val panasonicHandleCooldownUntil: MutableMap<Int, Long> =
        Collections.synchronizedMap(LinkedHashMap<Int, Long>())
    /**
     * Bounded FIFO of SONY file names already received, guarded by synchronizing on the deque
     * itself; it lets the buffer drain and the handle path skip each other's photos.
     */
    private val sonyReceivedNames = ArrayDeque<String>()
    /**
     * Handed to the NIKON bootstrap action.
     */
    internal val nikonPropsCache = NikonObjectPropsCache()
    /**
     * Byte cache for getObjectData keyed as handle, "@", level number; every access holds
     * levelCacheLock, entries are never evicted one by one, and cleanup clears the whole map.
     */
    private val levelCache = object : LinkedHashMap<String, ByteArray>() {}
    private val levelCacheLock = Any()

    /**
     * The actors and Core start at construction, before any connect, and are not restarted per
     * connection.
     */
    init {
        stateActor.start()
        objectListActor.start()
        requestScheduler.start()
        core.start()
    }

    /**
     * Handles already sent to a download coroutine; dispatchHandle refuses repeats, and only
     * panasonicRequeueFailedHandle removes an entry so a handle can be tried again.
     */
    private val dispatchedHandles = Collections.synchronizedSet(LinkedHashSet<Int>())
    /**
     * Maps stable photo ids to the current connection's handle; handleOf falls back to it for ids
     * that are not "handle_" ids.
     */
    private val handleById = ConcurrentHashMap<String, Int>()

    /**
     * Set when the SONY bootstrap finds the still-image save destination is camera-only or
     * PC-only.
     */
    private var saveDestNotConfigured: Boolean = false
    /**
     * Reset at each connect so emitConnectHint fires at most once per connection attempt.
     */
    @Volatile private var connectHintEmitted: Boolean = false
    @Volatile private var connectWallStart: Long = 0L
    @Volatile private var tierListener: ((ConnectionTier) -> Unit)? = null
    @Volatile private var connectionHintListener: ((String) -> Unit)? = null
    @Volatile private var connectionLostListener: ((String) -> Unit)? = null
    @Volatile private var connectionLostNotified: Boolean = false

    /**
     * Toggled by beginBrowse and endBrowse.
     */
    private var browsing: Boolean = false
    /**
     * The CANON keep-alive loop; stopCanonKeepAlive cancels it and clears the field.
     */
    private var canonKeepAliveJob: Job? = null
    /**
     * True only when FUJIFILM device info reports the PTP tether mode.
     */
    private var fujiPtpMode: Boolean = false
    /**
     * The health monitor actor, replaced on each connect and stopped by disconnect.
     */
    private var healthActor: EventPollActor? = null
    private var pollActor: EventPollActor? = null
    @Volatile private var lastCanonPollAt: Long = 0L
    /**
     * Time of the last interrupt event; the NIKON poll uses the gap since then to send one idle
     * heal per quiet stretch.
     */
    private var lastNikonEventAt: Long = 0L
    private var nikonIdleHealed: Boolean = false
    /**
     * Last time the Panasonic channel was confirmed alive; successful enumerations, keep-alive
     * successes and every transfer end stamp it.
     */
    @Volatile private var lastPanasonicAliveAt: Long = 0L
    @Volatile private var lastPanasonicProbeAt: Long = 0L
    @Volatile private var lastPanasonicTransferEndAt: Long = 0L
    /**
     * Consecutive keep-alive failures counted only outside transfer windows; reaching
     * PANASONIC_ALIVE_FAIL_LIMIT reports the link lost.
     */
    @Volatile private var panasonicAliveFailStreak: Int = 0
    /**
     * False until the first successful Panasonic enumeration records a baseline; cleanup resets
     * it.
     */
    @Volatile private var panasonicBaselineReady: Boolean = false
    @Volatile private var panasonicLastRefreshAt: Long = 0L
    /**
     * Set when a refresh is requested during a transfer; fetchBytesRaw starts the deferred refresh
     * when the transfer ends.
     */
    @Volatile private var panasonicPendingRefresh: Boolean = false
    @Volatile private var panasonicReadyAt: Long = 0L
    @Volatile private var panasonicRefreshJob: Job? = null
    @Volatile private var panasonicRefreshing: Boolean = false
    /**
     * Photos received in the latest SONY drain round; zero makes startSonyBufferDrain fall back to
     * L0 re-enumeration.
     */
    @Volatile private var lastSonyDrainReceived: Int = 0
    private var lastSonyHandleEnumAt: Long = 0L
    private var lastSonyObjectEventAt: Long = 0L
    /**
     * False until the first successful L0 enumeration; before that, handles are only recorded,
     * never dispatched.
     */
    @Volatile private var sonyBaselineReady: Boolean = false
    /**
     * null until a GetThumb on the SONY buffer handle has been tried; false turns preview
     * thumbnails off for buffer objects, and cleanup sets it back to null.
     */
    private var sonyBufferThumbSupported: Boolean? = null
    /**
     * Records a drain request that arrived while a drain was running, so the running one starts
     * another round when it ends.
     */
    @Volatile private var sonyDrainPending: Boolean = false
    private var sonyDraining: Boolean = false
    @Volatile private var sonyHandleEnumBusy: Boolean = false
    private var sonyHandleEnumDisabled: Boolean = false
    /**
     * Counts failed L0 enumerations, reset by a success; reaching SONY_L0_MAX_FAILS disables L0
     * for the connection.
     */
    private var sonyHandleEnumFails: Int = 0
    private var sonyL0ResolveStorage: Boolean = false
    private var sonyPropProbeDisabled: Boolean = false
    private var sonyPropProbeFails: Int = 0
    /**
     * Consecutive missing preview thumbnails on non-buffer handles; at PREVIEW_THUMB_FAIL_LIMIT
     * previews stop being requested until cleanup resets it.
     */
    private var previewThumbFailStreak: Int = 0

    /**
     * Live view data-plane counters accumulated and reset by sampleFrameDataPlane.
     */
    internal var lvStatFrames = 0
    internal var lvStatBytes = 0L
    internal var lvStatReads = 0L

    /**
     * Receives (message, level); log does nothing while it is null.
     */
    override var logCallback: ((String, String) -> Unit)? = null

    /**
     * Each of these three setters keeps only the latest listener, replacing any earlier one.
     */
    override fun setConnectionTierListener(listener: (ConnectionTier) -> Unit) { tierListener = listener }

    override fun setConnectionHintListener(listener: (String) -> Unit) { connectionHintListener = listener }

    override fun setConnectionLostListener(listener: (String) -> Unit) { connectionLostListener = listener }

    /** 发出连接提示（只发一次）：只提示不中止 */
    private fun emitConnectHint(hint: String) {
        // The flag is cleared in connectToCamera, so each connection attempt can show one hint
        // while later triggers within that attempt are dropped.
        if (connectHintEmitted) return
        connectHintEmitted = true
        log("连接提示: $hint（后台仍在重试，不中止本轮连接）", "WARNING")
        connectionHintListener?.invoke(hint)
    }

    /** 上报链路已死：每次死亡只通知一次，先把连接状态置为断开再回调上层 */
    private fun notifyConnectionLost(reason: String) {
        // The flag is cleared by connectToCamera and cleanup, so a second detector firing for the
        // same dead link adds no further report or state change.
        if (connectionLostNotified) return
        connectionLostNotified = true
        log("上报链路已死（$reason）⇒ 请求上层重连", "ERROR")
        // 立即把连接状态收束为断开
        _connectionState.value = CameraConnectionState(false, connectedCamera, reason, CameraPhase.DISCONNECTED)
        // The listener is read once into a local, so a concurrent setter cannot swap it between
        // the null check and the call.
        val listener = connectionLostListener
        if (listener != null) {
            // 上层回调抛出的异常只记一条告警
            try { listener(reason) }
            catch (e: Throwable) { log("链路已死回调抛异常（已忽略）: ${e.message}", "WARNING") }
        } else {
            // 没注册回调时这次上报只能等物理拔插广播来救
            log("⚠ 没有上层注册 setConnectionLostListener ⇒ 只能等物理拔插广播来救（这是本回调存在的唯一理由）", "WARNING")
        }
    }

    /** 推进连接层级到 next（只升不降）：每升一级记日志并回调 tierListener */
    private fun advanceTier(next: ConnectionTier, detail: String? = null) {
        // Example: with tier SESSION, advanceTier(PHYSICAL) returns at once because its level is
        // not greater, while advanceTier(READY) moves up and logs at SUCCESS level.
        val prev = tier
        if (next.level <= prev.level) return
        tier = next
        // True only on the one step that crosses from a not-connected tier to a connected one,
        // which appends the extra note to the log line.
        val becameConnected = next.isConnected && !prev.isConnected
        val hint = if (becameConnected)
            " ⇒ 起算「已连接」，后续步骤失败只降级、不再整机重连" else ""
        val tag = detail?.let { "（$it）" } ?: ""
        log("连接层级: ${prev.label} → ${next.label}$tag$hint", if (next == ConnectionTier.READY) "SUCCESS" else "INFO")
        tierListener?.let { listener ->
            // 上层回调抛出的异常在此吞掉，不影响调用方
            try { listener(next) } catch (e: Throwable) { }
        }
    }

    /**
     * The var logCallback already generates a JVM setter named setLogCallback, so this explicit
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("assignLogCallback")
    fun setLogCallback(logCallback: ((String, String) -> Unit)?) {
        this.logCallback = logCallback
    }

    /** 台账相机键：品牌:型号（型号为空用名称，都为空用 UNKNOWN） */
    private fun resolveLedgerCameraKey(camera: DiscoveredCamera?): String {
        // Example: brand SONY with model "  " and name "Cam A" gives "SONY:Cam A"; a null camera
        // gives the current brand followed by ":UNKNOWN".
        val brand = camera?.brand ?: currentBrand
        val label = (camera?.model?.trim() ?: "").ifBlank { camera?.name?.trim() ?: "" }
        return "${brand.name}:${label.ifBlank { "UNKNOWN" }}"
    }

    /**
     * Read through on every use, so it always reflects the Core's current API object.
     */
    private val coreApi: CoreApiV5 get() = core.apiV5

    /**
     * Only CANON reports true here.
     */
    override val keepLocalAfterUpload: Boolean
        get() = currentBrand == CameraBrand.CANON

    /**
     * Tags its messages LIVEVIEW; the CANON keep-alive also builds its action context here.
     */
    internal fun liveViewCtx(worker: PtpCommandExecutor): PtpActionContext =
        PtpActionContext(device, worker) { log(it, "LIVEVIEW") }

    /** 累计取景 bulk-IN 读次数与字节数，每 lvStatEveryFrames 帧输出一次统计 */
    internal fun sampleFrameDataPlane(dev: PtpUsbDeviceV2, countBefore: Long, bytesBefore: Long) {
        // Both counters are deltas from values captured before the frame, so only that frame's
        // reads and bytes are added. Example after 30 frames with 90 reads and 900000 bytes: 3
        // bulk-IN reads per frame and an average of 10000 B per read.
        lvStatReads += dev.bulkInCount - countBefore
        lvStatBytes += dev.bulkInBytes - bytesBefore
        lvStatFrames++
        if (lvStatFrames < lvStatEveryFrames) return
        val reads = lvStatReads
        // The average guards against zero reads; the per-frame figure divides by lvStatFrames,
        // which is at least 30 at this point.
        val avg = "平均 ${if (reads > 0L) lvStatBytes / reads else 0L}B/次 / 端点 maxPacket=${dev.bulkInMaxPacketSize}B"
        log("取景数据面: 每帧 ${reads / lvStatFrames} 次 bulk-IN / $avg", "LIVEVIEW")
        lvStatFrames = 0
        lvStatReads = 0L
        lvStatBytes = 0L
    }

    /**
     * Requires a CANON connection with an executor; startLiveView refuses otherwise.
     */
    override fun supportsLiveView(): Boolean = currentBrand == CameraBrand.CANON && sync != null

    override suspend fun startLiveView(): Result<Unit> {
        if (!supportsLiveView()) return Result.failure(Exception("当前相机不支持 USB 取景"))
        // Any throw from the engine becomes a failed Result carrying the engine's message, so
        // callers never see the exception itself.
        return runCatching { liveViewEngine.start() }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(Exception(it.message ?: "取景启动失败")) }
        )
    }

    /**
     * Errors are logged and swallowed, so stopping is harmless whatever state the engine is in.
     */
    override suspend fun stopLiveView() {
        runCatching { liveViewEngine.stop("上层停止") }
            .onFailure { log("停止取景异常（已忽略）: ${it.message}", "WARNING") }
    }

    /**
     * 取景中对焦：取景活跃时先暂停（异常忽略），对焦结束后恢复取景。
     */
    override suspend fun focusLiveView(): Result<Boolean> {
        // Captured before pausing so finally resumes only an engine that was running; focusing on
        // an idle engine leaves it idle.
        val wasActive = liveViewEngine.isActive
        if (wasActive) {
            runCatching { liveViewEngine.pauseForCapture() }.onFailure {
                log("对焦前暂停取景异常（已忽略）: ${it.message}", "WARNING")
            }
        }
        // An accepted focus with unknown lock state returns success(false); a rejected focus or a
        // thrown error becomes a failure with a message.
        try {
            return runCatching { liveViewEngine.focusNow() }.fold(
                onSuccess = { focus ->
                    if (focus.accepted) {
                        Result.success(focus.locked ?: false)
                    } else {
                        Result.failure(Exception(focus.message ?: "对焦失败"))
                    }
                },
                onFailure = { e -> Result.failure(Exception(e.message ?: "对焦异常")) }
            )
        } finally {
            // Runs on every exit path, including a thrown focus, so live view does not stay
            // paused.
            if (wasActive) {
                liveViewEngine.resumeAfterCapture()
            }
        }
    }

    /**
     * 拍摄前暂停取景；暂停失败只记录日志，不影响拍摄。
     */
    override suspend fun pauseLiveViewForCapture() {
        // An idle engine has nothing to pause.
        if (!liveViewEngine.isActive) return
        runCatching { liveViewEngine.pauseForCapture() }.onFailure {
            log("取景暂停异常（已忽略，继续拍摄）: ${it.message}", "WARNING")
        }
    }

    override fun resumeLiveViewAfterCapture() {
        liveViewEngine.resumeAfterCapture()
    }

    /**
     * These four flows are read straight from the engine on each access.
     */
    override val liveViewFrames: StateFlow<ByteArray?>
        get() = liveViewEngine.frames

    override val liveViewStatus: StateFlow<LiveViewStatus>
        get() = liveViewEngine.status

    override val liveViewFrameSeq: StateFlow<Long>
        get() = liveViewEngine.frameSeq

    override val liveViewLastError: StateFlow<String?>
        get() = liveViewEngine.lastError

    // Panasonic 设备待搬的 ObjectHandle 集合，按当前设备的归属键区分
    private val panasonicPendingHandles: MutableSet<Int>
        get() = panasonicPendingHandlesFor(panasonicPendingOwnerKey())

    /**
     * Builds the owner key from the open device, else the last connected one, as
     * deviceName#vendorId#productId with decimal ids; with neither it returns "unknown", which
     * panasonicPendingHandlesFor treats as a read that neither clears the shared set nor changes
     * its owner. Every access of panasonicPendingHandles calls this, so the first access after a
     * different camera connects empties the pending set.
     */
    private fun panasonicPendingOwnerKey(): String {
        val connected = device?.usbDevice ?: connectedDevice ?: return "unknown"
        return "${connected.deviceName}#${connected.vendorId}#${connected.productId}"
    }

    /**
     * 发送日志消息
     */
    /** 核心层（Core/actor）日志：转到 [log]，落到界面日志。 */
    private fun logToUI(message: String) = log(message)

    /** 只有同步执行器承担命令契约；异步通道只收 interrupt 事件，不下发命令。 */
    private fun asyncWorkerCarriesCommands(): Boolean = false

    /**
     * Default level INFO; every log line of this class, including Core and poller messages, passes
     * through here.
     */
    internal fun log(message: String, level: String = "INFO") {
        this.logCallback?.invoke(message, level)
    }

    /**
     * 抽空 bulk-in 缓冲区里的残留数据（最多读 3 次），返回抽掉的字节数。
     */
    private fun drainStaleBulkIn(dev: PtpUsbDeviceV2): Int {
        // Reads at most STALE_DRAIN_MAX_ROUNDS times STALE_DRAIN_MAX_BYTES, so no more than 1536
        // bytes, each read waiting up to 50 ms; the first empty or failed read ends the loop.
        var drained = 0
        for (i in 0 until STALE_DRAIN_MAX_ROUNDS) {
            val r = dev.bulkIn(STALE_DRAIN_MAX_BYTES, STALE_DRAIN_TIMEOUT_MS)
            if (r.transferred <= 0) break
            drained += r.transferred
        }
        return drained
    }

    /**
     * 描述 USB 设备树：选用的 interface / endpoint，以及设备全部 interface 与 endpoint。
     */
    private fun describeUsbTree(dev: UsbDevice, part: PtpUsbDeviceV2): String {
        // Hex vendor and product ids and the chosen interface's endpoint addresses come first,
        // then every interface's class, subclass, protocol and endpoints as address, type and max
        // packet size.
        val sb = StringBuilder()
        sb.append("vid=0x${dev.vendorId.toString(16)} pid=0x${dev.productId.toString(16)} ")
        sb.append("选用iface=${part.interfaceIndex} ")
        sb.append("bulkIn=0x${part.bulkInAddress.toString(16)} ")
        sb.append("bulkOut=0x${part.bulkOutAddress.toString(16)} ")
        sb.append("intr=0x${part.interruptAddress.toString(16)} | ")
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            sb.append("iface$i(cls=0x${iface.interfaceClass.toString(16)}")
            sb.append("/sub=0x${iface.interfaceSubclass.toString(16)}")
            sb.append("/proto=0x${iface.interfaceProtocol.toString(16)} eps=[")
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                sb.append("0x${ep.address.toString(16)}:t${ep.type}:mps${ep.maxPacketSize},")
            }
            sb.append("]) ")
        }
        return sb.toString()
    }

    /**
     * 检查当前 deviceId 对应的设备是否仍挂在 USB 总线上。
     */
    private fun isDeviceStillPresent(deviceId: Int): Boolean {
        // Matches on deviceId, which changes when the device re-enumerates, so a replugged camera
        // counts as gone even with the same vendor and product.
        return usbManager.deviceList.values.any { it.deviceId == deviceId }
    }

    /**
     * 开 Canon 会话单次尝试。超时失败时提示把相机切到 PC 连接模式。
     */
    private suspend fun openCanonSession(ctx: PtpActionContext): Boolean {
        // One attempt only; a false return leads connectToCamera into fail, and a TIMEOUT also
        // shows the PC-connection hint.
        val action = EosOpenSessionAction()
        val result = action.execute(ctx)
        if (result.success) {
            log("Canon OpenSession 单次尝试成功", "SUCCESS")
            return true
        }
        log("Canon OpenSession 单次尝试失败: ${result.error} (io=${result.io}) ⇒ 交还整机重连", "WARNING")
        if (result.io == UsbIoResultEnum.TIMEOUT) {
            emitConnectHint("请把相机切到 PC 连接模式")
        }
        return false
    }

    /**
     * Returns the info only when it declares OpenSession (0x1002); otherwise it logs and returns
     * null, which removes capability gating while the session is still opened.
     */
    private fun compatibleGatingInfo(queried: PtpDeviceInfo?): PtpDeviceInfo? {
        if (queried == null) return null
        if (queried.supportsOperation(0x1002)) return queried
        log(
            "⚠ 能力集未声明 0x1002（ops=${queried.operationsSupported.size}）" +
                "，但 OpenSession 是 PTP 必备命令 —— 跳过能力门控，照样开会话",
            "WARNING"
        )
        return null
    }

    /**
     * 等待相机命令就绪：Panasonic 最多等 30 秒，其余品牌 2.5 秒。
     */
    private suspend fun awaitCommandReady(
        worker: PtpCommandExecutor,
        dev: UsbDevice,
        reason: String
    ): PtpResult {
        // Budget is 30000 ms for PANASONIC and 2500 ms for every other brand; the start time is
        // taken here, so elapsed time in the loop counts from this call.
        val maxMs = if (currentBrand == CameraBrand.PANASONIC) PANASONIC_READY_PROBE_BUDGET_MS else GENERIC_READY_PROBE_BUDGET_MS
        return awaitCommandReadyLoop(worker, dev, reason, System.currentTimeMillis(), maxMs)
    }
    // Probes the command channel with GetDeviceInfo (0x1001) until it answers, the link dies,
    // the device disappears, or the time budget / attempt limit is used up.
    private suspend fun awaitCommandReadyLoop(
        worker: PtpCommandExecutor,
        dev: android.hardware.usb.UsbDevice,
        name: String,
        startedAtMs: Long,
        budgetMs: Long
    ): PtpResult {
        // Each probe may wait 600 ms; a new probe starts only while elapsed plus 750 ms still fits
        // the budget, so the last one can finish inside it. Example with 2500 ms: no new probe
        // once elapsed passes 1750 ms.
        val probeTimeoutMs = 600
        val probeMarginMs = 750L
        // 150 ms between probes; 240 attempts at this step alone add up to 36 s, more than the
        // PANASONIC budget, so the time budget normally ends the loop first.
        val intervalMs = PANASONIC_READY_PROBE_STEP_MS
        var lastResult: PtpResult? = null
        var timeoutStreak = 0
        var drainRounds = 0
        var nonTimeoutSeen = false
        var attempt = 0
        while (attempt < PANASONIC_READY_PROBE_MAX_ATTEMPTS) {
            val elapsed = System.currentTimeMillis() - startedAtMs
            // lastResult is null before the first probe, so one probe always runs even when the
            // budget is already spent.
            if (lastResult != null && elapsed + probeMarginMs > budgetMs) break
            attempt++
            val probe = worker.execute(
                PtpCommand(
                    name = "ReadyProbeGetDeviceInfo",
                    code = 0x1001,
                    timeoutMs = probeTimeoutMs,
                    retryType = ActionRetryType.DONT_RETRY
                )
            )
            lastResult = probe
            // Any response code, error codes included, proves the camera read the command, so the
            // channel counts as ready; the shared write-timeout round counter is reset here.
            if (!probe.isTransportFailure && probe.responseCode != null) {
                panasonicResetWriteTimeoutRounds()
                log(
                    "$name 命令通道就绪：0x1001 第 $attempt 次探活成功 " +
                        "(resp=0x${(probe.responseCode ?: -1).toString(16)} elapsed=${System.currentTimeMillis() - startedAtMs}ms)",
                    "SUCCESS"
                )
                return probe
            }
            // A fatal io means the USB link itself is gone, so waiting longer cannot help.
            if (probe.io.isFatal) {
                log(
                    "$name 就绪探针中止：USB 链路已失效 io=${probe.io}（第 $attempt 次）",
                    "WARNING"
                )
                return probe
            }
            // Checked after each failed probe so a re-enumerated camera ends the loop instead of
            // burning the rest of the budget on a stale handle.
            if (!isDeviceStillPresent(dev.deviceId)) {
                log(
                    "$name 就绪探针中止：USB 设备已重枚举/移除（deviceId=${dev.deviceId}）",
                    "WARNING"
                )
                return probe
            }
            // Logs on attempts 3, 5, 10, 15 and so on, keeping a 30 s wait down to a few lines.
            if (attempt == 3 || attempt % 5 == 0) {
                log(
                    "$name 就绪探针第 $attempt 次未通 io=${probe.io}，继续等" +
                        "（已耗 ${System.currentTimeMillis() - startedAtMs}ms）",
                    "INFO"
                )
            }
            // The streak counts only timeouts; any other io marks that this round saw something
            // other than a timeout.
            if (probe.io == UsbIoResultEnum.TIMEOUT) {
                timeoutStreak++
            } else {
                timeoutStreak = 0
                nonTimeoutSeen = true
            }
            if (timeoutStreak >= 1) {
                drainRounds++
                val drained = device?.drainBulkInDeep("就绪探针连续写超时·第 $drainRounds 次抢救") ?: 0
                // With a threshold of one and the streak reset afterwards, every timed-out probe
                // triggers a deep bulk-IN drain; leftover bytes mean an earlier response was never
                // read, so the loop re-probes at once and skips the 150 ms delay.
                if (drained > 0) {
                    log(
                        "$name 探针连续写超时 ⇒ 排空读到 $drained B 残留响应" +
                            "（相机确实在等主机收尾），立即重探",
                        "SUCCESS"
                    )
                    timeoutStreak = 0
                    continue
                }
                timeoutStreak = 0
                log("$name 探针连续写超时 ⇒ 排空无残留（相机可能真在唤醒期），继续等", "INFO")
            }
            delay(intervalMs)
        }
        log(
            "$name 就绪探针 ${budgetMs}ms 预算内 ${attempt} 次均未通 (末次 io=${lastResult?.io})，" +
                "交给 OpenSession 有界重试硬试",
            "WARNING"
        )
        // A round counts as a write-timeout round only when every probe timed out. The counter
        // lives in the companion object, so it carries across connections until some probe gets a
        // response; two such rounds in a row lead to the power-cycle advice below.
        val timeoutRounds =
            if (nonTimeoutSeen) 0 else panasonicNoteWriteTimeoutRound()
        if (timeoutRounds >= 2) {
            log(
                "★★ 连续 $timeoutRounds 轮「0x1001 写超时」全部失败（命令根本没写进相机）" +
                    "⇒ 相机 PTP 通道已不应答，重连无意义。处置：给相机断电重启" +
                    "（取出电池/关闭电源再开），或换一根数据线后重新插入",
                "ERROR"
            )
        }
        // The synthetic NO_DATA result is only reached if no probe ran at all.
        return lastResult
            ?: PtpResult(PtpCommand("ReadyProbeGetDeviceInfo", 0x1001), 0, UsbIoResultEnum.NO_DATA)
    }

    private suspend fun openCompatibleSessionWithRetry(
        ctx: PtpActionContext,
        pDevice: PtpUsbDeviceV2,
        dev: android.hardware.usb.UsbDevice,
        info: PtpDeviceInfo
    ): ActionResult {
        // Attempts 1 and 2 are each followed by a pipe recovery and a 1000 ms then 2000 ms wait;
        // attempt 3 returns without waiting.
        val maxAttempts = 3
        var attempt = 1
        var lastResult: ActionResult? = null

        while (attempt <= maxAttempts) {
            log("Compatible OpenSession 第 $attempt/$maxAttempts 次尝试", "INFO")
            val action = CompatibleOpenSessionAction(info)
            val result = action.execute(ctx)
            lastResult = result

            if (result.success) {
                log("Compatible OpenSession 第 $attempt 次成功", "SUCCESS")
                return result
            }

            log("Compatible OpenSession 第 $attempt 次失败: ${result.error} (io=${result.io})", "WARNING")

            // A fatal io ends the retries at once, whichever attempt this is.
            if (result.io.isFatal) {
                log(
                    "Compatible OpenSession 中止：USB 链路已失效（io=${result.io}；" +
                        "常见成因＝连接过程中切换了 USB 模式、拔线或相机重枚举），不再重试",
                    "WARNING"
                )
                return result
            }

            // Presence is checked only before a retry, since every further attempt on a
            // re-enumerated device would fail on the stale handle.
            if (attempt < maxAttempts) {
                if (!isDeviceStillPresent(dev.deviceId)) {
                    log("Compatible OpenSession 重试中止：USB 设备已重枚举/移除（deviceId=${dev.deviceId}）", "ERROR")
                    return result
                }
                // Pipes are recovered before the backoff so the next OpenSession starts on freshly
                // reset endpoints.
                pDevice.recoverPipes("Compatible OpenSession 第 $attempt 次失败 io=${result.io}")

                // Indexed by attempt - 1; an index past the table falls back to 1000 ms.
                val backoffMs = COMPATIBLE_SESSION_BACKOFF_MS.getOrElse(attempt - 1) { 1000L }
                log("等待 ${backoffMs}ms 后重试 Compatible OpenSession...", "INFO")
                delay(backoffMs)
            }

            attempt++
        }

        // Only reachable when maxAttempts is below one.
        return lastResult ?: ActionResult(false, "CompatibleOpenSession", "未执行", UsbIoResultEnum.NO_DATA)
    }

    /**
     * A single attempt; connectToCamera looks only at its success flag.
     */
    private suspend fun openSonySession(ctx: PtpActionContext): ActionResult {
        return SonyOpenSessionAction().execute(ctx)
    }

    private fun applyDeviceInfo(devInfo: PtpResult, brand: CameraBrand) {
        // A failed GetDeviceInfo leaves deviceInfo untouched and is only logged; connecting
        // continues either way.
        if (!devInfo.isSuccess) {
            log("GetDeviceInfo 忽略失败 io=${devInfo.io}", "WARNING")
            return
        }
        val info = PtpDeviceInfo.parse(devInfo.data)
        // Assigned before the null check, so a dataset that fails to parse stores null.
        deviceInfo = info
        if (info != null) {
            val formats = info.imageFormats.map { "0x" + it.toInt().toString(16) }
            log(
                "DeviceInfo: ops=${info.operationsSupported.size} events=${info.eventsSupported.size} formats=$formats vendor=${info.vendorExtensionDesc}",
                "INFO"
            )
            // fujiPtpMode is set only for FUJIFILM and only when parsing succeeded.
            if (brand == CameraBrand.FUJIFILM) {
                // Fuji 仅在 PTP 联机模式下走 PTP/JPEG 通路
                fujiPtpMode = FujiPathRouter.detectUsbMode(info) == FujiPathRouter.UsbMode.PTP_TETHER
                log(
                    "Fuji USB 模式判定(${FujiPathRouter.detectUsbMode(info)}): " +
                        if (fujiPtpMode) "PTP/JPEG 可用" else "未发现 0x3801 JPEG（可能大容量存储模式）"
                )
            }
            return
        }
        log("DeviceInfo 解析失败（长度=${devInfo.data.size}）", "WARNING")
    }

    /**
     * Context bound to the current device, logging at the default INFO level.
     */
    internal fun actionCtx(executor: PtpCommandExecutor) = PtpActionContext(device, executor) { log(it) }

    /**
     * Runs on IO because it walks the USB device list. Ids have the form "usb_<deviceId>", which
     * findDevice parses back.
     */
    override suspend fun discoverCameras(): Result<List<DiscoveredCamera>> = withContext(Dispatchers.IO) {
        try {
            val results = mutableListOf<DiscoveredCamera>()
            usbManager.deviceList.values.forEach { dev ->
                if (isPtpDevice(dev)) {
                    // The brand comes from the vendor id, and the display name is resolved from
                    // brand, product name and product id.
                    val brand = CameraVendorIds.brandOf(dev.vendorId)
                    val resolvedName = CameraModelMapper.resolveCanonDisplayName(brand, dev.productName, dev.productId)
                    results.add(DiscoveredCamera("usb_${dev.deviceId}", resolvedName, brand, resolvedName, "USB Connected", 0))
                }
            }
            // 大容量存储兜底：未发现 PTP 设备时列出读卡器等存储设备。
            if (results.isEmpty()) {
                // Mass-storage devices are listed, as CARD_READER entries, only when no PTP camera
                // was found.
                usbManager.deviceList.values.forEach { dev ->
                    if (isMassStorageDevice(dev)) {
                        val name = dev.productName ?: "USB 读卡器/相机存储"
                        results.add(
                            DiscoveredCamera("usb_${dev.deviceId}", name, CameraBrand.CARD_READER, dev.productName ?: "", "USB Connected", 0)
                        )
                    }
                }
                if (results.isNotEmpty()) log("识别到大容量存储设备 ${results.size} 个（CardReader 通路）")
            }
            // Replaces the published list even when it is empty, so a later scan clears stale
            // entries.
            _discoveredCameras.value = results
            log("扫描完成，找到 ${results.size} 个设备")
            Result.success(results)
        } catch (e: Exception) { Result.failure(e) }
    }

    override fun getUsbDeviceForPermission(camera: DiscoveredCamera): UsbDevice? {
        return findDevice(camera)
    }

    override fun hasUsbPermission(camera: DiscoveredCamera): Boolean {
        // With a fallback installed the fallback is asked; one that does not implement the
        // permission interface answers false.
        val ff = fallback
        if (ff != null) return (ff as? CameraUsbPermissionHost)?.hasUsbPermission(camera) ?: false
        val dev = findDevice(camera) ?: return false
        return usbManager.hasPermission(dev)
    }

    private fun findDevice(camera: DiscoveredCamera): UsbDevice? {
        // Example: "usb_1002" gives 1002 and that device if still attached; an id that does not
        // parse as a number after removing the prefix gives null.
        val devId = camera.id.removePrefix("usb_").toIntOrNull() ?: return null
        return usbManager.deviceList.values.find { it.deviceId == devId }
    }

    private fun isMassStorageDevice(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        }
        return false
    }

    private fun isPtpDevice(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            // Both a still-image or vendor-specific interface and a known vendor are needed; a
            // vendor-specific interface from an unmapped vendor is rejected.
            if (iface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE || iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                if (CameraVendorIds.brandOf(dev.vendorId) != CameraBrand.UNKNOWN) return true
            }
        }
        return false
    }
    private suspend fun tryFujiPathFallback(camera: DiscoveredCamera, reason: String): Boolean {
        // Only FUJIFILM can switch paths; other brands return false so the caller goes on to fail.
        if (camera.brand != CameraBrand.FUJIFILM) return false
        // The router is asked with false, meaning PTP did not work; only a MASS_STORAGE answer
        // leads to the card-reader attempt.
        val path = FujiPathRouter.route(false)
        log("Fuji 通路切换判定: PTP 失败($reason) ⇒ ${path.name}", "INFO")
        if (path != FujiPathRouter.Path.MASS_STORAGE) return false
        return tryFujiCardReaderFallback(camera)
    }

    private suspend fun tryFujiCardReaderFallback(camera: DiscoveredCamera): Boolean {
        return try {
            log("Fuji PTP 失败，尝试大容量存储（CardReader）双通路...", "WARNING")
            // A new card-reader manager per attempt; it becomes fallback only if its connect
            // succeeds.
            val crm = CardReaderCameraManager(context)
            val r = crm.connectToCamera(camera)
            if (r.isSuccess) {
                fallback = crm
                (crm as? CameraPhotoCallbackHost)?.let {
                    // The captured and preview callbacks are copied once at this point.
                    it.onPhotoCaptured = onPhotoCaptured
                    it.onPhotoPreviewCaptured = onPhotoPreviewCaptured
                }
                // Status and connection state are reported as working although no PTP session
                // exists on this path.
                router.onStatusChanged(CameraConnectionStatusEnum.ACTIVATED, "fuji card reader")
                _connectionState.value = CameraConnectionState(isConnected = true, connectedCamera = camera, phase = CameraPhase.WORKING)
                log("✓ Fuji 已切换 CardReader 通路", "SUCCESS")
                true
            } else {
                log("Fuji CardReader 也失败: ${r.exceptionOrNull()?.message}", "ERROR")
                false
            }
        } catch (e: Exception) {
            log("Fuji CardReader 降级异常: ${e.message}", "ERROR")
            false
        }
    }

    /**
     * 连接 PTP 相机：打开 USB 接口 → 命令通道就绪探针（GetDeviceInfo）→ 按品牌开会话 →
     * 品牌初始化 → 启动中断事件通道、健康探活与品牌事件轮询。任一步失败经 [fail] 收口；
     * 富士 PTP 失败时尝试读卡器通路。
     */
    override suspend fun connectToCamera(camera: DiscoveredCamera): Result<Unit> = withContext(Dispatchers.IO) {
        // A leftover executor from an earlier connection is torn down with cleanup, which closes
        // the device without sending CloseSession.
        if (sync != null) cleanup()
        // Wall-clock start for the duration logged on success; the hint and lost flags are cleared
        // so this attempt can report each once.
        connectWallStart = System.currentTimeMillis()
        connectHintEmitted = false
        connectionLostNotified = false
        currentBrand = camera.brand
        connectedCamera = camera
        // The ledger key is fixed at connect, so every lookup during this connection uses the same
        // camera identity.
        ledgerCameraKey = resolveLedgerCameraKey(camera)
        _connectionState.value = CameraConnectionState(false, camera, null, CameraPhase.CONNECTING)
        // Every failure from here on goes through fail, whose cleanup closes whatever device or
        // executor this attempt has already created.
        val dev = findDevice(camera) ?: return@withContext fail(camera, "未找到 USB 设备 ${camera.id}，可能已拔出")
        if (!usbManager.hasPermission(dev)) return@withContext fail(camera, "缺少 USB 权限，请授予后重试")
        val pDevice = PtpUsbDeviceV2(usbManager, dev) { log(it) }
        // An interface that will not open can still send a FUJIFILM camera to the card-reader
        // path.
        if (!pDevice.open()) {
            if (tryFujiPathFallback(camera, "USB 接口打开失败")) return@withContext Result.success(Unit)
            return@withContext fail(camera, "USB 接口打开失败")
        }
        device = pDevice
        connectedDevice = dev
        connectedCamera = camera
        // The worker is asked to recover pipes before its own retries, and its log lines are
        // tagged PTP.
        val worker = CameraCommandSyncWorkerV2(pDevice, recoverBeforeRetry = true, log = { log(it, "PTP") })
        sync = worker
        // PHYSICAL only means the interface is open; disconnect still skips CloseSession until
        // SESSION is reached.
        advanceTier(ConnectionTier.PHYSICAL)
        _connectionState.value = CameraConnectionState(false, camera, null, CameraPhase.INITIALIZING)
        // The probe result is not checked here: a failed probe only leaves deviceInfo unchanged,
        // and OpenSession below is the real test.
        val ready = awaitCommandReady(worker, dev, "连接")
        applyDeviceInfo(ready, camera.brand)
        val ctx = actionCtx(worker)
        // CANON and SONY get one attempt each; every other brand gets up to three through
        // openCompatibleSessionWithRetry when device info is available, otherwise a single attempt
        // without info.
        val sessionOk = when (camera.brand) {
            CameraBrand.CANON -> openCanonSession(ctx)
            CameraBrand.SONY -> openSonySession(ctx).success
            else -> {
                val info = deviceInfo
                if (info != null) openCompatibleSessionWithRetry(ctx, pDevice, dev, info).success
                else CompatibleOpenSessionAction(null).execute(ctx).success
            }
        }
        if (!sessionOk) {
            if (tryFujiPathFallback(camera, "OpenSession 失败")) return@withContext Result.success(Unit)
            return@withContext fail(camera, "OpenSession 失败")
        }
        // From SESSION on, disconnect sends CloseSession.
        advanceTier(ConnectionTier.SESSION)
        // A bootstrap failure message contains "bootstrap", which fail maps to MODE_NOT_SUPPORTED
        // instead of a generic error.
        val boot = bootstrap(camera.brand, ctx)
        if (!boot.success) return@withContext fail(camera, "bootstrap 失败: ${boot.error}")
        // The interrupt worker starts only after bootstrap, so handleEvent never sees events
        // before the brand is initialised.
        async = CameraCommandAsyncWorker(pDevice, onEvent = { handleEvent(it) }, log = { log(it, "ASYNC") })
            .also { it.start() }
        router.onUsbConnectivity(true)
        router.onStatusChanged(CameraConnectionStatusEnum.ACTIVATED, "ptp ${camera.brand}")
        // The health monitor and brand poller start before READY is reported, so both are running
        // by the time listeners learn the camera is ready.
        startHealthMonitor()
        startBrandEventPolling(camera.brand)
        advanceTier(ConnectionTier.READY)
        // isConnected becomes true only here, after every step succeeded.
        _connectionState.value = CameraConnectionState(true, camera, null, CameraPhase.WORKING)
        log("✓ 已连接 ${camera.name}（${System.currentTimeMillis() - connectWallStart}ms）", "SUCCESS")
        Result.success(Unit)
    }

    /** 失败统一收口（诊断 + 异常码 201201 + 状态 + cleanup + exception） */
    private fun fail(camera: DiscoveredCamera, msg: String): Result<Unit> {
        // cleanup runs first so the device is closed before status and state report the failure.
        cleanup()
        // The classification depends on the literal "bootstrap" in msg; rewording the bootstrap
        // failure message in connectToCamera changes the reported phase.
        val isBootstrap = msg.contains("bootstrap")
        router.onStatusChanged(
            if (isBootstrap) CameraConnectionStatusEnum.PTP_NOT_SUPPORT else CameraConnectionStatusEnum.ERROR, msg
        )
        _connectionState.value = CameraConnectionState(
            isConnected = false,
            connectedCamera = camera,
            error = msg,
            phase = if (isBootstrap) CameraPhase.MODE_NOT_SUPPORTED else CameraPhase.ERROR
        )
        log("✗ 连接失败: $msg", "ERROR")
        // A throw from the reporter is swallowed so diagnostics cannot turn into a second failure.
        try {
            CameraDiagnosticReporter.report(
                201201,
                context = "${camera.brand} ${camera.name}: $msg"
            )
        } catch (_: Exception) { /* 诊断不影响主流程 */ }
        return Result.failure(Exception(msg))
    }

    // --- brand bootstrap dispatcher（构造注入 deviceInfo） ------------

    private suspend fun bootstrap(brand: CameraBrand, ctx: PtpActionContext): ActionResult {
        // Only the SONY branch has extra steps; other brands run their bootstrap action once with
        // the current deviceInfo, and CANON also gets the product id.
        return when (brand) {
            CameraBrand.SONY -> {
                // 判据：vendorExtensionDesc 含 "Sony PTP Extensions" → 已在 PC 模式，直接跑五步；
                // 否则先发一次 Check MTP（0x9207/F012）切 PC 模式，等 1.5 秒后再跑五步。
                val vendorDesc = deviceInfo?.vendorExtensionDesc.orEmpty()
                // Worst case for SONY: one mode switch and 1.5 s wait, a failed five-step run, a
                // second switch and 1.5 s wait, then a second five-step run, about 3 s of fixed
                // delay plus command time.
                if (vendorDesc.contains("Sony PTP Extensions")) {
                    log("Sony 强判据通过: vendorExtensionDesc='Sony PTP Extensions'")
                } else {
                    log("Sony 未检测到 PTP Extensions（vendorDesc='$vendorDesc'），先发 0x9207/F012 切 PC 模式", "WARNING")
                    SonyCheckMTPModeAction().execute(ctx)
                    delay(1500)
                }
                // 跑五步 bootstrap；失败则发 0x9207/F012 Check MTP 切模式
                var bootstrapRes = SonyFiveStepBootstrapAction().execute(ctx)
                // Only the second five-step result decides; its failure is returned to
                // connectToCamera as a bootstrap failure.
                if (!bootstrapRes.success) {
                    log("Sony 五步失败，尝试 0x9207+F012 请求切 PC 模式...", "WARNING")
                    SonyCheckMTPModeAction().execute(ctx)
                    delay(1500)
                    bootstrapRes = SonyFiveStepBootstrapAction().execute(ctx)
                }
                if (!bootstrapRes.success) return bootstrapRes
                val destCheck = SonyStorageDestCheckAction()
                val destRes = destCheck.execute(ctx)
                // A CAMERA_ONLY or PC_ONLY destination sets the flag and the status, but the
                // bootstrap result stays successful, so connecting goes on.
                if (destRes.success && destCheck.lastDest in setOf(
                        SonyStorageDest.CAMERA_ONLY, SonyStorageDest.PC_ONLY)) {
                    saveDestNotConfigured = true
                    router.onStatusChanged(
                        CameraConnectionStatusEnum.STILL_IMAGE_SAVE_DESTINATION_NOT_CONFIGURED, "sony dest"
                    )
                }
                bootstrapRes
            }
            // With no connected device, productId 0 is passed.
            CameraBrand.CANON -> CanonBootstrapAction(deviceInfo, connectedDevice?.productId ?: 0).execute(ctx)
            CameraBrand.NIKON -> NikonBootstrapAction(deviceInfo, nikonPropsCache).execute(ctx)
            CameraBrand.FUJIFILM -> FujiBootstrapAction(deviceInfo).execute(ctx)
            CameraBrand.PANASONIC -> PanasonicBootstrapAction().execute(ctx)
            else -> ActionResult.ok("GenericBootstrap")
        }
    }

    // Without device info every operation is assumed supported
    private fun supports(op: Int): Boolean = deviceInfo?.supportsOperation(op) ?: true
  /**
   * 尽力而为发送一条命令（不重试）：成功记 "OK"，失败记 "name: 忽略失败 io=.. resp=.."，
   * 只记日志不报错。
   */
  private suspend fun bestEffort(
    ctx: PtpActionContext,
    name: String,
    opcode: Int,
    params: IntArray,
    data: ByteArray? = null,
  ) {
    // One command with DONT_RETRY; the result only shapes the log line, which shows io and the
    // response code in hex, or null when there is none. Failures are never thrown or returned.
    val result =
      ctx.sync.execute(
        PtpCommand(
          name = name,
          opcode = opcode,
          params = params,
          data = data,
          retryType = ActionRetryType.DONT_RETRY,
        )
      )
    val tag =
      when {
        result.isSuccess -> "OK"
        else -> "忽略失败 io=${result.io} resp=${result.responseCode?.let { "0x" + it.toString(16) }}"
      }
    log("$name: $tag")
  }

  /**
   * 把一条入站事件按品牌分流：富士/松下走各自的 CheckEventAction.classify 判定；
   * 其余品牌（SONY 先过滤移除/属性变化/拍摄完成事件）按事件码取新对象句柄后派发。
   */
  private fun handleEvent(event: PtpPacket) {
    // 只处理事件包（type 4）
    if (event.type != 4) return
    // Only SONY events log a hex dump of up to 16 payload bytes, with " …" appended when the
    // payload is longer.
    if (currentBrand == CameraBrand.SONY) {
      val hex =
        event.payload.take(16).joinToString(" ") { b ->
          "%02X".format(b.toInt() and 0xFF)
        }
      val more = if (event.payload.size > 16) " …" else ""
      log("事件已接收: 0x${event.code.toString(16)} len=${event.payload.size} payload=[$hex$more]")
    } else {
      log("事件已接收: 0x${event.code.toString(16)}")
    }
    // 收到事件即重置 Nikon 闲置基线与自愈标记。
    lastNikonEventAt = System.currentTimeMillis()
    // Any event, from any brand, resets the NIKON idle timer and re-arms the one-time idle heal.
    nikonIdleHealed = false
    when (currentBrand) {
      // The payload is read as little-endian 32-bit parameters; example: an 8-byte payload yields
      // two parameters and a 3-byte one yields none.
      CameraBrand.FUJIFILM, CameraBrand.PANASONIC -> {
        // 载荷解析为参数后交给厂商 classify 判定，新对象句柄再用 dispatchHandle 派发。
        val params = event.payload.toIntParams()
        val vendorEvent =
          if (currentBrand == CameraBrand.FUJIFILM) {
            FujiCheckEventAction(event.code, params).classify()
          } else {
            PanasonicCheckEventAction(event.code, params).classify()
          }
        when (vendorEvent) {
          is VendorEvent.Added -> dispatchHandle(vendorEvent.handle)
          is VendorEvent.Removed -> log("对象移除: 0x${vendorEvent.handle.toString(16)}")
          VendorEvent.StorageChanged -> log("存储变化事件")
          VendorEvent.CaptureComplete -> log("拍摄完成事件")
          // The vendor event carried no usable handle, so a background re-enumeration finds new
          // objects by diff; this path runs refreshPanasonicObjects for FUJIFILM as well as
          // PANASONIC.
          VendorEvent.ObjectListDirty -> {
            // 事件不带新对象句柄 → 改走重枚举对象列表取差集。
            log("厂商事件 0x${event.code.toString(16)} → 重枚举对象列表取差集")
            refreshPanasonicObjects("事件 0x${event.code.toString(16)}")
          }
          null -> log("未分类事件: 0x${event.code.toString(16)}")
        }
      }
      else -> {
        // SONY removal, property-change and capture-complete codes are matched on the low 16 bits
        // and return before the generic policy; every other brand, and remaining SONY codes, go to
        // EventObjectHandlePolicy, whose null result means the code does not announce a new
        // object.
        if (currentBrand == CameraBrand.SONY) {
          // SONY 的对象移除、设备属性变化、拍摄完成事件只记日志，不取图。
          when (event.code and 0xFFFF) {
            0x4003, 0xC202 -> {
              log(
                "Sony 对象移除事件 0x${(event.code and 0xFFFF).toString(16)}（本轮不取图）"
              )
              return
            }
            0x4006, 0xC203 -> {
              log(
                "Sony 设备属性变化事件 0x${(event.code and 0xFFFF).toString(16)}（本轮不取图）"
              )
              return
            }
            0xC206 -> {
              log("Sony 拍摄完成事件 0xC206（缓冲区排空路负责取图）")
              return
            }
          }
        }
        // handleForEvent 返 null = 该事件码不属于对象新增类，仅记日志；非 null 则派发新对象句柄。
        EventObjectHandlePolicy.handleForEvent(currentBrand, event.code, event.payload)
          ?.let(::dispatchHandle) ?: log(
            "事件 0x${event.code.toString(16)} 非「对象新增」类，按门控不取图"
          )
      }
    }
  }
    /**
     * Order matters: live view and pollers stop first, queued requests are cancelled, the fallback
     * and interrupt worker go, CloseSession is sent only if a session was opened, then cleanup
     * closes the device and the state becomes DISCONNECTED.
     */
    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            connectWallStart = 0L
            // 停止实时取景；失败只记日志，继续拆连接
            if (liveViewEngine.isActive) {
                // Stop errors are only logged, and releaseImmediate still runs afterwards.
                runCatching { liveViewEngine.stop("相机断开") }.onFailure { e ->
                    log("断开时停止取景异常（已忽略）: ${e.message}", "WARNING")
                }
            }
            liveViewEngine.releaseImmediate()

            // Pollers and the keep-alive stop before the queue purge so they are not issuing
            // commands while the connection is being torn down.
            pollActor?.stop()
            pollActor = null
            healthActor?.stop()
            healthActor = null
            stopCanonKeepAlive()
            // A running Panasonic refresh is cancelled and its flags cleared so a later connection
            // can start a new one.
            panasonicRefreshJob?.cancel()
            panasonicRefreshJob = null
            panasonicRefreshing = false
            panasonicPendingRefresh = false

            // purgeAll returns the dropped requests so each can be completed as cancelled below.
            val purged = requestQueue.purgeAll()
            if (currentBrand == CameraBrand.PANASONIC) {
                // 被作废的原图请求，句柄记入待补传
                val originals = purged.filter { it.level == CameraObjectLevel.ORIGINAL }
                if (originals.isNotEmpty()) {
                    // Example: two queued ORIGINAL requests for handles 0x10 and 0x11 put both
                    // into the shared pending set, so the next baseline leaves them out and the
                    // diff after it picks them up again.
                    originals.forEach { panasonicPendingHandles.add(it.handle) }
                    log(
                        "断开作废 ${originals.size} 个在队取图请求 ⇒ 句柄已记入待补传（重连后重建基线会把它们剔除，差集立刻当新对象重新捞回来）",
                        "WARNING"
                    )
                }
            }
            // Every purged request is completed as cancelled so nothing keeps waiting on it.
            purged.forEach { requestScheduler.completeCancelled(it, "disconnect") }

            // Fallback disconnect errors are ignored so teardown continues.
            fallback?.let { manager ->
                try {
                    manager.disconnect()
                } catch (e: Exception) {
                }
            }
            fallback = null
            async?.stop()
            async = null

            // 会话未建立时不发 CloseSession
            val sessionOpen = tier.level >= ConnectionTier.SESSION.level
            // tier still holds its pre-cleanup value here; cleanup resets it later, so this check
            // has to come first.
            if (!sessionOpen) {
                log(
                    "跳过收尾 CloseSession：本次只到「${tier.label}」，会话从未建立（会话外发 0x1003 属违规，且会白等 2000ms 超时）",
                    "INFO"
                )
            } else {
                try {
                    // DONT_RETRY with a 2000 ms timeout bounds how long an unresponsive camera can
                    // hold up teardown; any exception is ignored.
                    sync?.execute(
                        PtpCommand(
                            "CloseSession",
                            0x1003,
                            retryType = ActionRetryType.DONT_RETRY,
                            timeoutMs = 2000
                        )
                    )
                } catch (e: Exception) {
                }
            }

            // The recorder is summarised only when it holds commands, then ended either way.
            val recorded = commandRecorder.dump().size
            if (recorded > 0) {
                log(
                    "PTP 会话录制 $recorded 条命令（失败 ${commandRecorder.failureCount()} 条），可按 seq 离线回放",
                    "INFO"
                )
            }
            commandRecorder.end()
            sessionPool.release()
            // cleanup runs after CloseSession because it closes the USB device.
            cleanup()
            router.onStatusChanged(CameraConnectionStatusEnum.DISCONNECTED, "disconnect")
            // A default state with the DISCONNECTED phase, which also drops connectedCamera.
            _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
        }
    }

    override fun releaseImmediate() {
        // A lighter teardown: live view, the interrupt worker and the Panasonic refresh stop,
        // while the device, executor, tier and pollers stay as they are.
        liveViewEngine.releaseImmediate()
        async?.stop()
        async = null
        panasonicRefreshJob?.cancel()
        panasonicRefreshJob = null
        panasonicRefreshing = false
        panasonicPendingRefresh = false
    }

    private fun cleanup() {
        // The ledger is flushed first so completed downloads are persisted even if later steps
        // throw.
        try { checkpointStore.flushNow() } catch (e: Throwable) { /* 尽力而为 */ }
        // Session pool entries are invalidated because the USB handle they relied on is about to
        // close.
        sessionPool.invalidateIfActive("USB 句柄已关闭（连接作废）")
        sessionPool.releaseAllPreacquiredSessions()
        async?.stop()
        async = null
        // Cached bytes are keyed by handle, so they are dropped rather than served to a later
        // connection.
        synchronized(levelCacheLock) { levelCache.clear() }

        // Close errors are ignored; the references below are cleared regardless.
        try {
            device?.close()
        } catch (e: Exception) {}

        device = null
        sync = null
        connectedDevice = null
        connectedCamera = null
        // Logs only a real drop; a repeated cleanup at NONE stays silent.
        if (tier != ConnectionTier.NONE) {
            log("连接层级: ${tier.label} → ${ConnectionTier.NONE.label}（连接作废）", "INFO")
            tier = ConnectionTier.NONE
        }
        // Cleared so the next connection's first death report goes through.
        connectionLostNotified = false

        // 照片/直播互斥闸门：释放归属并标记空闲
        PtpUsbArbiter.release(PtpUsbArbiter.Owner.PHOTO_LIVE, "照片直播断开/连接失败")
        // The photo/live owner is released and marked idle for the other users of the arbiter.
        PtpUsbArbiter.markPhotoLiveIdle(true)
        // Panasonic known handles, attempts and cooldowns are per connection; the shared
        // pending-handle set is not touched, so it survives reconnects.
        panasonicKnownHandles.clear()
        panasonicHandleAttempts.clear()
        panasonicHandleCooldownUntil.clear()
        panasonicBaselineReady = false
        // Preview thumbnail probing starts from scratch on the next connection.
        sonyBufferThumbSupported = null
        previewThumbFailStreak = 0
        panasonicRefreshJob?.cancel()
        panasonicRefreshJob = null
        panasonicRefreshing = false
        panasonicPendingRefresh = false
    }

    private suspend fun panasonicKeepAliveProbe() {
        // No executor, nothing to probe.
        val worker = sync ?: return
        val now = System.currentTimeMillis()
        // Milliseconds since lastCommandOkAtMs; example: 13000 ms exceeds PANASONIC_HARD_DEAD_MS
        // (12000), so the link is declared dead at once.
        val dead = now - lastCommandOkAtMs
        // Absolute criterion: no command has succeeded for too long, regardless of the yield gates below
        if (dead > PANASONIC_HARD_DEAD_MS) {
            log(
                "✗ 松下死链判据：已 ${dead}ms 没有任何一条命令成功（保活计数停在 $panasonicAliveFailStreak/2，被让路门挡住无法累加）" +
                        "⇒ **无条件判死重连**，不再等用户按快门",
                "ERROR"
            )
            panasonicAliveFailStreak = 0
            // lastCommandOkAtMs moves to now so the next tick does not report again immediately.
            lastCommandOkAtMs = now
            router.onUsbConnectivity(false)
            notifyConnectionLost(
                "松下命令通道 ${dead}ms 零成功（绝对判据，绕过 inFlight / 宽限窗）"
            )
            return
        }
        // Yield gates, in order: skip during a transfer; skip while requests are queued and the
        // camera was alive in the last 8 s; skip if probed in the last 3 s; skip during a refresh
        // unless nothing has succeeded for 8 s.
        if (bulkTransferInFlight.get() > 0) return
        if (requestQueue.size() > 0 && now - lastPanasonicAliveAt < 8000L) return
        if (now - lastPanasonicProbeAt < 3000L) return
        if (panasonicRefreshing && now - lastPanasonicAliveAt < 8000L) return
        // Past that 8 s window a refresh no longer blocks probing, so a stuck refresh cannot hold
        // off liveness checks for good.
        if (panasonicRefreshing) log("松下保活：重枚举已空转 ${now - lastPanasonicAliveAt}ms 无一成功 ⇒ 强制探一次（不再让 refreshing 把保活饿死）", "WARNING")

        // The probe time is stamped before probing, so the 3 s gate counts from the start of this
        // probe.
        lastPanasonicProbeAt = now
        var result = probePanasonicChannel(worker)
        // Camera may just be busy: re-probe a few times without touching the pipes
        if (!result.isSuccess && !result.io.isFatal) {
            var attempt = 1
            // Up to three more probes, 1.5 s apart, without touching the pipes; a transfer
            // starting meanwhile stops the re-probing.
            while (attempt < 4) {
                delay(1500L)
                if (bulkTransferInFlight.get() > 0) break
                result = probePanasonicChannel(worker)
                // The success test used throughout: any response code over a working transport.
                if (!result.isTransportFailure && result.responseCode != null) {
                    log("✓ 松下保活：等 ${attempt * 1500L}ms 后重探成功 （相机忙期自愈，未动管道 ⇒ 不存在 setInterface 打断收尾的风险）", "SUCCESS")
                    panasonicAliveFailStreak = 0
                    lastPanasonicAliveAt = System.currentTimeMillis()
                    return
                }
                if (result.io.isFatal) break
                attempt++
            }
        }
        // A failure during a transfer, or within 3 s after one, is neither counted nor followed by
        // pipe recovery.
        if (bulkTransferInFlight.get() > 0
            || System.currentTimeMillis() - lastPanasonicTransferEndAt < 3000L) {
            log(
                "松下保活：本次探测期间有取图在跑或刚结束（io=${result.io}）⇒ 不抢救、不判死（clearHalt 会打断正在传的那张图 / 相机收尾期的失败不是通道死）",
                "INFO"
            )
            lastPanasonicProbeAt = System.currentTimeMillis()
            return
        }
        // Try to revive the pipes before declaring the link dead
        if (!result.isSuccess && !result.io.isFatal) {
            val d = device
            if (d != null && d.isOpen) {
                var attempt = 1
                while (attempt < 3) {
                    // Waits grow from 250 ms to 500 ms across the two rescue attempts.
                    val wait = attempt * 250L
                    // Each pipe recovery is followed by the wait and a fresh probe; a fatal io
                    // ends the rescue.
                    val r = d.recoverPipes("松下保活第 1 次失败 io=${result.io}（抢救 $attempt）", false)
                    log("松下保活抢救 $attempt/2：$r，等 ${wait}ms 后重探", "INFO")
                    delay(wait)
                    result = probePanasonicChannel(worker)
                    if (!result.isTransportFailure && result.responseCode != null) {
                        log(
                            "✓ 松下保活抢救成功（第 $attempt 次 recoverPipes + ${wait}ms 后重探 resp=0x${(result.responseCode ?: -1).toString(16)}）⇒ 不必断开重连",
                            "SUCCESS"
                        )
                        panasonicAliveFailStreak = 0
                        lastPanasonicAliveAt = System.currentTimeMillis()
                        return
                    }
                    if (result.io.isFatal) break
                    attempt++
                }
            }
        }

        // A success reaches this point only from the first probe; the retry loops return on their
        // own successes.
        if (!result.isTransportFailure && result.responseCode != null) {
            if (panasonicAliveFailStreak > 0) {
                log("松下保活恢复（此前连续 $panasonicAliveFailStreak 次无响应）", "SUCCESS")
            }
            panasonicAliveFailStreak = 0
            lastPanasonicAliveAt = now
            return
        }
        // A fatal io is reported at once, without the two-strike count.
        if (result.io.isFatal) {
            log("松下保活失败：USB 链路已失效 io=${result.io} ⇒ 上报断开", "WARNING")
            panasonicAliveFailStreak = 0
            router.onUsbConnectivity(false)
            notifyConnectionLost("松下保活：USB 链路已失效 io=${result.io}")
            return
        }
        // Example: the first counted failure logs 1/2 and returns; the next counted one reaches
        // PANASONIC_ALIVE_FAIL_LIMIT (2), resets the streak and reports the link lost.
        if (bulkTransferInFlight.get() <= 0
            && System.currentTimeMillis() - lastPanasonicTransferEndAt >= 3000L) {
            panasonicAliveFailStreak++
            log("松下保活失败 第 $panasonicAliveFailStreak/2 次 io=${result.io}（已抢救仍无响应；通道已 ${now - lastPanasonicAliveAt}ms 未确认活着）", "WARNING")
            if (panasonicAliveFailStreak >= PANASONIC_ALIVE_FAIL_LIMIT) {
                log(
                    "✗ 松下命令通道连续 $panasonicAliveFailStreak 次无响应 ⇒ 判定链路已死，主动上报断开以便自动重连（避免用户拍照后才发现丢图）",
                    "ERROR"
                )
                panasonicAliveFailStreak = 0
                router.onUsbConnectivity(false)
                notifyConnectionLost("松下命令通道连续 2 次无响应（已含 2 次 recoverPipes 抢救）")
            }
            return
        }
        // A transfer began between probing and judging, so this round is neither counted nor
        // reported.
        log(
            "松下保活：判定前发现取图正在进行（io=${result.io}）⇒ 不作数、不累加失败次数（等传输结束再探；宁可晚 10 秒判死，不要传图中途重连）",
            "INFO"
        )
        lastPanasonicProbeAt = System.currentTimeMillis()
    }

    // Lightweight PTP GetDeviceInfo (0x1001) used as a keep-alive probe
    private suspend fun probePanasonicChannel(worker: PtpCommandExecutor): PtpResult {
        // 600 ms timeout and no retry keep a probe short.
        return worker.execute(
            PtpCommand(
                "PanasonicKeepAlive",
                0x1001,
                retryType = ActionRetryType.DONT_RETRY,
                timeoutMs = 600,
            )
        )
    }

    /**
     * Each tick checks that the connected device is still in the USB list and the PTP device open;
     * if so, PANASONIC gets a keep-alive probe and other brands get nothing more. The poll action
     * always returns false.
     */
    private fun startHealthMonitor() {
        healthActor?.stop()
        // The fields are read fresh on every tick, so the check follows reconnects and cleanup.
        healthActor = EventPollActor(
            scope = eventScope,
            pollAction = {
                val dev = connectedDevice
                val ptpDev = device
                val present = dev != null && usbManager.deviceList.values.any { it.deviceId == dev.deviceId }
                val ok = dev != null && ptpDev != null && ptpDev.isOpen && present
                if (ok) {
                    // Panasonic：主动探活。
                    if (currentBrand == CameraBrand.PANASONIC) panasonicKeepAliveProbe()
                } else {
                log("主动探活: 相机已断开（present=$present open=${ptpDev?.isOpen}）", "WARNING")
                // 确认断连：停所有 actor / 计时器，清空排队请求，把连接状态置为断开。
                stopCanonKeepAlive()
                // On a vanished device only the async worker, brand poller and keep-alive stop and
                // queued requests are cancelled; the device and executor fields are left for
                // disconnect or the next connectToCamera, which calls cleanup when sync is set.
                try {
                    async?.stop()
                } catch (e: Exception) {
                }
                async = null
                pollActor?.stop(); pollActor = null
                val drained = requestQueue.purgeAll()
                drained.forEach { requestScheduler.completeCancelled(it, "health monitor: camera gone") }
                // 断连时重置路由状态。
                router.onUsbConnectivity(false)
                // The state is set to DISCONNECTED directly; notifyConnectionLost is not called on
                // this path.
                _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
                }
                false
            },
            log = { msg -> log(msg, "HEALTH") },
        )
        healthActor?.start()
    }

    /** 探活失败计数：累计达到 2 次起，本次连接停用 0xD215（改由 0xC201 事件驱动），并告警一次。 */
    private fun noteSonyPropProbeFailure(io: UsbIoResultEnum) {
        // Successful probes in the poll loop and the drain reset this counter, so it counts
        // consecutive failures; example: two failures in a row reach SONY_PROP_PROBE_MAX_FAILS and
        // turn the probe off.
        sonyPropProbeFails++
        if (!sonyPropProbeDisabled && sonyPropProbeFails >= SONY_PROP_PROBE_MAX_FAILS) {
            // Once set, the property probe stays off; both the poll loop and the drain check this
            // flag.
            sonyPropProbeDisabled = true
            log("Sony 属性探活 0xD215 连续 $sonyPropProbeFails 次不可用（末次 io=$io） ⇒ 本次连接停用它，改由 0xC201 事件通道驱动（失败探活会占满命令通道，是 0x1008 取图超时的直接成因）", "WARNING")
        }
    }

    /** 命令失败后对 Sony 管道做软恢复；恢复本身的异常被吞掉，只记入日志。 */
    private suspend fun recoverSonyPipeAfterCommandFailure(io: UsbIoResultEnum) {
        // 获锁冲突或致命 io 时不碰管道。
        if (io == UsbIoResultEnum.LEASE_HELD ||
            io.isFatal()) return
        val s = sync ?: return
        // The report from recoverPipeSoft, or the exception message, is only logged.
        val report = runCatching { s.recoverPipeSoft("Sony 属性探活失败(io=$io)") }
            .getOrElse { "软恢复异常（已忽略）: ${it.message}" }
        log("Sony 管道软恢复（io=$io）: $report", "WARNING")
    }

    /**
     * Sony L0：用 GetObjectHandles 重枚举对象句柄，与已知集合做差集，把新句柄派发出去。
     * 首轮只建立基线不派发。仅 SONY 品牌生效；其他品牌直接 return。
     */
    private suspend fun refreshSonyObjects(reason: String) {
        // Guards in order: brand, disabled, no executor, an enumeration already running, then the
        // 2500 ms rate limit.
        if (currentBrand != CameraBrand.SONY) return
        if (sonyHandleEnumDisabled) return
        val sy = sync ?: return
        if (sonyHandleEnumBusy) return

        // 限频：距上轮不足 2500ms 则跳过
        val now = System.currentTimeMillis()
        // Example: calls at 0 ms and 1000 ms: the second is skipped. lastSonyHandleEnumAt of 0
        // means never run, so the first call always passes.
        if (lastSonyHandleEnumAt > 0 && now - lastSonyHandleEnumAt < SONY_L0_MIN_INTERVAL_MS) {
            log("Sony L0 重枚举（$reason）距上轮不足 2500ms，跳过")
            return
        }

        // 未声明 GetObjectHandles（0x1007）→ 记停用不再试
        if (!supports(0x1007)) {
            // supports() answers true when deviceInfo is null, so L0 is still tried without device
            // info.
            sonyHandleEnumDisabled = true
            log("Sony 未声明 0x1007（GetObjectHandles）⇒ 本次连接停用 L0 兜底，其余路径不变", "INFO")
            return
        }

        // The busy flag and time are set before the command so a concurrent caller returns early;
        // finally clears the flag on every exit.
        sonyHandleEnumBusy = true
        lastSonyHandleEnumAt = now
        try {
            // run is inline, so its return statements leave refreshSonyObjects while the finally
            // still clears the busy flag.
            run {
                // 形态1：全存储枚举；形态2：先 GetStorageIds 解析 storageId 再枚举
                val action = if (!sonyL0ResolveStorage) {
                    // Form 1 uses the action's default arguments; after a non-OK failure before
                    // any baseline exists, sonyL0ResolveStorage switches later rounds to form 2.
                    SonyRetrieveObjectHandlesAction()
                } else {
                    SonyRetrieveObjectHandlesAction(null)
                }
                val ar = action.execute(actionCtx(sy))
                if (!ar.success) {
                    sonyHandleEnumFails++
                    log("Sony L0 句柄枚举失败（io=${ar.io}，形制=${if (sonyL0ResolveStorage) "GetStorageIds+0x1007" else "全存储0x1007"}，第 $sonyHandleEnumFails 次） —— 对齐喵图 `Failed to detect objectAdded(call GetObjectHandlesCommand). Err:`", "WARNING")
                    // io OK on a failed action means the transport worked and the camera refused,
                    // so retrying cannot help.
                    when (ar.io) {
                        UsbIoResultEnum.OK -> {
                            sonyHandleEnumDisabled = true
                            log("Sony L0 被相机明确拒绝（io=OK，说明本模式不支持 0x1007，卡不可见）⇒ 本次连接直接停用，不再重试；收图仍由事件路 + 缓冲区排空负责", "WARNING")
                        }
                        else -> {
                            if (!sonyBaselineReady && !sonyL0ResolveStorage) {
                                sonyL0ResolveStorage = true
                                log("Sony L0 下次改用 GetStorageIds 解析 storageId 后重试（喵图 §3-④ 取列表链）", "INFO")
                            }
                            // Example: two non-OK failures in a row reach SONY_L0_MAX_FAILS and
                            // disable L0 for the connection; a success in between resets the
                            // count.
                            if (sonyHandleEnumFails >= SONY_L0_MAX_FAILS) {
                                sonyHandleEnumDisabled = true
                                log("Sony L0 连续 ${sonyHandleEnumFails} 次不可用（末次 io=${ar.io}）⇒ 本次连接停用，只保留事件路 + 缓冲区排空", "WARNING")
                            }
                        }
                    }
                    return
                }

                sonyHandleEnumFails = 0
                val handles = action.handles
                // 基线建立：首轮只记账不派发
                if (!sonyBaselineReady) {
                    // The baseline round only records handles, so objects already on the card when
                    // it runs are never downloaded by L0.
                    synchronized(sonyKnownHandles) {
                        sonyKnownHandles.clear()
                        sonyKnownHandles.addAll(handles)
                    }
                    sonyBaselineReady = true
                    log("Sony L0 基线建立（懒试首轮，$reason）：${handles.size} 个对象已记账，本轮不派发，storageId=0x${action.resolvedStorageId.toUInt().toString(16)}", "SUCCESS")
                    return
                }

                // 差集 = 新句柄
                val fresh = ArrayList<Int>()
                // Set.add returns true only for unknown handles, so the diff and the update happen
                // in one pass under the lock.
                synchronized(sonyKnownHandles) {
                    for (h in handles) {
                        val hi = h.toInt()
                        if (sonyKnownHandles.add(hi)) fresh.add(hi)
                    }
                }
                if (fresh.isEmpty()) {
                    log("Sony L0 重枚举（$reason）：无新对象（共 ${handles.size} 个）")
                    return
                }
                // Example: 31 new handles exceed SONY_L0_MAX_DISPATCH (30), so the known set is
                // rebuilt from this list and nothing is dispatched this round.
                if (fresh.size > SONY_L0_MAX_DISPATCH) {
                    // 差集超过 30 视为整卡句柄重排：只重建基线，本轮不派发
                    synchronized(sonyKnownHandles) {
                        sonyKnownHandles.clear()
                        sonyKnownHandles.addAll(handles)
                    }
                    log("Sony L0 差集 ${fresh.size} 个 > 上限 30 ⇒ 判为整卡句柄重排，已重建基线（${handles.size} 个），本轮不派发", "WARNING")
                    return
                }
                log("Sony L0 重枚举（$reason）：新句柄 ${fresh.size} 个 → ${fresh.joinToString(",") { "0x${it.toUInt().toString(16)}" }}", "SUCCESS")
                // Every new handle goes through dispatchHandle, which still drops handles
                // dispatched before.
                fresh.forEach { dispatchHandle(it) }
            }
        } finally {
            sonyHandleEnumBusy = false
        }
    }

    private fun startBrandEventPolling(brand: CameraBrand) {
        // Any previous poller stops first; brands other than NIKON, CANON and SONY then return
        // without a poller.
        pollActor?.stop()
        when (brand) {
            CameraBrand.NIKON, CameraBrand.CANON, CameraBrand.SONY -> {
                log("品牌事件轮询启动: $brand", "INFO")
            }
            else -> return
        }

        // The lambda returns whether it dispatched anything; on an exception it returns what was
        // dispatched before the throw.
        val poll: suspend () -> Boolean = poll@{
            // 出现异常时仍按已分发的结果返回
            var dispatched = false
            try {
                // No executor ends the tick with false instead of throwing.
                val worker = sync ?: return@poll false

                if (brand == CameraBrand.SONY) {
                    // Sony：静默读 0xD215 探测缓冲区是否有新对象
                    if (!sonyPropProbeDisabled && deviceInfo != null && !supports(0x9209)) {
                        // The property probe is turned off only when device info exists and lacks
                        // 0x9209; without device info it stays on.
                        sonyPropProbeDisabled = true
                        log("Sony 未声明 0x9209（GetAllExtDevicePropInfo）⇒ 跳过属性路，仅由 0xC201 事件通道驱动", "INFO")
                    }
                    // Once disabled, the SONY tick does nothing and buffer draining is left to the
                    // interrupt path.
                    if (sonyPropProbeDisabled) return@poll false
                    // 最近 5 秒内收到过对象事件则跳过探测
                    if (System.currentTimeMillis() - lastSonyObjectEventAt < SONY_EVENT_QUIET_MS) return@poll false
                    // Reached only when no object event arrived within SONY_EVENT_QUIET_MS (5000
                    // ms); a successful probe resets the failure count.
                    val act = SonyCheckEventAction()
                    val result = act.execute(PtpActionContext(sync = worker, log = { log(it, "POLL") }))
                    if (result.success) {
                        sonyPropProbeFails = 0
                        // D215 这路同时充当"缓冲区是否还有对象"的静默探测。
                        if (act.hasNewObject) {
                            // The log fires only when no drain is running; startSonyBufferDrain
                            // marks a pending round if one is.
                            if (!sonyDraining) {
                                log("Sony 属性检测: 0xD215=0x${act.lastValue.toString(16)}，缓冲区有新对象，开始排空")
                            }
                            startSonyBufferDrain()
                            true
                        } else {
                            false
                        }
                    } else {
                        // A failed probe is counted and followed by a soft pipe recovery.
                        noteSonyPropProbeFailure(result.io)
                        recoverSonyPipeAfterCommandFailure(result.io)
                        false
                    }
                } else if (brand == CameraBrand.NIKON) {
                    val act = NikonCheckEventAction()
                    val result = act.execute(PtpActionContext(sync = worker, log = { log(it, "POLL") }))
                    if (result.success) {
                        // Every handle from the NIKON check is dispatched; dispatchHandle drops
                        // zero and repeated handles.
                        val handles = act.handles
                        for (handle in handles) {
                            dispatchHandle(handle)
                            dispatched = true
                        }
                    }
                    if (!dispatched) {
                        val idle = System.currentTimeMillis() - lastNikonEventAt
                        // Example: 12000 ms (NIKON_IDLE_HEAL_MS) without an event and with nothing
                        // dispatched triggers one application-mode change; the next interrupt
                        // event re-arms it.
                        if (!nikonIdleHealed && idle >= NIKON_IDLE_HEAL_MS) {
                            nikonIdleHealed = true
                            log("Nikon 空闲 ${idle}ms，尝试空闲保活（0x9435 优先，未声明回退 0x90C2）", "INFO")
                            NikonChangeApplicationModeAction(deviceInfo).execute(
                                PtpActionContext(sync = worker, log = { log(it, "POLL") })
                            )
                        }
                    }
                    dispatched
                } else {
                    // 取景进行中跳过 Canon 事件轮询
                    if (!liveViewEngine.isActive) {
                        val liveViewActive = liveViewEngine.isActive
                        val req = if (liveViewActive) {
                            1500
                        } else {
                            2000
                        }
                        // The check gets deviceInfo and a 1500 or 2000 value chosen from the live
                        // view state; its handles are dispatched only when the command was
                        // actually issued and succeeded.
                        val act = EosCheckEventAction(deviceInfo, req)
                        val result = act.execute(PtpActionContext(sync = worker, log = { log(it, "POLL") }))
                        if (result.success && act.issued) {
                            for (handle in act.handles) {
                                dispatchHandle(handle)
                                dispatched = true
                            }
                        }
                        // 已降级为轮询时改用句柄回退查询
                        if (act.degradedToPolling) {
                            // When the check reports it has degraded to polling, a full handle
                            // enumeration looks for new objects; either source marks the tick as
                            // dispatched.
                            dispatched = canonPollHandlesFallback(worker).isNotEmpty() || dispatched
                        }
                        if (!result.success) {
                            // 取景在跑时不做管道恢复
                            val liveViewOn = liveViewEngine.isActive
                            // While live view runs, pipe recovery is skipped because draining or
                            // resetting would consume or misalign in-flight frames; otherwise an
                            // open device gets recoverPipes and its errors are only logged.
                            if (liveViewOn) {
                                log("Canon 事件轮询失败（io=${result.io}）⇒ 取景在跑，跳过管道恢复（排空会把在飞的取景帧读走、setInterface 会让下一帧错位）", "WARNING")
                            } else {
                                try {
                                    device?.let { if (it.isOpen) it.recoverPipes("Canon 事件轮询 io=${result.io}") }
                                } catch (e: Exception) {
                                    log("Canon 事件轮询恢复异常: ${e.message}", "WARNING")
                                }
                            }
                        }
                        dispatched
                    } else {
                        false
                    }
                }
            } catch (e: Exception) {
                log("品牌事件轮询异常: ${e.message}", "WARNING")
                dispatched
            }
        }

        val broadcast: (String) -> Unit = { message ->
            handleEventPollMessage(message)
        }

        // Poll intervals: SONY 3000 ms, CANON 800 ms, NIKON the 200 ms default.
        val interval = when (brand) {
            CameraBrand.SONY -> 3000L
            CameraBrand.CANON -> 800L
            else -> 200L
        }

        // The poller's own messages go through handleEventPollMessage and are logged at POLL
        // level.
        pollActor = EventPollActor(
            scope = eventScope,
            pollAction = poll,
            log = broadcast,
            activeIntervalMs = interval
        )
        pollActor?.start()
        // Only CANON also gets the 25 s keep-alive loop.
        if (brand == CameraBrand.CANON) {
            startCanonKeepAlive()
        }
    }

    // ==================== Canon 定时保活 + 链路判死 ====================

    /**
     * Canon 防休眠保活：每 25s 发一次 0x911D（[EosKeepDeviceOnAction]）。
     * 连续 [CANON_KEEPALIVE_MAX_FAILURES] 次失败且距上次命令成功已达 [CANON_KEEPALIVE_DEADLINE_MS]
     * 才判"链路已死"：标记会话失败、停止保活并上报断连；否则只记录日志继续保活。
     */
    private fun startCanonKeepAlive() {
        // Any previous loop is cancelled so only one keep-alive runs at a time.
        canonKeepAliveJob?.cancel()
        canonKeepAliveJob = eventScope.launch {
            var firstSent = true
            while (isActive) {
                // The loop ends when the executor goes away; cancellation ends it at delay or at
                // the isActive check.
                val s = sync ?: break
                // CancellationException is rethrown so cancelling the job is not logged as a
                // keep-alive error; other exceptions give null.
                val r = try { EosKeepDeviceOnAction().execute(liveViewCtx(s)) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    log("Canon 防休眠保活异常（忽略）: ${e.message}", "WARNING"); null
                }
                // A throw is neither recorded in the pool nor counted as a failure; the loop just
                // waits 25 s, and the start label is spent.
                if (r == null) {
                    delay(CANON_KEEP_ALIVE_MS)
                    firstSent = false
                    continue
                }
                // Only the first executed send is labelled as the start.
                val tag = if (firstSent) {
                    firstSent = false
                    "Canon 防休眠保活启动（0x911D，每 25s）"
                } else "Canon 防休眠保活"
                log("$tag: success=${r.success} io=${r.io}", "POLL")
                // 记录本次保活结果，返回连续失败次数。
                val fails = sessionPool.recordKeepalive(r.success, "io=${r.io}")
                // Example: the third consecutive failure with no command success for 70000 ms
                // meets both CANON_KEEPALIVE_MAX_FAILURES and the 60000 ms deadline, so the link
                // is reported dead; with a success 20000 ms ago it is only logged.
                if (!r.success && fails >= CANON_KEEPALIVE_MAX_FAILURES) {
                    // 保活失败不等于链路已死：只有距上次命令成功已达期限才判死。
                    val sinceOk = System.currentTimeMillis() - lastCommandOkAtMs
                    if (sinceOk >= CANON_KEEPALIVE_DEADLINE_MS) {
                        log("✗ 佳能链路判死：0x911D 连续 $fails 次失败，且已 ${sinceOk}ms 没有任何命令成功 ⇒ 上报链路已死，交上层整机重连", "ERROR")
                        // The session is marked failed and the loop stopped before the loss is
                        // reported; break exits the loop even though stopCanonKeepAlive cancels
                        // this same job.
                        sessionPool.markFailed("0x911D 连续 ${fails} 次失败（${sinceOk}ms 零成功）")
                        stopCanonKeepAlive()
                        router.onUsbConnectivity(false)
                        notifyConnectionLost("Canon 保活连续 ${fails} 次失败（${sinceOk}ms 零成功）")
                        break
                    }
                    log("佳能保活失败第 $fails 次，但 ${sinceOk}ms 内有命令成功（取景/取图占用通道）⇒ 暂不判死", "INFO")
                }
                // 25 s between sends on every path that does not break.
                delay(CANON_KEEP_ALIVE_MS)
            }
        }
    }

    private fun stopCanonKeepAlive() {
        // Cancel and clear together, so startCanonKeepAlive sees either a live job or null.
        canonKeepAliveJob?.cancel(); canonKeepAliveJob = null
    }

    // ==================== 降级回退轮询 ====================

    /**
     * 降级轮询：枚举所有存储上的对象句柄，分发尚未分发过的新句柄。
     * 异常时只记日志并返回空列表。
     */
    private suspend fun canonPollHandlesFallback(worker: PtpCommandExecutor): List<Int> {
        // Any exception, from storage or handle enumeration included, gives an empty list so the
        // poll tick continues.
        return try {
            val all = mutableListOf<Int>()
            // Handles from all storages are concatenated; no storage ids give an empty list.
            for (sid in getStorageIds(worker)) all += getObjectHandles(worker, sid)
            // The dispatched set is snapshotted once; dispatchHandle still rejects repeats on its
            // own.
            val fresh = EosEventPollFallback.newHandles(dispatchedHandles.toSet(), all)
            for (h in fresh) dispatchHandle(h)
            if (fresh.isNotEmpty()) log("Canon 降级回退轮询: 新句柄 ${fresh.size} 个", "INFO")
            fresh
        } catch (e: Exception) {
            log("Canon 降级回退轮询异常: ${e.message}", "WARNING"); emptyList()
        }
    }

    // ==================== 照片 ID ====================

    /** 由文件名和大小派生稳定的 photoId（不含句柄）。 */
    private fun stablePhotoId(name: String, size: Long): String = "obj_" + CameraObjectKey(name, size).uniqueId

    /** 返回稳定 photoId，并在句柄有效（非 0）时记入 handleById。 */
    private fun photoIdOf(handle: Int, name: String, size: Long): String = stablePhotoId(name, size).also { if (handle != 0) handleById[it] = handle }

    /**
     * 后台跑一轮松下对象重枚举（至多 PANASONIC_REFRESH_MAX_ROUNDS 次，间隔 PANASONIC_REFRESH_CADENCE_MS）：
     * 大图传输进行中只记"待补跑"，已有一轮在跑则跳过。
     */
    internal fun refreshPanasonicObjects(reason: String) {
        // During a transfer the request is remembered and fetchBytesRaw starts it when the
        // transfer ends.
        if (bulkTransferInFlight.get() > 0) {
            panasonicPendingRefresh = true
            return
        }
        // Only one refresh job runs at a time; a call during a run is dropped, not queued.
        if (panasonicRefreshing) return
        panasonicRefreshing = true
        panasonicPendingRefresh = false
        // Worst case: three rounds of up to 6000 ms each plus three 800 ms gaps, about 20.4 s
        // before the flags clear.
        panasonicRefreshJob = eventScope.launch {
            try {
                repeat(PANASONIC_REFRESH_MAX_ROUNDS) { round ->
                    withTimeoutOrNull(PANASONIC_REFRESH_TIMEOUT_MS) {
                        // withTimeoutOrNull abandons a round that runs past
                        // PANASONIC_REFRESH_TIMEOUT_MS and goes on to the next one.
                        PanasonicRefreshDone(this@WotuCameraManager, "$reason·第 ${round + 1} 轮").run()
                    }
                    delay(PANASONIC_REFRESH_CADENCE_MS)
                }
            } finally {
                // Cleared in finally so a job cancelled by disconnect or cleanup cannot leave
                // refreshing stuck at true.
                panasonicRefreshing = false
                panasonicLastRefreshAt = System.currentTimeMillis()
            }
        }
    }

    /** 轮询器的消息落到界面日志。 */
    private fun handleEventPollMessage(message: String) = log(message, "POLL")

    /**
     * One enumeration pass: a fixed storage id is listed, the first success sets a baseline, later
     * passes dispatch the diff or rebuild the baseline when the diff looks like a reshuffle.
     */
    internal suspend fun refreshPanasonicObjectsOnce(reason: String) {
        val exec = sync ?: return
        // The storage id here is fixed rather than taken from getStorageIds.
        val ohs = getObjectHandles(exec, 0x10001)
        // getObjectHandles also returns an empty list when it rejects a dirty list, so the
        // previous baseline is kept.
        if (ohs.isEmpty()) {
            log("松下重枚举（$reason）：句柄列表为空，本轮放弃", "WARNING")
            return
        }
        // 枚举成功 → 相机仍在线
        lastPanasonicAliveAt = System.currentTimeMillis()
        // A non-empty list counts as proof of life for the keep-alive.
        panasonicAliveFailStreak = 0

        // 尚无基线：本轮只记账，不派发取图
        if (!panasonicBaselineReady) {
            // Handles still pending from earlier failures are removed from the baseline so the
            // next pass sees them as new.
            panasonicKnownHandles.clear()
            panasonicKnownHandles.addAll(ohs)
            // 仍在待补传中的句柄不进基线，留给后续差集
            panasonicKnownHandles.removeAll(panasonicPendingHandles.intersect(ohs.toSet()))
            panasonicBaselineReady = true
            log("松下基线补建成功：${ohs.size} 个对象已记账（本轮不派发取图）", "SUCCESS")
            return
        }

        // add returns false for known handles, so filterNot keeps only new ones; every listed
        // handle ends up in the known set either way.
        val freshHandles = ohs.filterNot { !panasonicKnownHandles.add(it) }
        if (freshHandles.isEmpty()) {
            log("松下重枚举（$reason）：无新对象（共 ${ohs.size} 个）")
            return
        }

        // 差集覆盖整张表（且不止一个对象）= 与基线零交集
        val zeroOverlap = freshHandles.size == ohs.size && ohs.size > 1
        // Example: baseline {1, 2} and list [1, 2, 3]: one new handle, dispatched. List [7, 8, 9]
        // against the same baseline: all three are new and the list has more than one entry, so it
        // is treated as a reshuffle although 3 is below PANASONIC_FRESH_BURST_LIMIT.
        if (freshHandles.size < PANASONIC_FRESH_BURST_LIMIT && !zeroOverlap) {
            log("松下重枚举（$reason）：新对象 ${freshHandles.size} 个 / 共 ${ohs.size} 个 → 开始取图", "SUCCESS")
            for (h in freshHandles) {
                dispatchHandle(h)
            }
            return
        }

        // 差集暴涨或零交集：判定句柄整体重排，重建基线并只补取末尾几张
        panasonicKnownHandles.clear()
        // The baseline is rebuilt from the current list minus still-pending handles, which stay
        // eligible for the next diff.
        panasonicKnownHandles.addAll(ohs)
        panasonicKnownHandles.removeAll(panasonicPendingHandles.intersect(ohs.toSet()))
        val pendingBefore = panasonicPendingHandles.size
        // Pending handles no longer on the card are dropped; the size difference is only logged.
        panasonicPendingHandles.retainAll(ohs.toSet())
        val droppedPending = pendingBefore - panasonicPendingHandles.size
        if (droppedPending > 0) {
            log("松下待补传清理：$droppedPending 个旧句柄已不在卡上（句柄重排后无意义）", "INFO")
        }
        // Attempt counts and cooldowns for vanished handles are pruned the same way.
        panasonicHandleAttempts.keys.retainAll(ohs.toSet())
        panasonicHandleCooldownUntil.keys.retainAll(ohs.toSet())
        panasonicBaselineReady = true
        // Only the last three handles, in the order the camera listed them, are dispatched.
        val tail = ohs.takeLast(3)
        log(
            "⚠ 松下重枚举（$reason）：差集 ${freshHandles.size}/${ohs.size} 个" +
                (if (zeroOverlap) "（与基线零交集）" else "") +
                " ⇒ 判定**句柄整体重排**（在相机里删了照片 / 换卡 / 卡重新挂载都会这样），重建基线并**放弃批量派发**，只补取末尾 " +
                "${tail.size} 张" +
                (if (tail.isNotEmpty()) "（" + tail.joinToString("，") { "0x" + it.toUInt().toString(16) } + "）" else ""),
            "WARNING",
        )
        for (h in tail) {
            dispatchHandle(h)
        }
    }

    private fun panasonicRequeueFailedHandle(handle: Int) {
        // Only PANASONIC handles are requeued; for other brands the handle's attempt simply ends.
        if (currentBrand != CameraBrand.PANASONIC) return
        // The handle joins the shared pending set first, so it is remembered even when retries
        // stop.
        panasonicPendingHandles.add(handle)
        val prevAttempts = panasonicHandleAttempts[handle] ?: 0
        val n = prevAttempts + 1
        panasonicHandleAttempts[handle] = n
        // 失败达 3 次：本轮不再重试，只留在待补传里
        if (n >= PANASONIC_HANDLE_MAX_ATTEMPTS) {
            // When the count reaches PANASONIC_HANDLE_MAX_ATTEMPTS (3), no retry is scheduled and
            // the handle stays pending for a later baseline diff.
            log(
                "松下句柄 0x${handle.toUInt().toString(16)} 已失败 $n 次，本轮停止重试（仍记入待补传，重连后基线会剔除它，下轮再捞）",
                "WARNING",
            )
            return
        }
        // Removing it from the known and dispatched sets lets a later diff or the retry below pass
        // dispatchHandle's dedupe.
        panasonicKnownHandles.remove(handle)
        dispatchedHandles.remove(handle)
        // 冷却按失败次数指数增长，上限 30s
        val cooldownMs = minOf(PANASONIC_HANDLE_COOLDOWN_MAX_MS, PANASONIC_HANDLE_COOLDOWN_MS shl prevAttempts.coerceIn(0, 3))
        // Example: prevAttempts 0 gives 6000 ms, 1 gives 12000 ms, 2 gives 24000 ms, and 3 or more
        // gives min(30000, 48000) = 30000 ms.
        panasonicHandleCooldownUntil[handle] = System.currentTimeMillis() + cooldownMs
        log(
            "松下句柄 0x${handle.toUInt().toString(16)} 取图失败（第 $n 次）⇒ 退回基线外，冷却 ${cooldownMs}ms 后再试（先让路，别把通道占死）",
            "WARNING",
        )
        eventScope.launch {
            // 冷却结束后再取这个句柄
            delay(cooldownMs)
            // By the time this runs the cooldown has passed, so dispatchHandle removes the expired
            // entry and proceeds.
            dispatchHandle(handle)
        }
    }

    private fun dispatchHandle(handle: Int) {
        // Sentinel handle: for SONY it only stamps the event time and starts a buffer drain; other
        // brands ignore it.
        if (handle == -0x3FFF) {
            // 哨兵句柄：不携带可用 handle。Sony 记录事件到达时刻并唤醒缓冲区排空。
            if (currentBrand == CameraBrand.SONY) {
                lastSonyObjectEventAt = System.currentTimeMillis()
                startSonyBufferDrain()
            }
        } else {
            // 事件路径：ObjectAdded 携带真实 handle。
            log("事件句柄派发: $handle（0x${handle.toUInt().toString(16)}，品牌=$currentBrand）", "POLL")
            if (currentBrand == CameraBrand.PANASONIC) {
                // An active cooldown drops the dispatch entirely; the retry scheduled by
                // panasonicRequeueFailedHandle is what brings the handle back.
                panasonicHandleCooldownUntil[handle]?.let { until ->
                    val remaining = until - System.currentTimeMillis()
                    if (remaining > 0) {
                        log("事件句柄 0x${handle.toUInt().toString(16)} 冷却中，还剩 ${remaining / 1000}s（已烧过取图预算，先让别人传）", "POLL")
                        return
                    }
                    panasonicHandleCooldownUntil.remove(handle)
                }
            }
            // Zero is never dispatched.
            if (handle == 0) return
            // The dedupe add happens before the coroutine starts, so a second event for the same
            // handle is dropped even while the first download is still running.
            if (!dispatchedHandles.add(handle)) return
            if (currentBrand == CameraBrand.SONY) {
                lastSonyObjectEventAt = System.currentTimeMillis()
            }
                // Each handle gets its own coroutine on eventScope, so several handles can be in
                // progress at once while their byte fetches still pass through the request
                // scheduler.
                eventScope.launch ev@{
                    try {
                        val s = sync ?: return@ev
                        val handleHex = handle.toString(16)
                        // Sony 只取一次 ObjectInfo（失败走 startSonyBufferDrain 排空缓冲区）；
                        // 其它品牌按 0/300/800/1500ms 重试，Panasonic 另有 2500ms 预算线。
                        val info = if (currentBrand == CameraBrand.SONY) {
                            // SONY tries ObjectInfo once; its fallback on failure is the buffer
                            // drain below.
                            getObjectInfo(s, handle)
                        } else {
                            // Attempts start after cumulative waits of 0, 300, 1100 and 2600 ms.
                            // For PANASONIC the 2500 ms budget is checked before attempts 2 to 4;
                            // the fourth always sees more than 2500 ms elapsed, so PANASONIC gets
                            // at most three tries.
                            val delays = longArrayOf(0, 300, 800, 1500)
                            val bootMs = System.currentTimeMillis()
                            var result: ObjInfo? = null
                            loop@ for (attempt in delays.indices) {
                                val waitMs = delays[attempt]
                                if (waitMs > 0) delay(waitMs)
                                if (attempt > 0 && currentBrand == CameraBrand.PANASONIC) {
                                    val elapsedMs = System.currentTimeMillis() - bootMs
                                    if (elapsedMs > PANASONIC_HANDLE_INFO_BUDGET_MS) {
                                        log("事件句柄 0x${handle.toUInt().toString(16)} ObjectInfo 预算用完（已耗 ${elapsedMs}ms > 2500ms）⇒ 不再加码，让路给其他句柄", "WARNING")
                                        break@loop
                                    }
                                }
                                result = getObjectInfo(s, handle)
                                if (result != null) {
                                    if (attempt > 0) log("事件句柄 0x$handleHex ObjectInfo 第 ${attempt + 1} 次重试成功", "POLL")
                                    break@loop
                                }
                                // A closed device stops the retries, since later attempts could
                                // not reach the camera.
                                if (device?.isOpen != true) {
                                    log("事件句柄 0x$handleHex ObjectInfo 重试中断：通道已关闭（不再空转剩余 ${delays.size - attempt - 1} 次）", "WARNING")
                                    break@loop
                                }
                            }
                            result
                        }
                        // No ObjectInfo: SONY falls back to draining the buffer, other brands go
                        // to panasonicRequeueFailedHandle, which acts only for PANASONIC.
                        if (info == null) {
                            // 句柄路径取 ObjectInfo 彻底失败：Sony 回退缓冲区排空，其它品牌重新排队该句柄。
                            if (currentBrand == CameraBrand.SONY) {
                                log("Sony 事件句柄 0x${handleHex} 取 ObjectInfo 失败，回退缓冲区排空")
                                startSonyBufferDrain()
                            } else {
                                log("事件句柄 0x${handleHex} 取 ObjectInfo 失败（品牌=${currentBrand}，已重试 ${3} 次），本轮收图放弃", "WARNING")
                                panasonicRequeueFailedHandle(handle)
                            }
                            return@ev
                        }
                        // SONY names already received through the buffer drain are skipped so the
                        // same photo is not reported twice.
                        if (currentBrand == CameraBrand.SONY && isSonyNameReceived(info.name)) {
                            log("事件句柄 0x${handle.toUInt().toString(16)} 对应 ${info.name} 已收过，跳过（防缓冲/L0 重复）")
                            return@ev
                        }
                        // The decision uses format and file name only, with no header bytes.
                        val verdict = JpegOnlyPolicy.decide(
                            format = info.format, filename = info.name, head = null,
                        )
                        if (!JpegOnlyPolicy.shouldRead(verdict)) {
                            log("事件收图跳过: ${JpegOnlyPolicy.describe(verdict, info.format, info.name)}")
                            return@ev
                        }
                        // Protected objects are skipped even when they are JPEGs.
                        if (info.protected) {
                            log("事件收图跳过: 已加锁（name=${info.name}）")
                            return@ev
                        }
                        // The router hears about the object before its download starts.
                        router.onObjectAdded(handle, 0, info.format)
                        val photo = CameraPhoto(
                            id = photoIdOf(handle, info.name, info.size),
                            name = info.name,
                            size = info.size,
                            isDownloaded = false,
                        )
                        // The preview thumbnail is tried first so a preview can appear before the
                        // full file; its failure never stops the original download, though it can
                        // delay it by up to PREVIEW_THUMB_TIMEOUT_MS.
                        emitPhotoPreview(handle, photo, isBufferHandle = false)
                        // Uses BACKGROUND priority, unlike the USER_INTERACTIVE priority of
                        // downloadPhoto.
                        val dlResult = downloadLevel3(photo, RequestPriority.BACKGROUND)
                        val originalPath = dlResult.getOrNull()
                        if (originalPath != null) {
                            // 拍摄时间：EXIF 标签、ObjectInfo 拍摄日期、文件修改时间与当前时间一并交给 PhotoTakenTime 决定。
                            val originalFile = File(originalPath)
                            // PhotoTakenTime chooses among the EXIF tag, the ObjectInfo date, the
                            // file's modified time and the current time.
                            val takenAt = PhotoTakenTime.resolve(
                                readExifTakenTag(originalFile), info.captureDate,
                                originalFile.lastModified(), System.currentTimeMillis(),
                            )
                            val finalPhoto = photo.copy(dateTaken = takenAt, originalPath = originalPath, isDownloaded = true)
                            log("事件自动收图: ${finalPhoto.name} ${finalPhoto.size} bytes 拍摄时间=$takenAt", "SUCCESS")
                            // A SONY success records the name, which blocks a duplicate from the
                            // buffer drain, and refreshes the event time, which keeps the property
                            // probe quiet for another 5 s.
                            currentBrand.takeIf { it == CameraBrand.SONY }?.let { markSonyNameReceived(finalPhoto.name); lastSonyObjectEventAt = System.currentTimeMillis() }
                            onPhotoCaptured?.invoke(finalPhoto)
                        } else if (currentBrand == CameraBrand.SONY) {
                            log("Sony 事件句柄取图失败，回退缓冲区排空（name=${info.name}）")
                            startSonyBufferDrain()
                        } else {
                            // Non-SONY download failures are logged and, for PANASONIC, requeued
                            // with a cooldown.
                            val msg = dlResult.exceptionOrNull()?.message ?: "未知原因"
                            log("事件句柄取图失败（品牌=$currentBrand，name=${info.name}）: $msg", "WARNING")
                            panasonicRequeueFailedHandle(handle)
                        }
                    } catch (e: Exception) {
                        // Any exception ends this handle with a Level3 failure report to the
                        // router.
                        log("事件自动收图失败: ${e.message}", "ERROR")
                        router.onActionFailed(handle, "Level3", e.message)
                    }
                }
        }
    }
    private fun markSonyNameReceived(name: String) {
        // Blank names are never recorded, and isSonyNameReceived never matches them.
        if (name.isBlank()) return
        synchronized(sonyReceivedNames) {
            // A repeated name keeps its original position; example: with 64 names stored, adding a
            // 65th evicts the oldest.
            if (!sonyReceivedNames.contains(name)) sonyReceivedNames.addLast(name)
            while (sonyReceivedNames.size > SONY_RECEIVED_NAME_CACHE) {
                sonyReceivedNames.removeFirst()
            }
        }
    }

    private fun isSonyNameReceived(name: String): Boolean {
        // Holds the same lock as markSonyNameReceived because ArrayDeque is not thread-safe.
        if (name.isBlank()) return false
        return synchronized(sonyReceivedNames) { sonyReceivedNames.contains(name) }
    }

    private fun startSonyBufferDrain() {
        // Only SONY has a capture buffer to drain.
        if (currentBrand != CameraBrand.SONY) return
        // 串行 drain，避免并发回调等待中丢失新待拉取信号
        if (sonyDraining) {
            // A request during a running drain only sets the pending flag, so this path does not
            // start a second drain alongside it.
            sonyDrainPending = true
            return
        }
        // Set before launching so a call arriving while the coroutine starts sees the drain as
        // running.
        sonyDraining = true
        eventScope.launch {
            try {
                drainSonyBuffer()
            } finally {
                // Re-run if another drain was requested meanwhile; otherwise refresh when nothing was received.
                sonyDraining = false
                // The pending flag is read and cleared before deciding, so a request that arrived
                // during the drain triggers another round.
                val hasPending = sonyDrainPending
                sonyDrainPending = false
                val received = lastSonyDrainReceived
                if (hasPending) {
                    startSonyBufferDrain()
                } else if (received == 0) {
                    // A round that received nothing, with no further request, falls back to L0
                    // re-enumeration, which applies its own 2500 ms minimum interval.
                    refreshSonyObjects("排空零收图")
                }
            }
        }
    }

    /**
     * Drains the Sony in-memory capture buffer: JPEG objects are downloaded and reported,
     * repeats and non-JPEG/protected objects are fetched and discarded. At most 20 objects per round.
     */
    private suspend fun drainSonyBuffer() {
        val executor = sync ?: return
        // The property probe runs at most once per drain and is skipped when disabled or after failures.
        var probed = sonyPropProbeDisabled || sonyPropProbeFails > 0
        // lastName lets the loop notice a buffer that keeps returning the same object.
        var lastName = ""
        var received = 0
        var discarded = 0
        // Object handle of the Sony in-memory buffer
        val handle = 0xFFFFC001.toInt()
        // Example: 12 received plus 8 discarded reach SONY_BUFFER_DRAIN_MAX (20) and end the
        // round; a pending request can then start another.
        while (received + discarded < SONY_BUFFER_DRAIN_MAX) {
            // The probe runs at most once per round, and only when it is enabled and has no recent
            // failures.
            if (!probed) {
                probed = true
                val action = SonyCheckEventAction()
                val probe = action.execute(actionCtx(executor))
                if (probe.success) {
                    sonyPropProbeFails = 0
                    // A successful probe reporting no new object with value 0 ends the round
                    // before any ObjectInfo request; a negative value means the property could not
                    // be read, so the buffer is tried anyway.
                    if (!action.hasNewObject && action.lastValue == 0) break
                    if (!action.hasNewObject && action.lastValue < 0) {
                        log("Sony 属性 0xD215 不可读，按事件触发事实探测取图")
                    }
                } else {
                    // A failed probe does not end the round; the buffer is then read until
                    // ObjectInfo fails.
                    noteSonyPropProbeFailure(probe.io)
                    recoverSonyPipeAfterCommandFailure(probe.io)
                    log("Sony 属性探活失败（io=${probe.io}）⇒ 本轮改走事实探测，结束条件 = 0x1008 取不到", "WARNING")
                }
            }

            // The same buffer handle is queried on every pass; the name check below ends the round
            // if the object stops changing.
            val (info, io) = getObjectInfoWithIo(executor, handle)
            if (info == null) {
                log("Sony 缓冲区取 ObjectInfo 失败（io=$io），停止本轮排空", "WARNING")
                // With io OK the transport worked, so the pipes are left alone; any other io gets
                // a soft recovery.
                if (io != UsbIoResultEnum.OK) {
                    recoverSonyPipeAfterCommandFailure(io)
                }
                break
            }
            // Same name as the previous object means the buffer did not advance
            if (!info.name.isBlank() && info.name == lastName) {
                log("Sony 缓冲区句柄未推进（name=${info.name}），停止本轮排空", "WARNING")
                break
            }
            lastName = info.name

            // A duplicate is still pulled through getObjectLevel3 and dropped, and the next pass
            // relies on the name changing; a failed pull ends the round.
            if (isSonyNameReceived(info.name)) {
                val taken = coreApi.getObjectLevel3(handle, RequestPriority.BACKGROUND)
                if (!taken.success) {
                    log("Sony 缓冲区重复对象取走失败: ${info.name}，停止本轮排空", "WARNING")
                    break
                }
                log("Sony 缓冲区重复对象已取走丢弃: ${info.name}")
                discarded++
                continue
            }

            // Readable unprotected JPEGs are downloaded and reported; anything else falls through
            // to be pulled and dropped below.
            val verdict = JpegOnlyPolicy.decide(info.format, info.name, null)
            if (JpegOnlyPolicy.shouldRead(verdict) && !info.protected) {
                val photo = CameraPhoto(
                    id = stablePhotoId(info.name, info.size),
                    name = info.name,
                    size = info.size,
                    isDownloaded = false
                )
                // The flag is always true here because handle is the buffer handle, so the SONY
                // buffer thumbnail state applies.
                emitPhotoPreview(handle, photo, handle == 0xFFFFC001.toInt())
                // handleOverride is needed because the stable photo id carries no handle for
                // handleOf to find.
                val path = downloadLevel3(photo, RequestPriority.BACKGROUND, handleOverride = handle).getOrNull()
                if (path == null) {
                    log("Sony 缓冲区取图失败: ${info.name}，停止本轮排空", "WARNING")
                    break
                }
                val file = File(path)
                val takenAt = PhotoTakenTime.resolve(
                    readExifTakenTag(file), info.captureDate, file.lastModified(), System.currentTimeMillis()
                )
                val receivedPhoto = photo.copy(dateTaken = takenAt, originalPath = path, isDownloaded = true)
                log("Sony 缓冲区收图: ${receivedPhoto.name} ${receivedPhoto.size} bytes 拍摄时间=$takenAt", "SUCCESS")
                // Recorded so the event path skips this name later.
                markSonyNameReceived(receivedPhoto.name)
                onPhotoCaptured?.invoke(receivedPhoto)
                received++
                continue
            }

            // Non-JPEG or protected objects are still fetched in full and discarded; a failed
            // fetch ends the round.
            val taken = coreApi.getObjectLevel3(handle, RequestPriority.BACKGROUND)
            if (!taken.success) {
                log("Sony 缓冲区丢弃失败: ${info.name}（${taken.error}），停止本轮排空", "WARNING")
                break
            }
            discarded++
            val reason = if (info.protected) {
                "已加锁"
            } else {
                JpegOnlyPolicy.describe(verdict, info.format, info.name)
            }
            log("Sony 缓冲区取走并丢弃: $reason ${info.name} ${taken.bytes.size} bytes")
        }
        // A round that pulled nothing logs nothing.
        if (received + discarded > 0) {
            log("Sony 缓冲区排空完成: 收图 $received 张，丢弃 $discarded 个非 JPEG/加锁对象")
        }
        // Read by startSonyBufferDrain's finally to decide on an L0 refresh.
        lastSonyDrainReceived = received
    }
    /** 读取拍摄时间：优先 DateTimeOriginal，缺失时退回 DateTime。 */
    private fun readExifTakenTag(file: File): String? = try {
        // Uses the platform ExifInterface on the file path; any read error returns null and
        // PhotoTakenTime falls back to its other sources.
        val ei = ExifInterface(file.absolutePath)
        ei.getAttribute("DateTimeOriginal") ?: ei.getAttribute("DateTime")
    } catch (e: Exception) {
        null
    }

    /** 按小端序把字节解析为 int 参数数组，不足 4 字节时返回空数组。 */
    private fun ByteArray.toIntParams(): IntArray {
        if (size < 4) return IntArray(0)
        // Example: 10 bytes give a count of 2; the last 2 bytes are ignored.
        val count = size / 4
        val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(count) { buffer.getInt() }
    }

    /**
     * Loader for the request scheduler; returns null when no executor is set.
     */
    private suspend fun loadForRequest(req: CameraRequest): ByteArray? {
        val sync = sync ?: return null
        return fetchBytesRaw(sync, req)
    }

    private suspend fun fetchBytesRaw(executor: PtpCommandExecutor, req: CameraRequest): ByteArray? {
        // Raised before any command and lowered in finally, so the keep-alive and refresh gates
        // see the transfer for its whole duration even when it throws.
        bulkTransferInFlight.incrementAndGet()
        try {
            return when (req.level) {
                CameraObjectLevel.THUMBNAIL -> {
                    // NIKON uses its large-thumbnail action; every other brand uses the standard
                    // level-2 thumbnail.
                    val action: PtpAction = if (currentBrand == CameraBrand.NIKON) {
                        NikonGetLargeThumbAction(req.handle, deviceInfo)
                    } else {
                        RetrieveLevel2Action(req.handle)
                    }
                    val result = action.execute(actionCtx(executor))
                    if (result.success && result.data.isNotEmpty()) result.data else null
                }
                CameraObjectLevel.PREVIEW -> {
                    // 未指定分片长度时默认取 512 KiB
                    val length = if (req.partialLength > 0) req.partialLength else 524288
                    // A partial read from partialOffset; a failed or empty result is null for
                    // brands other than CANON.
                    val result = RetrieveLevel3PartialAction(req.handle, req.partialOffset, length)
                        .execute(actionCtx(executor))
                    if (result.success && result.data.isNotEmpty()) {
                        result.data
                    } else if (currentBrand != CameraBrand.CANON) {
                        null
                    } else {
                        // CANON only: the vendor partial read is tried once with the same offset
                        // and length.
                        log("0x101B 分片被拒（io=${result.io}）⇒ 回退佳能 0x9107", "WARNING")
                        val fallback = CanonRetrieveLevel3PartialAction(req.handle, req.partialOffset, length)
                            .execute(actionCtx(executor))
                        if (fallback.success && fallback.data.isNotEmpty()) {
                            log("0x9107 分片成功 ${fallback.data.size}B（offset=${req.partialOffset}）", "SUCCESS")
                            fallback.data
                        } else {
                            null
                        }
                    }
                }
                CameraObjectLevel.ORIGINAL -> {
                    // Full object read; an empty payload counts as failure.
                    val result = RetrieveLevel3Action(req.handle).execute(actionCtx(executor))
                    if (result.success && result.data.isNotEmpty()) result.data else null
                }
                // LIST carries no image bytes.
                CameraObjectLevel.LIST -> null
            }
        } finally {
            bulkTransferInFlight.decrementAndGet()
            // Every transfer end, even a failed one, refreshes the Panasonic alive, probe and
            // transfer-end times, so the keep-alive waits at least 3 s before probing again.
            lastPanasonicAliveAt = System.currentTimeMillis()
            lastPanasonicProbeAt = System.currentTimeMillis()
            lastPanasonicTransferEndAt = System.currentTimeMillis()
            // A refresh deferred during this transfer starts now; refreshPanasonicObjects defers
            // again if another transfer is still in flight.
            if (panasonicPendingRefresh && !panasonicRefreshing) {
                refreshPanasonicObjects("取图结束后补跑")
            }
        }
    }

    override suspend fun getPhotoList(): Result<List<CameraPhoto>> = withContext(Dispatchers.IO) {
        // A fallback answers on its own.
        fallback?.let { return@withContext it.getPhotoList() }

        val s = sync ?: return@withContext Result.failure(Exception("相机未连接"))
        try {
            // Storage ids come from GetStorageIDs, or from the fixed local slots for PANASONIC.
            val storageIds = getStorageIds(s)

            // 保留每个 handle 来自哪个存储槽（0=未知，N=第N槽）；
            // handleSlot 记录「首次出现」的槽位——跨槽重复 handle 时首槽优先。
            val allHandles  = mutableListOf<Int>()
            // Slot numbers are 1-based positions in storageIds; a handle listed on two storages
            // keeps the first. With no storage ids, one pass with -1 runs, and getObjectHandles
            // skips its all-storage retry for -1.
            val handleSlot  = HashMap<Int, Int>()
            (storageIds.ifEmpty { listOf(-1) }).forEachIndexed { idx, storageId ->
                getObjectHandles(s, storageId).forEach { h ->
                    allHandles.add(h)
                    if (h !in handleSlot) handleSlot[h] = idx + 1
                }
            }
            // Duplicates are removed keeping first positions, then only the last 500 remain;
            // example: 620 distinct handles leave the 121st to the 620th in list order.
            val handles = allHandles.distinct().takeLast(500)

            // storageSlotLabel receives both the slot and the storage count, so a label can depend
            // on how many storages exist.
            val storageCount = storageIds.size
            fun buildPhoto(handle: Int, info: ObjInfo, rating: Int, protected: Boolean): CameraPhoto {
                val id = photoIdOf(handle, info.name, info.size)
                // An unparseable capture date gives 0, which sorts to the end below.
                val takenAt = PhotoTakenTime.parsePtpCaptureDate(info.captureDate) ?: 0L
                // 0 means the slot is unknown.
                val slot  = handleSlot[handle] ?: 0
                val label = storageSlotLabel(slot, storageCount)
                return CameraPhoto(
                    id = id, name = info.name, size = info.size,
                    dateTaken = takenAt, rating = rating, protection = protected, storageLabel = label
                )
            }
            val photos = mutableListOf<CameraPhoto>()
            // One ObjectInfo request per handle, so a full list of 500 costs 500 round trips plus
            // up to 240 property reads.
            handles.forEachIndexed { idx, handle ->
                val info = getObjectInfo(s, handle) ?: return@forEachIndexed
                // looksLikeJpeg accepts either a .JPG or .JPEG name or the JPEG format code.
                if (!looksLikeJpeg(info.name, info.format)) {
                    log("跳过非 JPEG 对象: ${info.name}", "WARNING")
                    return@forEachIndexed
                }
                // 只有前 120 条查询评分与保护状态，其余记为 -1（未查）/ 未保护
                val cheapRating = if (idx < OBJECT_PROP_PROBE_LIMIT) corePort.readRating(handle) else -1
                // Example: the 121st handle (index 120) gets rating -1 and protection false
                // without asking the camera.
                val cheapProtect = if (idx < OBJECT_PROP_PROBE_LIMIT) corePort.readProtection(handle) else false
                photos.add(buildPhoto(handle, info, cheapRating, cheapProtect))
            }
            // 按拍摄时间倒序
            val sorted = photos.sortedByDescending { it.dateTaken }

            // Newest first; entries with equal dates keep list order because sortedByDescending is
            // stable.
            log("L0 列表: ${sorted.size} 张")
            Result.success(sorted)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    /** 下载 L3 原图，成功时返回本地文件路径。 */
    override suspend fun downloadPhoto(photo: CameraPhoto, onProgress: (Int) -> Unit): Result<String> =
        downloadLevel3(photo, RequestPriority.USER_INTERACTIVE, onProgress)

    /**
     * Flow: fallback, handle lookup, ledger hit, camera fetch through the Core, path check, write,
     * then ledger update; the result is the local absolute path.
     */
    private suspend fun downloadLevel3(
        photo: CameraPhoto,
        priority: RequestPriority,
        onProgress: (Int) -> Unit = {},
        handleOverride: Int? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        // 有 fallback 时交给它下载；否则走下面的进程内实现。
        fallback?.let { return@withContext it.downloadPhoto(photo, onProgress) }
        // Checked only after the fallback, so a card-reader connection can download without an
        // executor.
        if (sync == null) return@withContext Result.failure(Exception("相机未连接"))
        // handleOverride wins; otherwise handleOf reads a "handle_" id or the handleById map.
        val handle = handleOverride ?: handleOf(photo)
            ?: return@withContext Result.failure(Exception("无效句柄: ${photo.id}"))

        // 跨连接账本的相机键；未设置时按已连接相机解析。
        val ledgerKey = ledgerCameraKey.ifBlank { resolveLedgerCameraKey(connectedCamera) }
        // A blank name falls back to "CAM_<handle>.jpg" for both the ledger key and the output
        // file, so the two stay in step.
        val ledgerKeyObject = photo.name.ifBlank { "CAM_${handle}.jpg" }
        val objectKey = CameraObjectKey(ledgerKeyObject, photo.size)

        // 账本命中直接返回绝对路径；须核对本地文件存在且大小一致，否则作废该条并重新下载。
        runCatching { checkpointStore.find(ledgerKey, objectKey.uniqueId) }
            .getOrNull()
            ?.takeIf { it.completed }
            ?.let { cached ->
                val cachedFile = cached.localPath?.let { File(it) }
                // totalBytes of 0 or less accepts any length; otherwise the file length must match
                // exactly. A mismatch removes the entry and falls through to a normal download.
                if (cachedFile != null && cachedFile.exists() &&
                    (cached.totalBytes <= 0 || cachedFile.length() == cached.totalBytes)
                ) {
                    // A ledger hit updates the same per-handle state as a fresh download, so
                    // pending and retry tracking treat it as done.
                    importedHandles.add(handle)
                    panasonicPendingHandles.remove(handle)
                    panasonicHandleAttempts.remove(handle)
                    panasonicHandleCooldownUntil.remove(handle)
                    onProgress(100)
                    val hits = ledgerHitCount.incrementAndGet()
                    // Logs the first hit and every 50th, such as hits 1, 50 and 100.
                    if (hits == 1 || hits % 50 == 0) {
                        log("账本命中，跳过重复下载: ${cachedFile.name}（累计 ${hits} 张，跨连接已读过）", "INFO")
                    }
                    return@withContext Result.success(cachedFile.absolutePath)
                }
                // 账本说完成但磁盘不符 → 作废，走下方正常下载重拉
                runCatching { checkpointStore.remove(ledgerKey, objectKey.uniqueId) }
                log("账本记录与磁盘不符，作废并重新下载: ${photo.name}", "INFO")
            }

        // 从相机取 L3 原图。
        val result = coreApi.getObjectLevel3(handle, priority)
        // A failure is reported through onPhotoError as well as the returned Result.
        if (!result.success) {
            if (currentBrand == CameraBrand.PANASONIC) {
                // Example: the third failure gives attempts 3 and re-adds the handle to the
                // pending set; the fourth does not.
                val attempts = (panasonicHandleAttempts[handle] ?: 0) + 1
                panasonicHandleAttempts[handle] = attempts
                // Panasonic：失败不超过 3 次的句柄放回待处理集合重试。
                if (attempts <= 3) panasonicPendingHandles.add(handle)
            }
            val error = "L3 原图下载失败: ${result.error}"
            onPhotoError?.invoke(error)
            return@withContext Result.failure(Exception(error))
        }

        // Files go under the app cache directory, which the system may clear.
        val camDir = File(context.cacheDir, "wotu_camera").apply { mkdirs() }
        val outFile = File(camDir, photo.name.ifBlank { "CAM_${handle}.jpg" })
        // A name whose canonical path leaves camDir, for instance one containing "../", is
        // rejected before anything is written.
        if (!outFile.canonicalPath.startsWith(camDir.canonicalPath + File.separator)) {
            val error = "无效文件名: ${photo.name}"
            onPhotoError?.invoke(error)
            return@withContext Result.failure(Exception(error))
        }
        // An existing file with the same name is overwritten.
        outFile.writeBytes(result.bytes)

        // 成功后才记入账本。
        runCatching { checkpointStore.markCompleted(ledgerKey, objectKey, outFile.absolutePath, result.bytes.size.toLong()) }

        // The handle leaves the pending, attempt and cooldown tracking once its file is written
        // and marked.
        importedHandles.add(handle)
        panasonicPendingHandles.remove(handle)
        panasonicHandleAttempts.remove(handle)
        panasonicHandleCooldownUntil.remove(handle)
        // Progress jumps straight to 100; no intermediate values are reported.
        onProgress(100)
        log("下载完成: ${outFile.name} ${result.bytes.size} bytes", "SUCCESS")
        Result.success(outFile.absolutePath)
    }

    /**
     * 拍完先用相机侧缩略图（L1）在预览里刷出图：缩略图写入缓存目录后以其路径回调。
     * 取不到缩略图时只做计数/标记，本次连接内按条件停用 L1，原图下载不受影响。
     */
    private suspend fun emitPhotoPreview(handle: Int, photo: CameraPhoto, isBufferHandle: Boolean) {
        // Without a preview callback no thumbnail is requested at all.
        val cb = onPhotoPreviewCaptured ?: return
        // L1 自适应停止（不影响原图主流程）：
        if (isBufferHandle) {
            // Buffer handles stop once GetThumb is known unsupported; other handles stop after
            // PREVIEW_THUMB_FAIL_LIMIT misses in a row.
            if (sonyBufferThumbSupported == false) return
        } else {
            if (previewThumbFailStreak >= PREVIEW_THUMB_FAIL_LIMIT) return
        }
        // 1) 相机侧 GetThumb（后台优先级，1.5 秒超时）；有非空且不超过 512KB 的 JPEG 即回刷。
        val thumb = withTimeoutOrNull(PREVIEW_THUMB_TIMEOUT_MS) {
            // CancellationException is rethrown so the timeout and job cancellation still work;
            // other errors count as no thumbnail, as does a timeout returning null.
            try { coreApi.getObjectLevel2(handle, RequestPriority.BACKGROUND) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        }.takeIf { it?.success == true }?.bytes
        // Example: a 600000-byte thumbnail exceeds 524288 and counts as a miss, like an empty one.
        if (thumb != null && thumb.isNotEmpty() && thumb.size <= 524288) {
            if (isBufferHandle) sonyBufferThumbSupported = true
            previewThumbFailStreak = 0
            // Any file error returns silently, without counting a miss or calling back.
            val path = runCatching {
                val dir = File(context.cacheDir, "wotu_camera_preview").apply { mkdirs() }
                // The preview directory is trimmed before each write.
                trimPreviewCache(dir)
                // Named by photo id, so the same photo overwrites its earlier preview.
                val f = File(dir, "${photo.id}.jpg")
                f.writeBytes(thumb)
                f.absolutePath
            }.getOrNull() ?: return
            log("L1 缩略图先行: ${photo.name} ${thumb.size} bytes（原图继续下载）", "INFO")
            // The callback receives a copy whose originalPath points at the thumbnail file.
            cb(photo.copy(originalPath = path))
            return
        }
        // 2) 相机不支持/空缩略图：仅计数，原图下载/上传不受影响。
        //    Sony 缓冲句柄上确认不支持后本次连接内关 L1；非缓冲句柄连续两次取不到关 L1。
        if (isBufferHandle) {
            sonyBufferThumbSupported = false
            log("Sony 缓冲句柄不支持 GetThumb，本次连接内不再探测（不影响原图下载）", "WARNING")
        } else if (++previewThumbFailStreak == 2) {
            log("相机连续 2 次取不到缩略图（0x100A），本次连接内不再尝试 L1 先行（不影响原图下载与上传）", "WARNING")
        }
    }

    private fun trimPreviewCache(dir: File) {
        // Example: 401 files exceed PREVIEW_CACHE_MAX_FILES (400), and the 201 oldest by modified
        // time are deleted, leaving 200.
        val files = dir.listFiles() ?: return
        if (files.size <= PREVIEW_CACHE_MAX_FILES) return
        files.sortedBy { it.lastModified() }.take(files.size - 200).forEach { runCatching { it.delete() } }
    }

    override suspend fun getThumbnail(photo: CameraPhoto): Result<ByteArray> = withContext(Dispatchers.IO) {
        fallback?.let { return@withContext it.getThumbnail(photo) }
        sync ?: return@withContext Result.failure(Exception("相机未连接"))
        // The handle must resolve; the local fallback below also needs the original already
        // cached.
        val handle = handleOf(photo) ?: return@withContext Result.failure(Exception("无效句柄"))
        // 先向相机取 L2 缩略图；取不到时由已缓存的 L3 原图在本地降采样兜底。
        val thumb = coreApi.getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE)
        // A camera thumbnail is returned as is, with no caching here.
        if (thumb.success) return@withContext Result.success(thumb.bytes)
        generateThumbnailLocally(handle)?.let { Result.success(it) }
            ?: Result.failure(Exception("L2 缩略图取不到，且无 L3 可本地兜底"))
    }

    /**
     * L2 兜底：由已缓存的 L3 原图字节降采样成缩略图 JPEG。
     * inJustDecodeBounds 量尺算 inSampleSize（2 的幂，长边不低于 640）→ decode → 以 JPEG q85 重新编码返回。
     * 无 L3 或解码任一步失败返回 null。
     */
    private fun generateThumbnailLocally(handle: Int): ByteArray? {
        // Only getObjectData stores originals in levelCache, so this returns null unless the
        // original was fetched that way during this connection.
        val raw = synchronized(levelCacheLock) { levelCache["$handle@${CameraObjectLevel.ORIGINAL.level}"] } ?: return null
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds-only pass reads the dimensions without allocating pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, opt)
            val maxSide = max(opt.outWidth, opt.outHeight)
            if (maxSide <= 0) return null
            var sample = 1
            // Doubles while the next halving still keeps the long edge at or above
            // THUMB_LONG_EDGE. Example: 6000x4000 gives sample 8 and a 750x500 bitmap, since
            // 6000/16 = 375 is below 640.
            while (maxSide / (sample * 2) >= THUMB_LONG_EDGE) sample *= 2
            val option2 = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, option2) ?: return null
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            // Recycled right after encoding to free the pixel memory.
            bmp.recycle()
            val bytes = baos.toByteArray()
            log("L2 本地兜底: 由 L3 生成缩略图 ${bytes.size} bytes（handle=0x${handle.toString(16)}）", "INFO")
            bytes
        } catch (e: Exception) {
            log("L2 本地兜底失败: ${e.message}", "WARNING")
            null
        }
    }

    /**
     * Supplies the calling coroutine's active state as the isActive check.
     */
    private suspend fun waitWithProgress(
        emitter: TransferProgressEmitter,
        completed: Int,
        total: Int,
        estimatedUnitDurationMs: Long
    ) = emitter.waitWithProgress(
        isActive = { currentCoroutineContext().isActive },
        completed = completed,
        total = total,
        estimatedUnitDurationMs = estimatedUnitDurationMs
    )

    override suspend fun triggerCapture(): Result<CameraPhoto> {
        // Without live view the capture runs directly.
        if (!liveViewEngine.isActive) return triggerCaptureInner()
        // 取景进行中：拍摄期间暂停取景，结束后无论成败都恢复
        liveViewEngine.pauseForCapture()
        // Resume runs in finally, after success, failure or an exception.
        return try {
            triggerCaptureInner()
        } finally {
            liveViewEngine.resumeAfterCapture()
        }
    }

    /** 在 IO 线程上按相机品牌执行一次拍摄的快门流程。 */
    private suspend fun triggerCaptureInner(): Result<CameraPhoto> = withContext(Dispatchers.IO) {
        // A fallback handles the whole capture.
        val wpdFallback = fallback
        if (wpdFallback != null) {
            return@withContext wpdFallback.triggerCapture()
        }
        val ptp = sync ?: return@withContext Result.failure(Exception("相机未连接"))
        // The brand is read once so a concurrent reconnect cannot switch branches mid-capture.
        val brand = currentBrand

        // SONY: a half press then a full press, both through 0x9207 with a 10-byte data phase from
        // sdioButtonData; only the full press decides the result.
        if (brand == CameraBrand.SONY) {
            // Sony 两步法：先半按（对焦），再全按（释放快门）
            // 半按：0xD2C1
            val halfShutterCmd = PtpCommand(
                name = "ShutterHalf",
                code = 0x9207,
                params = intArrayOf(0xD2C1, 1),
                dataOut = sdioButtonData(0xD2C1, 0x0002),
                retryType = ActionRetryType.DONT_RETRY
            )
            val halfResult = ptp.execute(halfShutterCmd)
            // The half-press result is only logged.
            log("Sony 半按: ${halfResult.isSuccess}")

            // 全按：0xD2C2（释放快门）
            val fullShutterCmd = PtpCommand(
                name = "ShutterRelease",
                code = 0x9207,
                params = intArrayOf(0xD2C2, 1),
                dataOut = sdioButtonData(0xD2C2, 0x0002),
                retryType = ActionRetryType.DONT_RETRY
            )
            val fullResult = ptp.execute(fullShutterCmd)

            // The returned photo carries only a capture_<millis> id, a fixed path string and the
            // current time; the image itself reaches the app through event-driven dispatch and
            // onPhotoCaptured.
            if (fullResult.isSuccess) {
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    originalPath = "capture.jpg",
                    dateTaken = System.currentTimeMillis()
                ))
            } else {
                val reason = "0x9207 快门被拒"
                onPhotoError?.invoke(reason)
                Result.failure(Exception(reason))
            }
        } else if (brand == CameraBrand.CANON) {
            // CANON: one take-picture action, with one resend allowed under the condition below.
            val eosAction = EosTakePictureAction(deviceInfo)
            var r = eosAction.execute(
                PtpActionContext(
                    sync = ptp,
                    log = { t -> log(t, "CAPTURE") }
                )
            )
            // 快门写入失败且 IO 错误可重试：先做一次软恢复，再只重发一次快门。
            if (!r.success && r.error?.contains("command write failed") == true && r.io.isRetryable()) {
                // A resend happens only when the error text contains "command write failed" and
                // the io is retryable: one soft pipe recovery, then exactly one resend, which the
                // log describes as safe from a double shot because the camera never got the
                // command.
                val softResult = runCatching { ptp.recoverPipeSoft("快门写失败 " + r.io) }
                    .getOrElse { e -> "软恢复异常（已忽略）: ${e.message}" }
                log("快门写入失败（io=${r.io}）⇒ $softResult，重发一次（相机未收到，不会多拍）", "WARNING")
                r = EosTakePictureAction(deviceInfo).execute(
                    PtpActionContext(
                        sync = ptp,
                        log = { t -> log(t, "CAPTURE") }
                    )
                )
            }
            if (r.success) {
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    originalPath = "capture.jpg",
                    dateTaken = System.currentTimeMillis()
                ))
            } else {
                // onPhotoError gets the action name, while the Result's message omits it.
                val reason = "拍摄失败(EosTakePicture) stage=${r.stage} ${r.error}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 stage=${r.stage} ${r.error}"))
            }
        } else if (brand == CameraBrand.NIKON) {
            // NIKON: take the picture, then wait for the device-ready state.
            val nikonTake = NikonTakePictureAction(deviceInfo)
            val r = nikonTake.execute(
                PtpActionContext(
                    sync = ptp,
                    log = { t -> log(t, "CAPTURE") }
                )
            )
            if (r.success) {
                log("Nikon 快门已接受 0x${nikonTake.usedOpcode.toString(16)}", "SUCCESS")
                // 拍摄完成后等 Nikon 设备就绪；超时只记日志不阻塞。
                val waitReady = NikonWaitDeviceReadyAction(deviceInfo)
                // The wait does not change the Result; a timeout is only logged.
                waitReady.execute(
                    PtpActionContext(
                        sync = ptp,
                        log = { t -> log(t, "CAPTURE") }
                    )
                )
                if (waitReady.timedOut) {
                    log("Nikon 设备就绪超时，仍继续后续流程（不阻塞 UI）", "WARNING")
                }
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    originalPath = "capture.jpg",
                    dateTaken = System.currentTimeMillis()
                ))
            } else {
                val reason = "拍摄失败(NikonTakePicture) stage=${r.stage} ${r.error}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 stage=${r.stage} ${r.error}"))
            }
        } else {
            // 默认：InitiateCapture
            val initCmd = PtpCommand(
                name = "InitiateCapture",
                code = 0x100E,
                params = intArrayOf(0xFFFFFFFFu.toInt(), 0x00000000),
                retryType = ActionRetryType.RETRY
            )
            // Other brands use the standard InitiateCapture with RETRY, the only capture command
            // here allowed to retry.
            val result = ptp.execute(initCmd)
            if (result.isSuccess) {
                Result.success(CameraPhoto(id = "capture_${System.currentTimeMillis()}", originalPath = "capture.jpg", dateTaken = System.currentTimeMillis()))
            } else {
                // The failure text shows io and the raw response code in decimal.
                val reason = "拍摄失败(${initCmd.name}) io=${result.io} resp=${result.responseCode}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 io=${result.io} resp=${result.responseCode}"))
            }
        }
    }

    /** 构造 10 字节小端 SDIO 按键数据。 */
    private fun sdioButtonData(code: Int, value: Int): ByteArray {
        // Ten bytes, little-endian: the low 16 bits of code first, then the remaining fixed fields
        // in order.
        val buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(code.toShort())
        buffer.putShort(4)
        buffer.put(-127)
        buffer.putShort(0)
        buffer.putShort(0)
        buffer.put(2)
        return buffer.array()
    }

    override suspend fun getObjectData(photo: CameraPhoto, level: CameraObjectLevel): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            // No fallback is consulted on this path.
            if (sync == null) return@withContext Result.failure(Exception("相机未连接"))
            val handle = handleOf(photo) ?: return@withContext Result.failure(Exception("无效句柄"))
            // LIST is refused because it has no image bytes.
            if (level == CameraObjectLevel.LIST) {
                return@withContext Result.failure(Exception("L0 不含图像字节"))
            }
            // Example: handle 4097 at level number N is cached as "4097@N".
            val key = "$handle@${level.level}"
            synchronized(levelCacheLock) {
                // A cache hit returns the same array instance that was stored.
                levelCache[key]?.let { return@withContext Result.success(it) }
            }
            // THUMBNAIL uses DEFAULT priority; PREVIEW and ORIGINAL use USER_INTERACTIVE.
            val priority = if (level == CameraObjectLevel.THUMBNAIL) RequestPriority.DEFAULT
            else RequestPriority.USER_INTERACTIVE
            var bytes = when (level) {
                CameraObjectLevel.THUMBNAIL -> coreApi.getObjectLevel2(handle, priority).bytes
                // 预览只取前 512 KB
                CameraObjectLevel.PREVIEW -> coreApi.getObjectLevel3Partial(handle, 0, 524288, priority).bytes
                CameraObjectLevel.ORIGINAL -> coreApi.getObjectLevel3(handle, priority).bytes
                CameraObjectLevel.LIST -> ByteArray(0)
            }
            // 预览为空时退回缩略图
            if (bytes.isEmpty() && level == CameraObjectLevel.PREVIEW) {
                // An empty preview falls back to the camera thumbnail.
                bytes = coreApi.getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE).bytes
            }
            // 仍为空且非原图时本地生成缩略图
            if (bytes.isEmpty() && level != CameraObjectLevel.ORIGINAL) {
                // Still empty and not ORIGINAL: the local downsample is tried, which needs the
                // original already cached.
                generateThumbnailLocally(handle)?.let { bytes = it }
            }
            if (bytes.isEmpty()) {
                return@withContext Result.failure(Exception("取图失败: ${photo.name} ${level.label}"))
            }
            // Only non-empty results are cached.
            synchronized(levelCacheLock) { levelCache[key] = bytes }
            Result.success(bytes)
        }

    override fun beginBrowse() {
        // The flag is only set and cleared in this class.
        browsing = true
    }

    override fun endBrowse() {
        browsing = false
    }

    override suspend fun browseStorages(): List<Pair<Int, String>> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseStorages() }
        val s = sync ?: return@withContext emptyList()
        // Each storage id is paired with a label built from it in decimal.
        getStorageIds(s).map { sid -> sid to "存储 $sid" }
    }

    override suspend fun browseHandles(storageId: Int): List<Int> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseHandles(storageId) }
        val s = sync ?: return@withContext emptyList()
        // Goes straight to getObjectHandles, including its all-storage retry and the PANASONIC
        // list checks.
        getObjectHandles(s, storageId)
    }
    override suspend fun browseThumbnail(handle: Int): ByteArray? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseThumbnail(handle) }
        if (sync == null) return@withContext null
        // A failed thumbnail becomes null.
        val outcome = coreApi.getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE)
        if (outcome.success) outcome.bytes else null
    }

    override suspend fun browseInfo(handle: Int): Pair<String, Long>? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseInfo(handle) }
        val p = sync ?: return@withContext null
        val i = getObjectInfo(p, handle) ?: return@withContext null
        // Only name and size are returned.
        i.name to i.size
    }

    /**
     * Parses the ObjectInfo capture date; null when the info or the date cannot be read.
     */
    override suspend fun browseTakenAtMillis(handle: Int): Long? = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseTakenAtMillis(handle) }
        infoOf(handle)?.let { PhotoTakenTime.parsePtpCaptureDate(it.captureDate) }
    }

    override fun browseImportedHandles(): Set<Int> {
        // Collections.synchronizedSet requires holding its lock while iterating, which toSet does.
        return synchronized(importedHandles) { importedHandles.toSet() }
    }

    override suspend fun countUnread(slot: Int?): Int {
        val imported = browseImportedHandles()
        // Counts handles from allJpegHandles that were never imported by this instance.
        return allJpegHandles(slot).count { it !in imported }
    }

    /**
     * Every handle on the selected storages is returned; no format check happens here.
     */
    override suspend fun allJpegHandles(slot: Int?): List<Int> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.allJpegHandles(slot) }
        val p = sync ?: return@withContext emptyList()
        val storages = getStorageIds(p)
        // Slots are 1-based; an unknown slot yields no storages.
        val selected = slot?.let { storages.getOrNull(it - 1)?.let(::listOf).orEmpty() } ?: storages
        // Example: slot 2 with storages [A, B] lists only B; slot 3 lists nothing; null lists both
        // A and B.
        selected.flatMap { getObjectHandles(p, it) }
    }

    override suspend fun filterStarred(handles: List<Int>, minRating: Int): Result<List<Int>> = withContext(Dispatchers.IO) {
        runCatching {
            // minRating of 0 or below keeps every handle without any request.
            if (minRating <= 0) return@runCatching handles
            val p = sync ?: return@runCatching handles  // no device: no ratings → keep all
            val starred = ArrayList<Int>()
            for (h in handles) {
                // A handle whose info cannot be read is dropped, unlike the no-device case above,
                // which keeps every handle.
                // ObjectInfo carries no rating; it is read through the core port (-1 when unknown).
                val i = getObjectInfo(p, h)?.let { it.copy(rating = corePort.readRating(h)) } ?: continue
                // Example: minRating 3 keeps ratings 3 and up; an unknown rating of -1 is dropped.
                if ((i.rating ?: 0) >= minRating) starred.add(h)
            }
            starred
        }
    }

    override suspend fun importBatch(
        handles: List<Int>,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // 把这些句柄的缩略图请求晋升，有变动则唤醒调度器。
        if (requestQueue.promoteThumbnail(handles.toSet()) > 0) requestScheduler.wake()

        // Downloads run one after another in handle order, and the ledger baseline is taken before
        // the loop so the difference counts only this batch's hits.
        var success = 0
        var fail = 0
        // 台账命中计数：以本批获取前的台账命中为基线，差量即本批命中跳过。
        val ledgerHitsBefore = ledgerHitCount.get()
        // USB 稳定读开关只读一次，开启时原图之间加冷却。
        val stableOn = LocalStorage(context).isUsbStableReadEnabled()
        // Each handle's ObjectInfo is read first for name, size and date.
        handles.forEachIndexed { index, h ->
            val info = infoOf(h)
            // Missing info gives "CAM_<handle>.jpg" and size 0.
            val name = info?.name ?: "CAM_$h.jpg"
            val size = info?.size ?: 0L
            // dateTaken here cannot use EXIF because no file exists yet.
            val chosen = CameraPhoto(
                id = photoIdOf(h, name, size),
                name = name,
                size = size,
                dateTaken = PhotoTakenTime.resolve(null, info?.captureDate, 0L, System.currentTimeMillis()),
            )
            // 这里只递增进度与计数。
            val r = downloadPhoto(chosen)
            // Failures are counted, not thrown, so one failed handle does not stop the batch.
            if (r.isSuccess) success++ else fail++
            onProgress(index + 1, handles.size)
            // Example: 10 handles with stable reading on wait 9 times, 1350 ms in all; there is no
            // delay after the last.
            if (stableOn && index < handles.lastIndex) delay(STABLE_READ_DELAY_MS)
        }

        // 收尾写盘一次（失败静默不阻断）。
        runCatching { checkpointStore.flushNow() }

        // 本次获取被台账命中跳过的张数，录一条 INFO 日志。
        val importSkipsByLedger = ledgerHitCount.get() - ledgerHitsBefore
        // Example: a ledger count of 40 before and 43 after means 3 handles were served from disk.
        if (importSkipsByLedger > 0) log("批量导入: 账本命中跳过 ${importSkipsByLedger} 张（此前已读取过，未重复占用通道）", "INFO")
        success to fail
    }

    /**
     * Like one importBatch item, but the taken time is resolved again from the downloaded file's
     * EXIF and modified time.
     */
    override suspend fun browseImport(handle: Int): Result<CameraPhoto> = withContext(Dispatchers.IO) {
        val info = infoOf(handle)
        val name = info?.name ?: "CAM_$handle.jpg"
        val size = info?.size ?: 0L
        val photo = CameraPhoto(
            id = photoIdOf(handle, name, size),
            name = name,
            size = size,
            dateTaken = PhotoTakenTime.resolve(null, info?.captureDate, 0L, System.currentTimeMillis()),
        )
        // downloadPhoto uses USER_INTERACTIVE priority and the ledger.
        val d = downloadPhoto(photo)
        if (d.isSuccess) {
            val localPath = d.getOrNull()
            val localFile = localPath?.let { java.io.File(it) }
            val exifTime = PhotoTakenTime.resolve(
                localFile?.let { readExifTakenTag(it) },
                info?.captureDate,
                localFile?.lastModified() ?: 0L,
                System.currentTimeMillis(),
            )
            // 拍摄时间按落盘文件重新推断。
            Result.success(photo.copy(dateTaken = exifTime, originalPath = localPath, isDownloaded = true))
        } else {
            Result.failure(d.exceptionOrNull() ?: Exception("import failed"))
        }
    }

    private suspend fun infoOf(handle: Int): ObjInfo? {
        // Returns null without an executor or when ObjectInfo fails.
        val sync = this.sync ?: return null
        return getObjectInfo(sync, handle)
    }

    // Falls back to a generated file name when the camera reports none.
    private suspend fun infoName(handle: Int): String =
        infoOf(handle)?.name ?: "CAM_$handle.jpg"

    /**
     * PANASONIC returns the available local slots without a command; other brands parse
     * GetStorageIDs.
     */
    internal suspend fun getStorageIds(sync: PtpCommandExecutor): List<Int> {
        // Panasonic uses the locally known storage slots instead of sending 0x1004.
        if (currentBrand == CameraBrand.PANASONIC) {
            val localSlots = StorageSlot.PANASONIC_LOCAL_SLOTS
            log("Panasonic 使用本地 StorageSlot（对齐喔图，不发 0x1004）: " +
                    localSlots.joinToString { "0x${it.storageId.toString(16)} avail=${it.isAvailable}" })
            return localSlots.filter { it.isAvailable }.map { it.storageId }
        }
        val command = PtpCommand("GetStorageIDs", 0x1004, retryType = ActionRetryType.RETRY)
        val result = sync.execute(command)
        // Fewer than 4 bytes cannot hold the count, so the result is empty.
        if (!result.isSuccess || result.data.size < 4) {
            log("GetStorageIDs 失败 io=${result.io}", "WARNING")
            return emptyList()
        }
        val bb = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN)
        // The first little-endian int is the declared count; the ids follow it.
        val count = bb.int
        // Example: a count of 3 but only 8 bytes after it gives two ids; the missing entries are
        // dropped.
        return (0 until count).mapNotNull { if (bb.remaining() >= 4) bb.int else null }
    }

    internal suspend fun getObjectHandles(sync: PtpCommandExecutor, storageId: Int): List<Int> {
        // count stays null for non-PANASONIC brands, so the count comparison below is skipped for
        // them.
        var count: Int? = null
        var result = if (currentBrand != CameraBrand.PANASONIC) {
            sync.execute(PtpCommands.getObjectHandles(storageId, 0, 0))
        } else {
            // Panasonic: two steps, 0x1006 (object count) followed by 0x1007 (handle list).
            val numData = PanasonicCommands.requestStorageIds(storageId)
                .copy(timeoutMs = 1200)
            // PANASONIC step one: the object count request, with a 1200 ms timeout.
            var resp = sync.execute(numData)
            log("Panasonic 0x1006 对象数探针（标准 3 参数 storage=0x${storageId.toString(16)}）: " +
                "io=${resp.io} resp=${resp.responseCode?.let { "0x" + it.toString(16) } ?: "-"} count=${resp.responseParams.firstOrNull() ?: "无"}",
                if (resp.isSuccess) "INFO" else "WARNING")
            // A transport-level failure means the command channel is unresponsive: skip 0x1007
            // and clean up the pipes without disturbing a running transfer.
            if (resp.isTransportFailure) {
                log("松下 0x1006 通道层失败（io=${resp.io}）⇒ 命令通道无响应，本轮重枚举放弃（不硬发 0x1007，否则再堵 3.6s）", "WARNING")
                val inFlight = bulkTransferInFlight.get()
                val dev = device
                // With a transfer running, only a deep drain is done so the transfer's pipe state
                // is not reset; otherwise the pipes are recovered.
                if (inFlight > 0) {
                    log("松下通道收尾：深度排空 ${dev?.drainBulkInDeep("0x1006 通道层失败（有取图在跑）") ?: 0} B（不动 toggle，避免打断在传的图）",
                        "WARNING")
                } else {
                    val pipeState = dev?.recoverPipes("0x1006 通道层失败 io=${resp.io}", false)
                    log("松下通道收尾：${pipeState ?: "无设备句柄，跳过"}", "WARNING")
                }
                // An empty list here makes refreshPanasonicObjectsOnce keep its previous baseline.
                return emptyList()
            }
            // count is the first response parameter of a successful reply, otherwise null.
            count = if (resp.isSuccess) resp.responseParams.firstOrNull() else null
            // A protocol-level rejection leaves the channel usable, so 0x1007 is still sent.
            if (!resp.isSuccess) {
                val rc = resp.responseCode ?: -1
                log("松下 0x1006 协议层被拒（io=OK resp=0x${rc.toString(16)}）⇒ 通道正常，照常继续 0x1007",
                    "INFO")
            }
            // Step two: the handle list in the PANASONIC form, also with 1200 ms.
            resp = sync.execute(
                PanasonicCommands.objectHandlesPanasonicForm(storageId).copy(timeoutMs = 1200)
            )
            log("Panasonic 0x1007 句柄列表: io=${resp.io} resp=${resp.responseCode?.let { "0x" + it.toString(16) } ?: "-"} data=${resp.data.size}B",
                if (!resp.isSuccess) "WARNING" else "INFO")
            resp
        }

        // A failed or too-short list is retried once across all storages, except when storageId is
        // -1.
        if ((!result.isSuccess || result.data.size < 4) && storageId != -1) {
            result = sync.execute(PtpCommands.getObjectHandlesAll())
        }
        if (result.isSuccess && result.data.size >= 4) {
            val bb = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN)
            val n = bb.int
            // Example: n = 100 needs 404 bytes, so 300 received bytes are rejected; with 404 bytes
            // and a count of 94, the difference 6 exceeds 5 and the list is rejected as well.
            if (currentBrand == CameraBrand.PANASONIC) {
                // Reject a handle list whose declared count does not fit the received data.
                if (n < 0 || n * 4L + 4L > result.data.size) {
                    log("⚠ 松下句柄列表判脏：声明 ${n} 个但实收 ${result.data.size}B（需要 ${n * 4L + 4L}B）⇒ 本轮作废，保留上一轮基线", "WARNING")
                    return emptyList()
                }
                // Reject a handle list that differs by more than 5 from the 0x1006 object count.
                if (count != null && count >= 0 && abs(n - count) > 5) {
                    log("⚠ 松下句柄列表判脏：0x1007 解析出 ${n} 个，但 0x1006 报对象数 ${count}（差 ${abs(n - count)}）⇒ 本轮作废，保留上一轮基线", "WARNING")
                    return emptyList()
                }
            }
            // For other brands a short payload just yields fewer handles.
            return (0 until n).mapNotNull { if (bb.remaining() >= 4) bb.int else null }
        }
        // An empty list covers both transport and protocol failures.
        return emptyList()
    }

    /** Fetch ObjectInfo for [handle]; null when the camera returned none. */
    private suspend fun getObjectInfo(executor: PtpCommandExecutor, handle: Int): ObjInfo? =
        getObjectInfoWithIo(executor, handle).first

    private suspend fun getObjectInfoWithIo(
        executor: PtpCommandExecutor,
        handle: Int,
    ): Pair<ObjInfo?, UsbIoResultEnum> {
        val action = RetrieveObjectInfoAction(handle)
        val res = action.execute(actionCtx(executor))
        // No parsed info returns null together with the command's io, which the SONY drain uses to
        // decide on pipe recovery.
        val info = action.lastInfo ?: return null to res.io
        // When the parsed filename is blank, read it from the raw dataset; a JPEG object
        // (format 0x3801) with no name at all gets a handle-based placeholder.
        val name = info.filename.ifBlank { parseFilename(res.data) }
            .ifBlank { if (info.format == JpegOnlyPolicy.FORMAT_JPEG) "CAM_$handle.jpg" else "" }
        // Protection is true for any non-zero status.
        return ObjInfo(name, info.size, info.format, info.captureDate, info.protection != 0) to res.io
    }

    /** Read the filename from a raw ObjectInfo dataset. The length-prefixed string is tried at
     * offsets 52 and 50, each as UTF-16 and then as single-byte text; the first non-blank
     * result wins. Returns "" when nothing parses. */
    private fun parseFilename(info: ByteArray): String {
        // Count offsets 52 and 50 are tried in that order, characters starting one byte after
        // each; at each offset UTF-16 is tried before single-byte text.
        for ((countOff, charsOff) in listOf(52 to 53, 50 to 51)) {
            for (utf16 in listOf(true, false)) {
                val s = readAt(info, countOff, charsOff, utf16)
                if (s.isNotBlank()) return s
            }
        }
        return ""
    }

    @Suppress("ReturnCount")
    private fun readAt(info: ByteArray, countOff: Int, charsOff: Int, utf16: Boolean): String {
        // Too short to hold the count byte gives an empty string.
        if (info.size <= countOff) return ""
        // The count byte is read unsigned, 0 to 255.
        val n = info[countOff].toInt() and 0xFF
        val w = if (utf16) 2 else 1
        // Example: a count of 7 at offset 52 in UTF-16 needs 53 + 14 = 67 bytes; a 60-byte dataset
        // gives "".
        if (n == 0 || charsOff + n * w > info.size) return ""
        val sb = StringBuilder()
        for (i in 0 until n) {
            val c = if (utf16) {
                val lo = info[charsOff + i * w].toInt() and 0xFF
                val hi = info[charsOff + i * w + 1].toInt() and 0xFF
                (hi shl 8) or lo
            } else {
                info[charsOff + i * w].toInt() and 0xFF
            }
            // A NUL ends the name early, so a terminator counted in n is not appended.
            if (c == 0) break
            if (c !in 0x20..0x7E) return "" // not printable ASCII → wrong offset/encoding
            sb.append(c.toChar())
        }
        // Returns the characters read before any NUL.
        return sb.toString()
    }

    // 0x3801 is the PTP EXIF/JPEG object format.
    private fun looksLikeJpeg(name: String, format: Int = JpegOnlyPolicy.FORMAT_JPEG): Boolean =
        name.uppercase().endsWith(".JPG") ||
            name.uppercase().endsWith(".JPEG") ||
            format == JpegOnlyPolicy.FORMAT_JPEG

    /**
     * "handle_" ids parse straight to a handle; other ids, such as the stable "obj_" ones, go
     * through handleById. Neither source ever returns 0.
     */
    private fun handleOf(photo: CameraPhoto): Int? =
        (photo.id.removePrefix("handle_").toIntOrNull()?.takeIf { it != 0 })
            ?: handleById[photo.id]?.takeIf { it != 0 }

    /**
     * Shows the connected camera's name, or "disconnected".
     */
    override fun toString(): String = "WotuCameraManager(${connectedCamera?.name ?: "disconnected"})"

    /** Subset of a PTP ObjectInfo. */
    @Suppress("ConstructorParameterNaming")
    private data class ObjInfo(
        val name: String,
        val size: Long,
        /** PTP object format code (0x3801 = JPEG). */
        val format: Int,
        /** PTP ObjectInfo capture date. */
        val captureDate: String = "",
        /** True when the object's protection status is non-zero. */
        val protected: Boolean = false,
        /** Rating, once read for this object (null when not read). */
        val rating: Int? = null,
    )
    /**
     * The mutable fields here are process-wide and shared by every instance: the write-timeout
     * round counter, the pending-handle owner and the pending-handle set.
     */
    companion object {
        const val CANON_EVF_PROPERTY_FALLBACK = true
        const val CANON_KEEP_ALIVE_FAIL_LIMIT = 3
        const val CANON_KEEP_ALIVE_MS = 25000L
        const val CANON_KEEP_ALIVE_SILENT_MS = 60000L
        const val CANON_LIVE_VIEW_POLL_MS = 2000L
        const val CANON_PROBE_EXTRA_ATTEMPTS = 2
        const val CANON_SETTLE_MS = 500L
        const val CANON_USES_INTERRUPT_EVENTS = false
        const val COMPATIBLE_SESSION_ATTEMPTS = 3
        /**
         * Readiness probe budget for every brand except PANASONIC.
         */
        const val GENERIC_READY_PROBE_BUDGET_MS = 2500L
        /**
         * Quiet time before the NIKON poll sends its one idle heal.
         */
        const val NIKON_IDLE_HEAL_MS = 12000L
        /**
         * Number of leading handles in getPhotoList that get rating and protection reads.
         */
        const val OBJECT_PROP_PROBE_LIMIT = 120
        /**
         * Consecutive counted keep-alive failures that mark the PANASONIC link dead.
         */
        const val PANASONIC_ALIVE_FAIL_LIMIT = 2
        const val PANASONIC_CIRCUIT_BREAK_TAIL = 3
        /**
         * A PANASONIC diff of this size or larger is treated as a reshuffle instead of new photos.
         */
        const val PANASONIC_FRESH_BURST_LIMIT = 30
        const val PANASONIC_HANDLE_COOLDOWN_MAX_MS = 30000L
        /**
         * Base cooldown, doubled per earlier failure and capped by
         * PANASONIC_HANDLE_COOLDOWN_MAX_MS.
         */
        const val PANASONIC_HANDLE_COOLDOWN_MS = 6000L
        /**
         * Elapsed-time limit checked before each PANASONIC ObjectInfo retry.
         */
        const val PANASONIC_HANDLE_INFO_BUDGET_MS = 2500L
        const val PANASONIC_HANDLE_MAX_ATTEMPTS = 3
        /**
         * No successful command for this long marks the PANASONIC link dead regardless of the
         * yield gates.
         */
        const val PANASONIC_HARD_DEAD_MS = 12000L
        const val PANASONIC_KEEP_ALIVE_BUSY_GRACE_MS = 1500L
        const val PANASONIC_KEEP_ALIVE_BUSY_REPROBES = 3
        const val PANASONIC_KEEP_ALIVE_FORCE_MS = 8000L
        const val PANASONIC_KEEP_ALIVE_IDLE_MS = 3000L
        const val PANASONIC_KEEP_ALIVE_RESCUE_ATTEMPTS = 2
        const val PANASONIC_KEEP_ALIVE_RESCUE_WAIT_MS = 250L
        /**
         * Owner key of the shared pending set; only panasonicPendingHandlesFor changes it.
         */
        @Volatile private var PANASONIC_PENDING_OWNER: String? = null
        const val PANASONIC_PROBE_WRITE_TIMEOUT_RESCUE = 1
        /**
         * PANASONIC readiness probing: total budget here, then attempt cap and step between
         * probes.
         */
        const val PANASONIC_READY_PROBE_BUDGET_MS = 30000L
        const val PANASONIC_READY_PROBE_MAX_ATTEMPTS = 240
        const val PANASONIC_READY_PROBE_STEP_MS = 150L
        /**
         * Gap after each background refresh round and the number of rounds; each round is bounded
         * by PANASONIC_REFRESH_TIMEOUT_MS.
         */
        const val PANASONIC_REFRESH_CADENCE_MS = 800L
        const val PANASONIC_REFRESH_MAX_ROUNDS = 3
        const val PANASONIC_REFRESH_MIN_INTERVAL_MS = 1500L
        const val PANASONIC_REFRESH_QUIET_MS = 5000L
        const val PANASONIC_REFRESH_TIMEOUT_MS = 6000L
        const val PANASONIC_SETTLE_MS = 150L
        /**
         * Counts readiness rounds in which every probe timed out; any probe that gets a response
         * resets it.
         */
        @Volatile private var PANASONIC_WRITE_TIMEOUT_ROUNDS: Int = 0
        /**
         * More preview files than this triggers trimming down to 200.
         */
        const val PREVIEW_CACHE_MAX_FILES = 400
        const val PREVIEW_THUMB_FAIL_LIMIT = 2
        const val PREVIEW_THUMB_TIMEOUT_MS = 1500L
        /**
         * Most objects handled per SONY drain round, received and discarded together.
         */
        const val SONY_BUFFER_DRAIN_MAX = 20
        const val SONY_EVENT_QUIET_MS = 5000L
        private const val SONY_L0_MAX_DISPATCH = 30
        private const val SONY_L0_MAX_FAILS = 2
        private const val SONY_L0_MIN_INTERVAL_MS = 2500L
        private const val SONY_PROP_PROBE_MAX_FAILS = 2
        /**
         * Capacity of the SONY received-name FIFO.
         */
        const val SONY_RECEIVED_NAME_CACHE = 64
        const val SONY_SETTLE_MS = 500L
        /**
         * Size, round and timeout limits for drainStaleBulkIn.
         */
        const val STALE_DRAIN_MAX_BYTES = 512
        const val STALE_DRAIN_MAX_ROUNDS = 3
        const val STALE_DRAIN_TIMEOUT_MS = 50
        /**
         * Minimum long edge of a locally generated thumbnail.
         */
        const val THUMB_LONG_EDGE = 640

        // Wait before each Compatible OpenSession retry, indexed by the failed attempt.
        private val COMPATIBLE_SESSION_BACKOFF_MS = longArrayOf(1000, 2000, 3000)
        private val CANON_PROBE_BACKOFF_MS = longArrayOf(200L, 400L)
        /**
         * Pending handles outlive instances and connections; the device owner key decides when
         * they are cleared.
         */
        private val PANASONIC_PENDING_HANDLES: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
        // Canon 保活判死阈值：连续失败次数与距上次命令成功的最短时长。
        private const val CANON_KEEPALIVE_MAX_FAILURES = 3
        /**
         * Both limits must be reached before the CANON keep-alive reports the link dead.
         */
        private const val CANON_KEEPALIVE_DEADLINE_MS = 60_000L
        /** USB 稳定读 ON 时，原图之间的冷却（ms）。 */
        private const val STABLE_READ_DELAY_MS = 150L
        /**
         * Increments and returns the new count.
         */
        fun panasonicNoteWriteTimeoutRound(): Int =
            ++PANASONIC_WRITE_TIMEOUT_ROUNDS

        fun panasonicResetWriteTimeoutRounds() {
            PANASONIC_WRITE_TIMEOUT_ROUNDS = 0
        }

        fun panasonicWriteTimeoutRounds(): Int = PANASONIC_WRITE_TIMEOUT_ROUNDS

        // Returns the shared pending-handle set for [owner]. The set is cleared when a known
        // owner differs from the previous one; the "unknown" owner gets the set as it is and
        // does not change the current owner.
        fun panasonicPendingHandlesFor(owner: String): MutableSet<Int> {
            // "unknown" returns the set without touching the owner.
            if (owner == "unknown") {
                return PANASONIC_PENDING_HANDLES
            }
            val prev = PANASONIC_PENDING_OWNER
            // Example: owner A is recorded, then B asks: the set is cleared and B becomes owner; A
            // asking again later clears it once more.
            if (prev != null && owner != prev) PANASONIC_PENDING_HANDLES.clear()
            PANASONIC_PENDING_OWNER = owner
            return PANASONIC_PENDING_HANDLES
        }

    }
}
