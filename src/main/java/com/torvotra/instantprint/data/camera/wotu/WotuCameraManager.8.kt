package com.torvotra.instantprint.data.camera.wotu

import android.hardware.usb.UsbDevice
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraConnectionState
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.CameraPhase
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.CameraCommandAsyncWorker
import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum
import com.torvotra.instantprint.data.camera.core.ConnectionTier
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpCommandRecorder
import com.torvotra.instantprint.data.camera.core.PtpUsbArbiter
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.event.EventPollActor
import com.torvotra.instantprint.data.camera.core.request.RequestQueue
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import com.torvotra.instantprint.data.camera.core.session.CameraSessionPool
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WotuCameraManager : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    private var async: CameraCommandAsyncWorker? = null
    @Volatile private var connectWallStart: Long = 0L
    private var connectedCamera: DiscoveredCamera? = null
    private var connectedDevice: UsbDevice? = null
    @Volatile private var connectionLostNotified: Boolean = false
    internal var device: PtpUsbDeviceV2? = null
    private var fallback: CameraManager? = null
    private var healthActor: EventPollActor? = null
    @Volatile private var panasonicBaselineReady: Boolean = false
    @Volatile private var panasonicPendingRefresh: Boolean = false
    @Volatile private var panasonicRefreshJob: Job? = null
    @Volatile private var panasonicRefreshing: Boolean = false
    private var pollActor: EventPollActor? = null
    private var previewThumbFailStreak: Int = 0
    /**
     * Null means not yet known. cleanup() resets it, so each connection starts unknown.
     */
    private var sonyBufferThumbSupported: Boolean? = null
    internal var sync: PtpCommandExecutor? = null
    private val _connectionState = MutableStateFlow(CameraConnectionState())

    /** 当前连接已够到的"能力会话"层级。 */
    @Volatile private lateinit var tier: ConnectionTier

    private lateinit var router: CameraEventRouter
    private lateinit var requestQueue: RequestQueue
    private lateinit var requestScheduler: RequestSchedulerActor
    private lateinit var sessionPool: CameraSessionPool
    private lateinit var commandRecorder: PtpCommandRecorder

    internal var currentBrand: CameraBrand? = null

    /** 实时取景引擎（LiveView）。 */
    private lateinit var liveViewEngine: LiveViewEngine

    private val panasonicKnownHandles: MutableSet<Int> = mutableSetOf()
    private val panasonicHandleAttempts: MutableMap<Int, Int> = mutableMapOf()
    private val panasonicHandleCooldownUntil: MutableMap<Int, Long> = mutableMapOf()
    /**
     * Guarded by levelCacheLock.
     */
    private val levelCache = object : LinkedHashMap<Int, CameraObjectLevel>() {}
    private val levelCacheLock = Any()

    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            connectWallStart = 0L
            // 停止实时取景；失败只记日志，继续拆连接
            if (liveViewEngine.isActive) {
                runCatching { liveViewEngine.stop("相机断开") }.onFailure { e ->
                    log("断开时停止取景异常（已忽略）: ${e.message}", "WARNING")
                }
            }
            // Called even when live view is not active, so its resources are freed either way.
            liveViewEngine.releaseImmediate()

            pollActor?.stop()
            pollActor = null
            healthActor?.stop()
            healthActor = null
            stopCanonKeepAlive()
            panasonicRefreshJob?.cancel()
            panasonicRefreshJob = null
            panasonicRefreshing = false
            panasonicPendingRefresh = false

            // Purge before completing, so nothing new is dispatched to a device about to close.
            // Every purged request is then completed as cancelled with reason "disconnect".
            val purged = requestQueue.purgeAll()
            // Only Panasonic ORIGINAL requests are recorded for re-fetch. Other levels and brands
            // are only cancelled.
            if (currentBrand == CameraBrand.PANASONIC) {
                // 被作废的原图请求，句柄记入待补传
                val originals = purged.filter { it.level == CameraObjectLevel.ORIGINAL }
                if (originals.isNotEmpty()) {
                    originals.forEach { panasonicPendingHandles.add(it.handle) }
                    log(
                        "断开作废 ${originals.size} 个在队取图请求 ⇒ 句柄已记入待补传（重连后重建基线会把它们剔除，差集立刻当新对象重新捞回来）",
                        "WARNING"
                    )
                }
            }
            purged.forEach { requestScheduler.completeCancelled(it, "disconnect") }

            // A failing fallback disconnect must not stop this manager's own teardown.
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
            if (!sessionOpen) {
                log(
                    "跳过收尾 CloseSession：本次只到「${tier.label}」，会话从未建立（会话外发 0x1003 属违规，且会白等 2000ms 超时）",
                    "INFO"
                )
            } else {
                try {
                    // Best effort with no retry, so at most one 2000 ms timeout is added to
                    // disconnect. Errors are dropped so teardown still reaches cleanup().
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

            // The count is read before end() closes the recording. Nothing is logged when no
            // command was recorded.
            val recorded = commandRecorder.dump().size
            if (recorded > 0) {
                log(
                    "PTP 会话录制 $recorded 条命令（失败 ${commandRecorder.failureCount()} 条），可按 seq 离线回放",
                    "INFO"
                )
            }
            commandRecorder.end()
            sessionPool.release()
            // Runs after CloseSession, so the USB device is closed only once the session command
            // has been tried.
            cleanup()
            // State is published last, so observers see DISCONNECTED only after resources are
            // released.
            router.onStatusChanged(CameraConnectionStatusEnum.DISCONNECTED, "disconnect")
            _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
        }
    }

    /**
     * Synchronous and lighter than disconnect(). It sends no CloseSession, leaves the device open
     * and keeps queued requests.
     */
    override fun releaseImmediate() {
        liveViewEngine.releaseImmediate()
        async?.stop()
        async = null
        panasonicRefreshJob?.cancel()
        panasonicRefreshJob = null
        panasonicRefreshing = false
        panasonicPendingRefresh = false
    }

    private fun cleanup() {
        // Catches Throwable, so a failed checkpoint flush never blocks closing the device.
        try { checkpointStore.flushNow() } catch (e: Throwable) { /* 尽力而为 */ }
        // The session is invalidated before the device closes below, so no pooled session keeps a
        // dead USB handle.
        sessionPool.invalidateIfActive("USB 句柄已关闭（连接作废）")
        sessionPool.releaseAllPreacquiredSessions()
        async?.stop()
        async = null
        synchronized(levelCacheLock) { levelCache.clear() }

        try {
            device?.close()
        } catch (e: Exception) {}

        device = null
        sync = null
        connectedDevice = null
        connectedCamera = null
        // Logs only on a real tier change.
        if (tier != ConnectionTier.NONE) {
            log("连接层级: ${tier.label} → ${ConnectionTier.NONE.label}（连接作废）", "INFO")
            tier = ConnectionTier.NONE
        }
        // Reset so the next connection can report a loss again.
        connectionLostNotified = false

        // 照片/直播互斥闸门：释放归属并标记空闲
        PtpUsbArbiter.release(PtpUsbArbiter.Owner.PHOTO_LIVE, "照片直播断开/连接失败")
        PtpUsbArbiter.markPhotoLiveIdle(true)
        panasonicKnownHandles.clear()
        panasonicHandleAttempts.clear()
        panasonicHandleCooldownUntil.clear()
        panasonicBaselineReady = false
        sonyBufferThumbSupported = null
        previewThumbFailStreak = 0
        // Repeated here because cleanup() also runs after a failed connect, not only from
        // disconnect().
        panasonicRefreshJob?.cancel()
        panasonicRefreshJob = null
        panasonicRefreshing = false
        panasonicPendingRefresh = false
    }

}
