/*
 * Adapts a Canon camera's live view to the LiveViewFrameSource contract by running core Eos action
 * objects against a context that the manager builds from its command channel. Each operation first
 * reads manager.sync and returns a failure result, or does nothing, when it is null. Starting
 * resets the manager's frame statistics, and fetching samples bulk-in counters around each read. A
 * non-fatal fetch failure triggers a soft pipe recovery before the outcome is mapped to a
 * FramePoll.
 */
package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.core.EosDoAfAction
import com.torvotra.instantprint.data.camera.core.EosFetchFrameAction
import com.torvotra.instantprint.data.camera.core.EosKeepDeviceOnAction
import com.torvotra.instantprint.data.camera.core.EosStartLiveViewAction
import com.torvotra.instantprint.data.camera.core.EosStopLiveViewAction
import com.torvotra.instantprint.data.camera.liveview.FocusResult
import com.torvotra.instantprint.data.camera.liveview.FramePoll
import com.torvotra.instantprint.data.camera.liveview.LiveViewFrameSource
import com.torvotra.instantprint.data.camera.liveview.StartResult

/**
 * [LiveViewFrameSource] 的佳能实现：起/停/取帧/保活/对焦 → **core 能力原子**
 * （[EosStartLiveViewAction]/[EosStopLiveViewAction]/[EosFetchFrameAction]/[EosKeepDeviceOnAction]/
 * [EosDoAfAction]，经 [WotuCameraManager.liveViewCtx] 驱动）；取帧失败时的软恢复决策留在 data 层。
 */
class CanonLiveViewSource internal constructor(private val manager: WotuCameraManager) : LiveViewFrameSource {

    override val brandLabel: String get() = "Canon"
    override fun supportsLiveView(): Boolean = true

    /** 启动取景链：执行 [EosStartLiveViewAction]，成功后补发一次保活并重置取帧统计；
     *  失败时带回所走路径与原因（上层透传给用户）。 */
    override suspend fun startLiveView(): StartResult {
        val sync = manager.sync ?: return StartResult(false, error = "命令通道未就绪")
        val action = EosStartLiveViewAction(manager.deviceInfo, true)
        // action.path is read after execute, so both the failure and success results report the
        // route the action actually took.
        val r = action.execute(manager.liveViewCtx(sync))
        if (!r.success) return StartResult(false, action.path.name, r.error ?: "取景启动链失败")
        // 启动成功后补发一次保活，失败忽略
        runCatching { EosKeepDeviceOnAction().execute(manager.liveViewCtx(sync)) }
        // 新一路取帧的统计重置，从 0 起算
        manager.lvStatFrames = 0; manager.lvStatReads = 0L; manager.lvStatBytes = 0L
        return StartResult(true, action.path.name)
    }

    override suspend fun stopLiveView() {
        val sync = manager.sync ?: return
        // The stop action's result is discarded, so callers get no signal if stopping fails.
        EosStopLiveViewAction().execute(manager.liveViewCtx(sync))
    }

    override suspend fun fetchFrame(): FramePoll {
        val sync = manager.sync ?: return FramePoll.LinkLost("命令通道已释放")
        val fetch = EosFetchFrameAction()
        // 取帧前后对 BULK 读计数/字节数采样，设备不可用时跳过本帧采样
        val t = manager.device
        // These pre-read baselines are passed with the same device reference t to
        // sampleFrameDataPlane after the read.
        val inCount0 = t?.bulkInCount ?: 0L; val inBytes0 = t?.bulkInBytes ?: 0L
        val r = fetch.execute(manager.liveViewCtx(sync))
        if (t != null) manager.sampleFrameDataPlane(t, inCount0, inBytes0)
        // 非致命失败：对命令管道软恢复，其异常忽略，仅记日志
        if (!r.success && !r.io.isFatal) {
            // recovered holds whatever recoverPipeSoft returns, or an error message if it throws,
            // so the warning log always has text.
            val recovered = runCatching {
                sync.recoverPipeSoft("取景帧 ${r.io}")
            }.getOrElse { e ->
                "软恢复异常（已忽略）: ${e.message}"
            }
            manager.log("取景帧失败（io=${r.io}）⇒ $recovered", "WARNING")
        }
        // Fatal IO is checked first, so a failed read on a dead link maps to LinkLost and never to
        // Failed.
        return when {
            r.io.isFatal -> FramePoll.LinkLost(r.error ?: "USB 链路已失效")
            !r.success -> FramePoll.Failed(r.error ?: "取景帧失败")
            else -> fetch.jpeg?.let { FramePoll.Frame(it) } ?: FramePoll.NotReady   // 无 JPEG 视为帧未就绪
        }
    }

    /** 周期保活——走 core [EosKeepDeviceOnAction] 原子。 */
    override suspend fun keepAlive() {
        val sync = manager.sync ?: return
        EosKeepDeviceOnAction().execute(manager.liveViewCtx(sync))
    }

    /** 触发对焦——走 core [EosDoAfAction] 原子。 */
    override suspend fun focus(): FocusResult {
        val sync = manager.sync ?: return FocusResult(false, null, "命令通道未就绪")
        val action = EosDoAfAction()
        val r = action.execute(manager.liveViewCtx(sync))
        if (!r.success) return FocusResult(false, null, r.error ?: "对焦失败")
        // A successful action can still return false here when autofocus was not accepted, with no
        // error text.
        return FocusResult(action.afAccepted, action.focusLocked)
    }
}
