package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpResult
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.request.RequestQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlinx.coroutines.delay

class WotuCameraManager : CameraManager, CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    internal var device: PtpUsbDeviceV2? = null
    internal var sync: PtpCommandExecutor? = null

    private val requestQueue = RequestQueue()
    private val bulkTransferInFlight = AtomicInteger(0)
    private val router: CameraEventRouter = CameraEventRouter()

    @Volatile private var lastCommandOkAtMs = 0L

    @Volatile private var panasonicAliveFailStreak = 0
    @Volatile private var lastPanasonicAliveAt = 0L
    @Volatile private var lastPanasonicProbeAt = 0L
    @Volatile private var panasonicRefreshing = false
    @Volatile private var lastPanasonicTransferEndAt = 0L

    /**
     * Runs the keep-alive check. It yields to transfers and a busy queue, re-probes and revives
     * the pipes, and only then counts a failure. Two counted failures report the link lost.
     */
    private suspend fun panasonicKeepAliveProbe() {
        val worker = sync ?: return
        val now = System.currentTimeMillis()
        val dead = now - lastCommandOkAtMs
        // Absolute criterion: no command has succeeded for too long, regardless of the yield gates below
        if (dead > 12000L) {
            log(
                "✗ 松下死链判据：已 ${dead}ms 没有任何一条命令成功（保活计数停在 $panasonicAliveFailStreak/2，被让路门挡住无法累加）" +
                        "⇒ **无条件判死重连**，不再等用户按快门",
                "ERROR"
            )
            panasonicAliveFailStreak = 0
            // Restarting the clock stops the absolute check from firing again on the next call. It
            // stays quiet for another 12 s.
            lastCommandOkAtMs = now
            router.onUsbConnectivity(false)
            notifyConnectionLost(
                "松下命令通道 ${dead}ms 零成功（绝对判据，绕过 inFlight / 宽限窗）"
            )
            return
        }
        // The yield gates below protect an in-flight image transfer. A busy queue or a
        // re-enumeration only defers the probe for up to 8 s past the last confirmed-alive time.
        if (bulkTransferInFlight.get() > 0) return
        if (requestQueue.size() > 0 && now - lastPanasonicAliveAt < 8000L) return
        if (now - lastPanasonicProbeAt < 3000L) return
        if (panasonicRefreshing && now - lastPanasonicAliveAt < 8000L) return
        if (panasonicRefreshing) log("松下保活：重枚举已空转 ${now - lastPanasonicAliveAt}ms 无一成功 ⇒ 强制探一次（不再让 refreshing 把保活饿死）", "WARNING")

        // Stamped before probing, so the 3 s spacing holds even if this call suspends for several
        // seconds.
        lastPanasonicProbeAt = now
        var result = probePanasonicChannel(worker)
        // Camera may just be busy: re-probe a few times without touching the pipes
        if (!result.isSuccess && !result.io.isFatal) {
            // Up to 3 re-probes 1500 ms apart, adding at most 4500 ms.
            var attempt = 1
            while (attempt < 4) {
                delay(1500L)
                if (bulkTransferInFlight.get() > 0) break
                result = probePanasonicChannel(worker)
                // Any response code counts as alive, even a non-OK one. Only a missing response
                // means the channel is silent.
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
        // A failure during a transfer, or within 3 s after one ends, is not counted. Reviving the
        // pipes here could cut off the image being sent.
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
                // Two rescues, waiting 250 ms and then 500 ms before each re-probe.
                while (attempt < 3) {
                    val wait = attempt * 250L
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

        if (!result.isTransportFailure && result.responseCode != null) {
            if (panasonicAliveFailStreak > 0) {
                log("松下保活恢复（此前连续 $panasonicAliveFailStreak 次无响应）", "SUCCESS")
            }
            panasonicAliveFailStreak = 0
            lastPanasonicAliveAt = now
            return
        }
        // A fatal I/O result reports the disconnect at once, without waiting for a second failure.
        if (result.io.isFatal) {
            log("松下保活失败：USB 链路已失效 io=${result.io} ⇒ 上报断开", "WARNING")
            panasonicAliveFailStreak = 0
            router.onUsbConnectivity(false)
            notifyConnectionLost("松下保活：USB 链路已失效 io=${result.io}")
            return
        }
        // Checked again because the rescue loop suspends, and a transfer may have started
        // meanwhile.
        if (bulkTransferInFlight.get() <= 0
            && System.currentTimeMillis() - lastPanasonicTransferEndAt >= 3000L) {
            panasonicAliveFailStreak++
            log("松下保活失败 第 $panasonicAliveFailStreak/2 次 io=${result.io}（已抢救仍无响应；通道已 ${now - lastPanasonicAliveAt}ms 未确认活着）", "WARNING")
            if (panasonicAliveFailStreak >= 2) {
                log(
                    "✗ 松下命令通道连续 $panasonicAliveFailStreak 次无响应 ⇒ 判定链路已死，主动上报断开以便自动重连（避免用户拍照后才发现丢图）",
                    "ERROR"
                )
                // Reset so a reconnected link starts with a clean count.
                panasonicAliveFailStreak = 0
                router.onUsbConnectivity(false)
                notifyConnectionLost("松下命令通道连续 2 次无响应（已含 2 次 recoverPipes 抢救）")
            }
            return
        }
        log(
            "松下保活：判定前发现取图正在进行（io=${result.io}）⇒ 不作数、不累加失败次数（等传输结束再探；宁可晚 10 秒判死，不要传图中途重连）",
            "INFO"
        )
        lastPanasonicProbeAt = System.currentTimeMillis()
    }

    // Lightweight PTP GetDeviceInfo (0x1001) used as a keep-alive probe
    private suspend fun probePanasonicChannel(worker: PtpCommandExecutor): PtpResult {
        // No retry here, because this method paces its own re-probes. The 600 ms timeout keeps a
        // silent camera from stalling the check.
        return worker.execute(
            PtpCommand(
                "PanasonicKeepAlive",
                0x1001,
                retryType = ActionRetryType.DONT_RETRY,
                timeoutMs = 600,
            )
        )
    }

}
