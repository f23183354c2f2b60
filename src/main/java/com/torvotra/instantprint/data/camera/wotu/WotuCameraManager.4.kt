package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.ActionResult
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.CompatibleOpenSessionAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.PtpResult
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.SonyOpenSessionAction
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import kotlinx.coroutines.delay

class WotuCameraManager(
    private val context: Context
) : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    internal var device: PtpUsbDeviceV2? = null

    // Probes the command channel with GetDeviceInfo (0x1001) until it answers, the link dies,
    // the device disappears, or the time budget / attempt limit is used up.
    private suspend fun awaitCommandReadyLoop(
        worker: PtpCommandExecutor,
        dev: android.hardware.usb.UsbDevice,
        name: String,
        startedAtMs: Long,
        budgetMs: Long
    ): PtpResult {
        val probeTimeoutMs = 600
        val probeMarginMs = 750L
        val intervalMs = 150L
        var lastResult: PtpResult? = null
        var timeoutStreak = 0
        var drainRounds = 0
        var nonTimeoutSeen = false
        var attempt = 0
        // The 240-attempt cap bounds the loop on its own: with a 150 ms pause per round it is at
        // least 36 s of waiting.
        while (attempt < 240) {
            val elapsed = System.currentTimeMillis() - startedAtMs
            // The budget check is skipped until one probe has run, so at least one probe is sent
            // even when the budget is already spent. The 750 ms margin exceeds the 600 ms probe
            // timeout, so a probe is only started when it can finish inside the budget.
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
            // Any response code counts as ready, even an error code, because it proves the command
            // was written and answered.
            if (!probe.isTransportFailure && probe.responseCode != null) {
                panasonicResetWriteTimeoutRounds()
                log(
                    "$name 命令通道就绪：0x1001 第 $attempt 次探活成功 " +
                        "(resp=0x${(probe.responseCode ?: -1).toString(16)} elapsed=${System.currentTimeMillis() - startedAtMs}ms)",
                    "SUCCESS"
                )
                return probe
            }
            if (probe.io.isFatal) {
                log(
                    "$name 就绪探针中止：USB 链路已失效 io=${probe.io}（第 $attempt 次）",
                    "WARNING"
                )
                return probe
            }
            if (!isDeviceStillPresent(dev.deviceId)) {
                log(
                    "$name 就绪探针中止：USB 设备已重枚举/移除（deviceId=${dev.deviceId}）",
                    "WARNING"
                )
                return probe
            }
            if (attempt == 3 || attempt % 5 == 0) {
                log(
                    "$name 就绪探针第 $attempt 次未通 io=${probe.io}，继续等" +
                        "（已耗 ${System.currentTimeMillis() - startedAtMs}ms）",
                    "INFO"
                )
            }
            if (probe.io == UsbIoResultEnum.TIMEOUT) {
                timeoutStreak++
            } else {
                timeoutStreak = 0
                nonTimeoutSeen = true
            }
            // A drain runs after every timed-out probe, and the streak is reset on both paths, so
            // each timeout triggers exactly one drain.
            if (timeoutStreak >= 1) {
                drainRounds++
                val drained = device?.drainBulkInDeep("就绪探针连续写超时·第 $drainRounds 次抢救") ?: 0
                if (drained > 0) {
                    log(
                        "$name 探针连续写超时 ⇒ 排空读到 $drained B 残留响应" +
                            "（相机确实在等主机收尾），立即重探",
                        "SUCCESS"
                    )
                    timeoutStreak = 0
                    // Leftover bytes mean the camera was waiting for the host, so the next probe
                    // is sent without the pause.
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
        // Only a call in which every probe timed out is counted. Any other failure kind keeps this
        // call out of the tally.
        val timeoutRounds =
            if (nonTimeoutSeen) 0 else panasonicNoteWriteTimeoutRound()
        // The power-cycle or cable advice is logged only when the counter reaches 2 or more.
        if (timeoutRounds >= 2) {
            log(
                "★★ 连续 $timeoutRounds 轮「0x1001 写超时」全部失败（命令根本没写进相机）" +
                    "⇒ 相机 PTP 通道已不应答，重连无意义。处置：给相机断电重启" +
                    "（取出电池/关闭电源再开），或换一根数据线后重新插入",
                "ERROR"
            )
        }
        return lastResult
            ?: PtpResult(PtpCommand("ReadyProbeGetDeviceInfo", 0x1001), 0, UsbIoResultEnum.NO_DATA)
    }

    private suspend fun openCompatibleSessionWithRetry(
        ctx: PtpActionContext,
        pDevice: PtpUsbDeviceV2,
        dev: android.hardware.usb.UsbDevice,
        info: PtpDeviceInfo
    ): ActionResult {
        val maxAttempts = 3
        var attempt = 1
        var lastResult: ActionResult? = null

        while (attempt <= maxAttempts) {
            log("Compatible OpenSession 第 $attempt/$maxAttempts 次尝试", "INFO")
            // A new action is built for each attempt, so no state carries over from a failed one.
            val action = CompatibleOpenSessionAction(info)
            val result = action.execute(ctx)
            lastResult = result

            if (result.success) {
                log("Compatible OpenSession 第 $attempt 次成功", "SUCCESS")
                return result
            }

            log("Compatible OpenSession 第 $attempt 次失败: ${result.error} (io=${result.io})", "WARNING")

            // A dead link cannot recover by retrying, so the result is returned at once.
            if (result.io.isFatal) {
                log(
                    "Compatible OpenSession 中止：USB 链路已失效（io=${result.io}；" +
                        "常见成因＝连接过程中切换了 USB 模式、拔线或相机重枚举），不再重试",
                    "WARNING"
                )
                return result
            }

            // After the final attempt there is no presence check, pipe recovery or backoff.
            if (attempt < maxAttempts) {
                if (!isDeviceStillPresent(dev.deviceId)) {
                    log("Compatible OpenSession 重试中止：USB 设备已重枚举/移除（deviceId=${dev.deviceId}）", "ERROR")
                    return result
                }
                pDevice.recoverPipes("Compatible OpenSession 第 $attempt 次失败 io=${result.io}")

                // Attempt 1 waits 1000 ms and attempt 2 waits 2000 ms. Indexes past the table fall
                // back to 1000 ms.
                val backoffMs = COMPATIBLE_SESSION_BACKOFF_MS.getOrElse(attempt - 1) { 1000L }
                log("等待 ${backoffMs}ms 后重试 Compatible OpenSession...", "INFO")
                delay(backoffMs)
            }

            attempt++
        }

        return lastResult ?: ActionResult(false, "CompatibleOpenSession", "未执行", UsbIoResultEnum.NO_DATA)
    }

    private suspend fun openSonySession(ctx: PtpActionContext): ActionResult {
        return SonyOpenSessionAction().execute(ctx)
    }

    private companion object {
        // Wait before each Compatible OpenSession retry, indexed by the failed attempt.
        private val COMPATIBLE_SESSION_BACKOFF_MS = longArrayOf(1000, 2000, 3000)
    }
}
