package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.EosCheckEventAction
import com.torvotra.instantprint.data.camera.core.NikonChangeApplicationModeAction
import com.torvotra.instantprint.data.camera.core.NikonCheckEventAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.SonyCheckEventAction
import com.torvotra.instantprint.data.camera.core.event.EventPollActor
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import kotlinx.coroutines.CoroutineScope

class WotuCameraManager(
    private val context: Context,
    private val eventScope: CoroutineScope,
    private val liveViewEngine: LiveViewEngine
) : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    // ==================== 核心字段 ====================
    internal var device: PtpUsbDeviceV2? = null
    internal var deviceInfo: PtpDeviceInfo? = null
    internal var sync: PtpCommandExecutor? = null
    private var pollActor: EventPollActor? = null
    private var lastNikonEventAt = 0L
    private var nikonIdleHealed = false
    private var sonyPropProbeDisabled = false
    private var sonyPropProbeFails = 0
    private var lastSonyObjectEventAt = 0L
    private var sonyDraining = false

    private fun startBrandEventPolling(brand: CameraBrand) {
        // Stop the previous actor before anything else, so that re-selecting a brand never leaves
        // two pollers issuing commands on the same device.
        pollActor?.stop()
        when (brand) {
            CameraBrand.NIKON, CameraBrand.CANON, CameraBrand.SONY -> {
                log("品牌事件轮询启动: $brand", "INFO")
            }
            else -> return
        }

        val poll: suspend () -> Boolean = poll@{
            // 出现异常时仍按已分发的结果返回
            var dispatched = false
            try {
                // If there is no executor yet, report nothing dispatched instead of failing.
                val worker = sync ?: return@poll false

                if (brand == CameraBrand.SONY) {
                    // Sony：静默读 0xD215 探测缓冲区是否有新对象
                    if (!sonyPropProbeDisabled && deviceInfo != null && !supports(0x9209)) {
                        sonyPropProbeDisabled = true
                        log("Sony 未声明 0x9209（GetAllExtDevicePropInfo）⇒ 跳过属性路，仅由 0xC201 事件通道驱动", "INFO")
                    }
                    if (sonyPropProbeDisabled) return@poll false
                    // 最近 5 秒内收到过对象事件则跳过探测
                    if (System.currentTimeMillis() - lastSonyObjectEventAt < 5_000L) return@poll false
                    val act = SonyCheckEventAction()
                    val result = act.execute(PtpActionContext(worker = worker, log = { log(it, "POLL") }))
                    if (result.success) {
                        sonyPropProbeFails = 0
                        // D215 这路同时充当"缓冲区是否还有对象"的静默探测。
                        if (act.hasNewObject) {
                            // Log only when a drain begins, not on every poll that finds the
                            // buffer still non-empty.
                            if (!sonyDraining) {
                                log("Sony 属性检测: 0xD215=0x${act.lastValue.toString(16)}，缓冲区有新对象，开始排空")
                            }
                            startSonyBufferDrain()
                            // Starting a drain counts as dispatched for the actor.
                            true
                        } else {
                            false
                        }
                    } else {
                        // Failures are counted before pipe recovery, and the counter resets on the
                        // next success.
                        noteSonyPropProbeFailure(result.io)
                        recoverSonyPipeAfterCommandFailure(result.io)
                        false
                    }
                } else if (brand == CameraBrand.NIKON) {
                    val act = NikonCheckEventAction()
                    val result = act.execute(PtpActionContext(worker = worker, log = { log(it, "POLL") }))
                    if (result.success) {
                        val handles = act.handles
                        for (handle in handles) {
                            dispatchHandle(handle)
                            dispatched = true
                        }
                    }
                    if (!dispatched) {
                        val idle = System.currentTimeMillis() - lastNikonEventAt
                        // The latch is set before the action runs, so the keep-alive is attempted
                        // at most once, and nothing here resets it. With lastNikonEventAt still 0,
                        // idle equals the current epoch milliseconds, so the first empty poll
                        // triggers it.
                        if (!nikonIdleHealed && idle >= 12_000) {
                            nikonIdleHealed = true
                            log("Nikon 空闲 ${idle}ms，尝试空闲保活（0x9435 优先，未声明回退 0x90C2）", "INFO")
                            NikonChangeApplicationModeAction(deviceInfo).execute(
                                PtpActionContext(worker = worker, log = { log(it, "POLL") })
                            )
                        }
                    }
                    dispatched
                } else {
                    // 取景进行中跳过 Canon 事件轮询
                    if (!liveViewEngine.isActive()) {
                        val liveViewActive = liveViewEngine.isActive()
                        val req = if (liveViewActive) {
                            1500
                        } else {
                            2000
                        }
                        val act = EosCheckEventAction(deviceInfo, req)
                        val result = act.execute(PtpActionContext(worker = worker, log = { log(it, "POLL") }))
                        if (result.success && act.issued) {
                            for (handle in act.handles) {
                                dispatchHandle(handle)
                                dispatched = true
                            }
                        }
                        // 已降级为轮询时改用句柄回退查询
                        if (act.degradedToPolling) {
                            // The fallback call comes first in the expression so it still runs
                            // when handles were already dispatched; putting it after || would
                            // short-circuit it.
                            dispatched = canonPollHandlesFallback(worker).isNotEmpty() || dispatched
                        }
                        if (!result.success) {
                            // 取景在跑时不做管道恢复
                            val liveViewOn = liveViewEngine.isActive()
                            // Re-read after the command, since live view may have started during
                            // it.
                            if (liveViewOn) {
                                log("Canon 事件轮询失败（io=${result.io}）⇒ 取景在跑，跳过管道恢复（排空会把在飞的取景帧读走、setInterface 会让下一帧错位）", "WARNING")
                            } else {
                                try {
                                    // Recover only an open device, and log any exception so that
                                    // one bad recovery doesn't end this poll.
                                    device?.let { if (it.isOpen()) it.recoverPipes("Canon 事件轮询 io=${result.io}") }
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

        // Base poll period in milliseconds: Sony 3000, Canon 800, Nikon 200.
        val interval = when (brand) {
            CameraBrand.SONY -> 3000L
            CameraBrand.CANON -> 800L
            else -> 200L
        }

        pollActor = EventPollActor(
            scope = eventScope,
            poll = poll,
            broadcast = broadcast,
            baseInterval = interval
        )
        pollActor?.start()
        // Canon alone also gets a keep-alive, started after its poller.
        if (brand == CameraBrand.CANON) {
            startCanonKeepAlive()
        }
    }

}
