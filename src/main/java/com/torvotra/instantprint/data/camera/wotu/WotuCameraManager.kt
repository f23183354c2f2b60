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
     * getSystemService can return null; the non-null cast then throws, so construction fails on a
     * device without a USB service.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val _connectionState = MutableStateFlow(CameraConnectionState())
    override val connectionState: StateFlow<CameraConnectionState> = _connectionState.asStateFlow()
    /**
     * Volatile because the tier is read from other threads without a lock.
     */
    @Volatile private var tier: ConnectionTier = ConnectionTier.NONE

    /**
     * SupervisorJob keeps one failing actor coroutine from cancelling the other actors sharing
     * this scope.
     */
    private val eventScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One generation object is shared by the router, the scheduler and the core, so all three see
     * the same connection count.
     */
    private val generation: ConnectionGeneration = ConnectionGeneration()
    private val eventBus: CameraEventBus = CameraEventBus(violationListener = { logToUI("[CORE] $it") })
    private val router: CameraEventRouter = CameraEventRouter(eventBus, generation) { logToUI("[CORE] $it") }
    private val stateActor: CameraStateActor = CameraStateActor(
        bus = eventBus,
        scope = eventScope,
        onTransition = { logToUI("[CORE] $it") },
    )
    private val objectListActor: ObjectListActor = ObjectListActor(
        bus = eventBus,
        scope = eventScope,
        interestedEventTypes = setOf(0x3801), // EXIF/JPEG
        onTransition = { logToUI("[CORE] $it") },
    )
    private val requestQueue: RequestQueue = RequestQueue { logToUI("[CORE] $it") }
    private val requestScheduler: RequestSchedulerActor =
        RequestSchedulerActor(eventScope, requestQueue, generation, { loadForRequest(it) }) { logToUI("[CORE] $it") }
    private val sessionPool: CameraSessionPool =
        CameraSessionPool(forensicsEnabled = true, onTransition = { msg, _ -> logToUI("[CORE] $msg") })
    /**
     * Created on first use, so constructing the manager does not build the checkpoint store.
     */
    private val checkpointStore: CameraCheckpointStore by lazy { CameraCheckpointStore(context) }
    @Volatile private var ledgerCameraKey: String = ""
    private val ledgerHitCount = java.util.concurrent.atomic.AtomicInteger(0)
    // PTP surface the Core drives through the current synchronous or async session.
    private val corePort = object : CoreObjectPort {
        // Chooses the async worker when usesMackContract() holds, otherwise the synchronous
        // executor; either may be null while no camera is connected.
        private fun current(): PtpCommandExecutor? = if (usesMackContract()) async else sync
        override fun pollEventsOpenSession(): List<PtpContainer> {
            // With no session this returns no events instead of failing, so pollers see an idle
            // camera rather than an error.
            val c = current() ?: return emptyList()
            return c.pollEvents()
        }
        override fun deleteObject(handle: Int): Boolean = true
        // A failed write still counts as done when the value reads back at the target.
        override fun setUInt16Property(propertyCode: Int, value: Int): Boolean {
            // No executor means nothing was written, so this reports failure.
            val c = current() ?: return false
            val ok = c.setUInt16Property(propertyCode, value)
            if (ok) return true
            // A read that throws counts as failure; a null read never equals the target, so it
            // also reports false.
            return runCatching { c.getUInt16Property(propertyCode) }.getOrNull() == value
        }
    }
    private val core: Core = Core(
        bus = eventBus,
        scheduler = requestScheduler,
        generation = generation,
        corePort,
        appScope = eventScope,
    ) { logToUI("[CORE] $it") }
    // Connection status derived by the state actor.
    val wotuStatus: StateFlow<CameraConnectionStatusEnum> = stateActor.state
    private val _discoveredCameras = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    override val discoveredCameras: StateFlow<List<DiscoveredCamera>> = _discoveredCameras.asStateFlow()

    private val commandRecorder = PtpCommandRecorder()
    private var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null
    private var onPhotoPreviewCaptured: ((CameraPhoto) -> Unit)? = null
    private var onPhotoError: ((String) -> Unit)? = null
    private var onRawFormatDiscarded: ((String) -> Unit)? = null

    private var currentBrand: CameraBrand = CameraBrand.UNKNOWN
    private var importedHandles: MutableSet<Int> = LinkedHashSet()
    private var fallback: CameraManager? = null
    internal var sync: PtpCommandExecutor? = null
    private var async: CameraCommandAsyncWorker? = null
    private var device: PtpUsbDeviceV2? = null
    private var deviceInfo: PtpDeviceInfo? = null
    private var connectedDevice: UsbDevice? = null
    private var connectedCamera: DiscoveredCamera? = null
    /**
     * Live view gets its own scope, so its coroutines are not children of the event actors' job.
     */
    private val liveViewScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val canonLiveViewSource: LiveViewFrameSource = CanonLiveViewSource(this)
    private val liveViewEngine: LiveViewEngine =
        LiveViewEngine(
            scope = liveViewScope,
            sourceFactory = { canonLiveViewSource },
            onDiagnostic = { logToUI("[LV] $it") },
        )
    /**
     * Live-view stats cover 30 frames per sample.
     */
    private val lvStatEveryFrames = 30
    /**
     * Single calls are synchronized, but iterating this set still needs a synchronized block on
     * the set itself.
     */
    private val sonyKnownHandles: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val panasonicKnownHandles: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val bulkTransferInFlight = AtomicInteger(0)
    /**
     * Starts at construction time, so the time since the last good command begins near zero
     * instead of since the epoch.
     */
    @Volatile private var lastCommandOkAtMs: Long = System.currentTimeMillis()
    /**
     * Same rule as the handle sets: iteration needs a synchronized block on the map.
     */
    private val panasonicHandleAttempts: MutableMap<Int, Int> = Collections.synchronizedMap(LinkedHashMap<Int, Int>())
    private val panasonicHandleCooldownUntil: MutableMap<Int, Long> =
        Collections.synchronizedMap(LinkedHashMap<Int, Long>())
    /**
     * kotlin.collections.ArrayDeque is not thread-safe; access from more than one thread needs
     * outside locking.
     */
    private val sonyReceivedNames = ArrayDeque<String>()
    private val nikonPropsCache = NikonObjectPropsCache()
    /**
     * A plain LinkedHashMap with no locking of its own; concurrent use needs an external lock.
     */
    private val levelCache = object : LinkedHashMap<String, ByteArray>() {}
    private val levelCacheLock = Any()

    /**
     * Kotlin runs initializers in declaration order, so the sets, maps and flags declared below
     * are still unassigned while these actors start; nothing started here may touch them
     * synchronously.
     */
    init {
        stateActor.start()
        objectListActor.start()
        requestScheduler.start()
        core.start()
    }

    private val dispatchedHandles = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val handleById = ConcurrentHashMap<String, Int>()

    private var saveDestNotConfigured: Boolean = false
    @Volatile private var connectHintEmitted: Boolean = false
    @Volatile private var connectWallStart: Long = 0L
    @Volatile private var tierListener: ((ConnectionTier) -> Unit)? = null
    @Volatile private var connectionHintListener: ((String) -> Unit)? = null
    @Volatile private var connectionLostListener: ((String) -> Unit)? = null
    @Volatile private var connectionLostNotified: Boolean = false

    private var browsing: Boolean = false
    private var canonKeepAliveJob: Job? = null
    private var fujiPtpMode: Boolean = false
    private var healthActor: EventPollActor? = null
    private var pollActor: EventPollActor? = null
    @Volatile private var lastCanonPollAt: Long = 0L
    private var lastNikonEventAt: Long = 0L
    private var nikonIdleHealed: Boolean = false
    @Volatile private var lastPanasonicAliveAt: Long = 0L
    @Volatile private var lastPanasonicProbeAt: Long = 0L
    @Volatile private var lastPanasonicTransferEndAt: Long = 0L
    @Volatile private var panasonicAliveFailStreak: Int = 0
    @Volatile private var panasonicBaselineReady: Boolean = false
    @Volatile private var panasonicLastRefreshAt: Long = 0L
    @Volatile private var panasonicPendingRefresh: Boolean = false
    @Volatile private var panasonicReadyAt: Long = 0L
    @Volatile private var panasonicRefreshJob: Job? = null
    @Volatile private var panasonicRefreshing: Boolean = false
    @Volatile private var lastSonyDrainReceived: Int = 0
    private var lastSonyHandleEnumAt: Long = 0L
    private var lastSonyObjectEventAt: Long = 0L
    @Volatile private var sonyBaselineReady: Boolean = false
    private var sonyBufferThumbSupported: Boolean? = null
    @Volatile private var sonyDrainPending: Boolean = false
    private var sonyDraining: Boolean = false
    @Volatile private var sonyHandleEnumBusy: Boolean = false
    private var sonyHandleEnumDisabled: Boolean = false
    private var sonyHandleEnumFails: Int = 0
    private var sonyL0ResolveStorage: Boolean = false
    private var sonyPropProbeDisabled: Boolean = false
    private var sonyPropProbeFails: Int = 0
    private var previewThumbFailStreak: Int = 0

    private var lvStatFrames = 0
    private var lvStatBytes = 0L
    private var lvStatReads = 0L

    override var logCallback: ((String, String) -> Unit)? = null

    private companion object {
        const val CANON_EVF_PROPERTY_FALLBACK = true
        const val CANON_KEEP_ALIVE_FAIL_LIMIT = 3
        const val CANON_KEEP_ALIVE_MS = 25000L
        const val CANON_KEEP_ALIVE_SILENT_MS = 60000L
        const val CANON_LIVE_VIEW_POLL_MS = 2000L
        const val CANON_PROBE_EXTRA_ATTEMPTS = 2
        const val CANON_SETTLE_MS = 500L
        const val CANON_USES_INTERRUPT_EVENTS = false
        const val COMPATIBLE_SESSION_ATTEMPTS = 3
        const val GENERIC_READY_PROBE_BUDGET_MS = 2500L
        const val NIKON_IDLE_HEAL_MS = 12000L
        const val OBJECT_PROP_PROBE_LIMIT = 120
        const val PANASONIC_ALIVE_FAIL_LIMIT = 2
        const val PANASONIC_CIRCUIT_BREAK_TAIL = 3
        const val PANASONIC_FRESH_BURST_LIMIT = 30
        const val PANASONIC_HANDLE_COOLDOWN_MAX_MS = 30000L
        const val PANASONIC_HANDLE_COOLDOWN_MS = 6000L
        const val PANASONIC_HANDLE_INFO_BUDGET_MS = 2500L
        const val PANASONIC_HANDLE_MAX_ATTEMPTS = 3
        const val PANASONIC_HARD_DEAD_MS = 12000L
        const val PANASONIC_KEEP_ALIVE_BUSY_GRACE_MS = 1500L
        const val PANASONIC_KEEP_ALIVE_BUSY_REPROBES = 3
        const val PANASONIC_KEEP_ALIVE_FORCE_MS = 8000L
        const val PANASONIC_KEEP_ALIVE_IDLE_MS = 3000L
        const val PANASONIC_KEEP_ALIVE_RESCUE_ATTEMPTS = 2
        const val PANASONIC_KEEP_ALIVE_RESCUE_WAIT_MS = 250L
        /**
         * Companion state is shared by every manager instance, not reset per connection.
         */
        @Volatile private var PANASONIC_PENDING_OWNER: String? = null
        const val PANASONIC_PROBE_WRITE_TIMEOUT_RESCUE = 1
        /**
         * At 150 ms per step, 240 attempts would take 36 s, past the 30 s budget, so the budget
         * can end probing before the attempt cap.
         */
        const val PANASONIC_READY_PROBE_BUDGET_MS = 30000L
        const val PANASONIC_READY_PROBE_MAX_ATTEMPTS = 240
        const val PANASONIC_READY_PROBE_STEP_MS = 150L
        const val PANASONIC_REFRESH_CADENCE_MS = 800L
        const val PANASONIC_REFRESH_MAX_ROUNDS = 3
        const val PANASONIC_REFRESH_MIN_INTERVAL_MS = 1500L
        const val PANASONIC_REFRESH_QUIET_MS = 5000L
        const val PANASONIC_REFRESH_TIMEOUT_MS = 6000L
        const val PANASONIC_SETTLE_MS = 150L
        /**
         * Shared across all instances like the pending owner, so write-timeout rounds carry over
         * between managers.
         */
        @Volatile private var PANASONIC_WRITE_TIMEOUT_ROUNDS: Int = 0
        const val PREVIEW_CACHE_MAX_FILES = 400
        const val PREVIEW_THUMB_FAIL_LIMIT = 2
        const val PREVIEW_THUMB_TIMEOUT_MS = 1500L
        const val SONY_BUFFER_DRAIN_MAX = 20
        const val SONY_EVENT_QUIET_MS = 5000L
        private const val SONY_L0_MAX_DISPATCH = 30
        private const val SONY_L0_MAX_FAILS = 2
        private const val SONY_L0_MIN_INTERVAL_MS = 2500L
        private const val SONY_PROP_PROBE_MAX_FAILS = 2
        const val SONY_RECEIVED_NAME_CACHE = 64
        const val SONY_SETTLE_MS = 500L
        const val STALE_DRAIN_MAX_BYTES = 512
        const val STALE_DRAIN_MAX_ROUNDS = 3
        const val STALE_DRAIN_TIMEOUT_MS = 50
        const val THUMB_LONG_EDGE = 640

        /**
         * Waits of 400 ms then 800 ms, 1.2 s in total.
         */
        private val COMPATIBLE_SESSION_BACKOFF_MS = longArrayOf(400L, 800L)
        /**
         * Waits of 200 ms then 400 ms, 600 ms in total.
         */
        private val CANON_PROBE_BACKOFF_MS = longArrayOf(200L, 400L)
        /**
         * Shared by every manager instance, so pending handles outlive a single connection or
         * manager.
         */
        private val PANASONIC_PENDING_HANDLES: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet<Int>())
    }
}
