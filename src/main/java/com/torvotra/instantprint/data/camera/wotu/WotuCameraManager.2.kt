package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraCheckpointStore
import com.torvotra.instantprint.data.camera.CameraConnectionState
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhase
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum
import com.torvotra.instantprint.data.camera.core.ConnectionTier
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.api.Core
import com.torvotra.instantprint.data.camera.core.api.CoreApiV5
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import com.torvotra.instantprint.data.camera.liveview.LiveViewFrameSource
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WotuCameraManager(
    private val context: Context
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    // ---- 日志 ----
    private var logCallback: ((String, String) -> Unit)? = null

    // ---- 照片/格式回调 ----
    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null
    override var onPhotoPreviewCaptured: ((CameraPhoto) -> Unit)? = null
    override var onPhotoError: ((String) -> Unit)? = null
    override var onRawFormatDiscarded: ((String) -> Unit)? = null

    // ---- 状态 ----
    private val _connectionState: MutableStateFlow<CameraConnectionState>
    override val connectionState: StateFlow<CameraConnectionState>

    /** 渐进式连接层级的当前值 */
    @Volatile
    private var tier: ConnectionTier

    /** 上层注册：连接层级每推进一阶回调 */
    @Volatile
    private var tierListener: ((ConnectionTier) -> Unit)? = null

    /** 连接提示是否已发出（只发一次） */
    @Volatile
    private var connectHintEmitted = false

    /** 上层注册：连接提示回调（只提示不中止，后台仍在重试连接） */
    @Volatile
    private var connectionHintListener: ((String) -> Unit)? = null

    /** 上层注册：链路已死回调，收到后由上层重连 */
    @Volatile
    private var connectionLostListener: ((String) -> Unit)? = null

    /** "链路已判死" 幂等：一次死亡只通知 1 次 */
    @Volatile
    private var connectionLostNotified = false

    /** 当前已连上的相机 */
    private var connectedCamera: DiscoveredCamera? = null

    /** 当前相机品牌 */
    internal var currentBrand: CameraBrand

    /** USB 设备与命令执行器 */
    internal var device: PtpUsbDeviceV2? = null
    internal var sync: PtpCommandExecutor? = null

    // ---- 取景数据面统计 ----
    internal var lvStatReads = 0L
    internal var lvStatBytes = 0L
    internal var lvStatFrames = 0
    private val lvStatEveryFrames: Int

    private val canonLiveViewSource: LiveViewFrameSource
    private val liveViewEngine: LiveViewEngine

    override fun setConnectionTierListener(listener: ((ConnectionTier) -> Unit)?) { tierListener = listener }

    override fun setConnectionHintListener(listener: ((String) -> Unit)?) { connectionHintListener = listener }

    override fun setConnectionLostListener(listener: ((String) -> Unit)?) { connectionLostListener = listener }

    /** 发出连接提示（只发一次）：只提示不中止 */
    private fun emitConnectHint(hint: String) {
        // The flag is set before the listener is invoked, so a re-entrant call cannot emit the
        // hint twice.
        if (connectHintEmitted) return
        connectHintEmitted = true
        log("连接提示: $hint（后台仍在重试，不中止本轮连接）", "WARNING")
        connectionHintListener?.invoke(hint)
    }

    /** 上报链路已死：每次死亡只通知一次，先把连接状态置为断开再回调上层 */
    private fun notifyConnectionLost(reason: String) {
        // One report per loss. The flag is set before anything else, so a listener that triggers
        // another loss report returns here.
        if (connectionLostNotified) return
        connectionLostNotified = true
        log("上报链路已死（$reason）⇒ 请求上层重连", "ERROR")
        // 立即把连接状态收束为断开
        _connectionState.value = CameraConnectionState(false, connectedCamera, reason, CameraPhase.DISCONNECTED)
        // The volatile field is read once, so the null check and the call use the same listener.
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
        val prev = tier
        // Tiers only ever rise: a lower or equal level is ignored, so late or repeated reports
        // from earlier steps cannot move the tier backwards.
        if (next.level <= prev.level) return
        tier = next
        // True only on the single step that crosses from not connected to connected. Higher steps
        // that are already connected add no hint to the log.
        val becameConnected = next.isConnected() && !prev.isConnected()
        val hint = if (becameConnected)
            " ⇒ 起算「已连接」，后续步骤失败只降级、不再整机重连" else ""
        val tag = detail?.let { "（$it）" } ?: ""
        log("连接层级: ${prev.label} → ${next.label}$tag$hint", if (next == ConnectionTier.READY) "SUCCESS" else "INFO")
        tierListener?.let { listener ->
            // 上层回调抛出的异常在此吞掉，不影响调用方
            try { listener(next) } catch (e: Throwable) { }
        }
    }

    override fun setLogCallback(logCallback: ((String, String) -> Unit)?) {
        this.logCallback = logCallback
    }

    /** 台账本（懒取） */
    private val checkpointStore: CameraCheckpointStore by lazy { CameraCheckpointStore.get(context) }

    /** 台账相机键：品牌:型号（型号为空用名称，都为空用 UNKNOWN） */
    private fun resolveLedgerCameraKey(camera: DiscoveredCamera?): String {
        val brand = camera?.brand ?: currentBrand
        // A blank or missing model falls back to the trimmed name. For example, CANON with model "
        // " and name "EOS R6" gives "CANON:EOS R6". A null camera gives "<currentBrand>:UNKNOWN".
        val label = (camera?.model?.trim() ?: "").ifBlank { camera?.name?.trim() ?: "" }
        return "${brand.name}:${label.ifBlank { "UNKNOWN" }}"
    }

    private val core: Core
    private val coreApi: CoreApiV5 get() = core.apiV5

    val wotuStatus: StateFlow<CameraConnectionStatusEnum>

    override val discoveredCameras: StateFlow<List<DiscoveredCamera>>

    override val keepLocalAfterUpload: Boolean
        get() = currentBrand == CameraBrand.CANON

    internal fun liveViewCtx(worker: PtpCommandExecutor): PtpActionContext =
        PtpActionContext(device, worker) { log(it, "LIVEVIEW") }

    /** 累计取景 bulk-IN 读次数与字节数，每 lvStatEveryFrames 帧输出一次统计 */
    internal fun sampleFrameDataPlane(dev: PtpUsbDeviceV2, countBefore: Long, bytesBefore: Long) {
        // The counters are deltas against the values taken before the frame read. Over a window of
        // 30 frames, 90 reads and 1,440,000 bytes log 3 reads per frame and 16000 B per read.
        lvStatReads += dev.bulkInCount - countBefore
        lvStatBytes += dev.bulkInBytes - bytesBefore
        lvStatFrames++
        if (lvStatFrames < lvStatEveryFrames) return
        val reads = lvStatReads
        // Guards the division when no bulk-IN reads occurred in the window.
        val avg = "平均 ${if (reads > 0L) lvStatBytes / reads else 0L}B/次 / 端点 maxPacket=${dev.bulkInMaxPacketSize}B"
        log("取景数据面: 每帧 ${reads / lvStatFrames} 次 bulk-IN / $avg", "LIVEVIEW")
        // All three counters are reset together, so each log line covers exactly one window.
        lvStatFrames = 0
        lvStatReads = 0L
        lvStatBytes = 0L
    }

    /**
     * Live view also needs an executor, so it is reported as unsupported until sync is set.
     */
    override fun supportsLiveView(): Boolean = currentBrand == CameraBrand.CANON && sync != null

    override suspend fun startLiveView(): Result<Unit> {
        if (!supportsLiveView()) return Result.failure(Exception("当前相机不支持 USB 取景"))
        // Any failure from the engine is rewrapped as a plain Exception that carries only its
        // message.
        return runCatching { liveViewEngine.start() }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(Exception(it.message ?: "取景启动失败")) }
        )
    }

    override suspend fun stopLiveView() {
        // Stop failures are logged and never propagated to the caller.
        runCatching { liveViewEngine.stop("上层停止") }
            .onFailure { log("停止取景异常（已忽略）: ${it.message}", "WARNING") }
    }

}
