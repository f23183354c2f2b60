package com.torvotra.instantprint.data.camera.wotu

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraConnectionState
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhase
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.CameraCommandAsyncWorker
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.event.EventPollActor
import com.torvotra.instantprint.data.camera.core.request.RequestQueue
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class WotuCameraManager : CameraManager, CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost, CameraPhotoErrorHost,
    CameraRawFormatHost, CameraUsbPermissionHost {

    private lateinit var usbManager: UsbManager
    private lateinit var eventScope: CoroutineScope
    private lateinit var router: CameraEventRouter
    private lateinit var requestQueue: RequestQueue
    private lateinit var requestScheduler: RequestSchedulerActor
    private var device: PtpUsbDeviceV2? = null
    private var sync: PtpCommandExecutor? = null
    private var async: CameraCommandAsyncWorker? = null
    lateinit var currentBrand: CameraBrand
    private var connectedDevice: UsbDevice? = null
    private var pollActor: EventPollActor? = null
    private lateinit var _connectionState: MutableStateFlow<CameraConnectionState>

    private var healthActor: EventPollActor? = null

    /**
     * Stops any earlier monitor first, so each manager runs at most one health actor.
     */
    private fun startHealthMonitor() {
        healthActor?.stop()
        // A step counts the camera as connected only if UsbManager still lists a device with the
        // same deviceId and the PTP device is open. An open handle to a device that is no longer
        // listed counts as gone.
        healthActor = EventPollActor(
            scope = eventScope,
            stepBlock = {
                val dev = connectedDevice
                val ptpDev = device
                val present = dev != null && usbManager.deviceList.values.any { it.deviceId == dev.deviceId }
                val ok = dev != null && ptpDev != null && ptpDev.isOpen() && present
                if (ok) {
                    // Panasonic：主动探活。
                    if (currentBrand == CameraBrand.PANASONIC) panasonicKeepAliveProbe()
                } else {
                // This teardown has no guard, so it runs on every step that fails, not just the
                // first.
                log("主动探活: 相机已断开（present=$present open=${ptpDev?.isOpen()}）", "WARNING")
                // 确认断连：停所有 actor / 计时器，清空排队请求，把连接状态置为断开。
                stopCanonKeepAlive()
                // A failing stop must not end the teardown, so its exception is dropped and async
                // is cleared either way.
                try {
                    async?.stop()
                } catch (e: Exception) {
                }
                async = null
                pollActor?.stop(); pollActor = null
                // Each request taken off the queue is completed as cancelled with a reason instead
                // of being dropped silently.
                val drained = requestQueue.purgeAll()
                drained.forEach { requestScheduler.completeCancelled(it, "health monitor: camera gone") }
                // 断连时重置路由状态。
                router.onUsbConnectivity(false)
                // The new state is published last, after the actors are stopped and the queue is
                // emptied.
                _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
                }
                false
            },
            onError = { msg -> log(msg, "HEALTH") },
        )
        healthActor?.start()
    }

    // Sony 属性探活 0xD215：连续失败计数与停用标志。
    private var sonyPropProbeFails = 0
    private var sonyPropProbeDisabled = false

    /** 探活失败计数：累计达到 2 次起，本次连接停用 0xD215（改由 0xC201 事件驱动），并告警一次。 */
    private fun noteSonyPropProbeFailure(io: UsbIoResultEnum) {
        // Example: the first failure leaves the probe on. The second sets the flag and logs once.
        // Later failures only raise the count, because the flag blocks another warning.
        sonyPropProbeFails++
        if (!sonyPropProbeDisabled && sonyPropProbeFails >= 2) {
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
        // The report holds either the recovery result or the exception text, so the log below is
        // written in both cases.
        val report = runCatching { s.recoverPipeSoft("Sony 属性探活失败(io=$io)") }
            .getOrElse { "软恢复异常（已忽略）: ${it.message}" }
        log("Sony 管道软恢复（io=$io）: $report", "WARNING")
    }

}
