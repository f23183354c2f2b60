package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.EosOpenSessionAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.PtpResult
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import kotlinx.coroutines.flow.StateFlow

class WotuCameraManager private constructor(private val context: Context) : CameraManager,
    CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost,
    CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // 当前连接的 USB 设备
    private var connectedDevice: UsbDevice? = null

    // PTP 设备封装
    var device: PtpUsbDeviceV2? = null
        internal set

    // 日志回调：(消息, 级别)
    @Suppress("MemberVisibilityCanBePrivate")
    var logCallback: ((String, String) -> Unit)? = null

    // 当前品牌（用于适配差异化逻辑）
    var currentBrand: CameraBrand? = null
        internal set

    // 取景引擎
    private val liveViewEngine: LiveViewEngine = LiveViewEngine(this)

    /**
     * 取景中对焦：取景活跃时先暂停（异常忽略），对焦结束后恢复取景。
     */
    override suspend fun focusLiveView(): Result<Boolean> {
        // Captured before pausing so that only a session that was already running gets resumed,
        // even if the pause itself throws.
        val wasActive = liveViewEngine.isActive
        if (wasActive) {
            runCatching { liveViewEngine.pauseForCapture() }.onFailure {
                log("对焦前暂停取景异常（已忽略）: ${it.message}", "WARNING")
            }
        }
        try {
            return runCatching { liveViewEngine.focusNow() }.fold(
                onSuccess = { focus ->
                    if (focus.accepted) {
                        // An accepted focus that did not lock still counts as success, carrying
                        // false.
                        Result.success(focus.locked)
                    } else {
                        Result.failure(Exception(focus.message ?: "对焦失败"))
                    }
                },
                onFailure = { e -> Result.failure(Exception(e.message ?: "对焦异常")) }
            )
        } finally {
            // Runs in finally, so a failed or throwing focus never leaves live view paused.
            if (wasActive) {
                liveViewEngine.resumeAfterCapture()
            }
        }
    }

    /**
     * 拍摄前暂停取景；暂停失败只记录日志，不影响拍摄。
     */
    override suspend fun pauseLiveViewForCapture() {
        if (!liveViewEngine.isActive) return
        runCatching { liveViewEngine.pauseForCapture() }.onFailure {
            log("取景暂停异常（已忽略，继续拍摄）: ${it.message}", "WARNING")
        }
    }

    override fun resumeLiveViewAfterCapture() {
        liveViewEngine.resumeAfterCapture()
    }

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

    private fun panasonicPendingOwnerKey(): String {
        // The device held by the PTP wrapper wins over connectedDevice. With neither set, every
        // caller shares the "unknown" bucket of pending handles.
        val connected = device?.usbDevice ?: connectedDevice ?: return "unknown"
        // The name, vendor and product ID together key the handle set, so a different camera on
        // the same bus path gets its own set.
        return "${connected.deviceName}#${connected.vendorId}#${connected.productId}"
    }

    /**
     * 发送日志消息
     */
    internal fun log(message: String, level: String = "INFO") {
        this.logCallback?.invoke(message, level)
    }

    /**
     * 抽空 bulk-in 缓冲区里的残留数据（最多读 3 次），返回抽掉的字节数。
     */
    private fun drainStaleBulkIn(dev: PtpUsbDeviceV2): Int {
        var drained = 0
        // At most three 512-byte reads with a 50 ms timeout each, stopping at the first empty
        // read. For example, reads of 512 and 200 bytes followed by 0 return 712.
        for (i in 0 until 3) {
            val r = dev.bulkIn(512, 50)
            if (r.transferred <= 0) break
            drained += r.transferred
        }
        return drained
    }

    /**
     * 描述 USB 设备树：选用的 interface / endpoint，以及设备全部 interface 与 endpoint。
     */
    private fun describeUsbTree(dev: UsbDevice, part: PtpUsbDeviceV2): String {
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
        // This is false once the device with that ID has been detached from the bus.
        return usbManager.deviceList.values.any { it.deviceId == deviceId }
    }

    /**
     * 开 Canon 会话单次尝试。超时失败时提示把相机切到 PC 连接模式。
     */
    private suspend fun openCanonSession(ctx: PtpActionContext): Boolean {
        val action = EosOpenSessionAction()
        val result = action.execute(ctx)
        if (result.success) {
            log("Canon OpenSession 单次尝试成功", "SUCCESS")
            return true
        }
        log("Canon OpenSession 单次尝试失败: ${result.error} (io=${result.io}) ⇒ 交还整机重连", "WARNING")
        // Only a timeout triggers the PC-mode hint. Other IO failures just report false so the
        // caller can reconnect.
        if (result.io == UsbIoResultEnum.TIMEOUT) {
            emitConnectHint("请把相机切到 PC 连接模式")
        }
        return false
    }

    private fun compatibleGatingInfo(queried: PtpDeviceInfo?): PtpDeviceInfo? {
        if (queried == null) return null
        // 0x1002 is the standard PTP OpenSession code. If the device does not declare it, null is
        // returned so that capability gating is skipped instead of refusing to open a session.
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
        // The start time is taken here, so the whole budget covers the loop. Panasonic gets 30 s
        // and every other brand, including a null brand, gets 2.5 s.
        val maxMs = if (currentBrand == CameraBrand.PANASONIC) 30_000L else 2500L
        return awaitCommandReadyLoop(worker, dev, reason, System.currentTimeMillis(), maxMs)
    }
}
