package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.PanasonicCommands
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpCommands
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.StorageSlot
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

@Suppress("DEPRECATION")
class WotuCameraManager : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    private var device: PtpUsbDeviceV2? = null

    private var sync: PtpCommandExecutor? = null

    private var currentBrand: CameraBrand? = null

    // Number of bulk-IN transfers currently in progress.
    private val bulkTransferInFlight = AtomicInteger(0)

    private suspend fun infoOf(handle: Int): ObjInfo? {
        // Without an executor this returns null, and infoName then uses the generated name.
        val sync = this.sync ?: return null
        return getObjectInfo(sync, handle)
    }

    // Falls back to a generated file name when the camera reports none.
    private suspend fun infoName(handle: Int): String =
        infoOf(handle)?.name ?: "CAM_$handle.jpg"

    private suspend fun getStorageIds(sync: PtpCommandExecutor): List<Int> {
        // Panasonic uses the locally known storage slots instead of sending 0x1004.
        if (currentBrand == CameraBrand.PANASONIC) {
            val localSlots = StorageSlot.PANASONIC_LOCAL_SLOTS
            log("Panasonic 使用本地 StorageSlot（对齐喔图，不发 0x1004）: " +
                    localSlots.joinToString { "0x${it.storageId.toString(16)} avail=${it.isAvailable()}" })
            // Only slots reporting available are returned, so the list may be empty.
            return localSlots.filter { it.isAvailable() }.map { it.storageId }
        }
        val command = PtpCommand("GetStorageIDs", 0x1004, retryType = ActionRetryType.RETRY)
        val result = sync.execute(command)
        // At least 4 bytes are needed to read the leading count.
        if (!result.isSuccess || result.data.size < 4) {
            log("GetStorageIDs 失败 io=${result.io}", "WARNING")
            return emptyList()
        }
        // PTP data payloads are little-endian.
        val bb = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN)
        val count = bb.int
        // A truncated reply yields only the IDs actually present after the 4-byte count.
        return (0 until count).mapNotNull { if (bb.remaining() >= 4) bb.int else null }
    }

    private suspend fun getObjectHandles(sync: PtpCommandExecutor, storageId: Int): List<Int> {
        var count: Int? = null
        var result = if (currentBrand != CameraBrand.PANASONIC) {
            sync.execute(PtpCommands.getObjectHandles(storageId, 0, 0))
        } else {
            // Panasonic: two steps, 0x1006 (object count) followed by 0x1007 (handle list).
            val numData = PanasonicCommands.requestStorageIds(storageId)
                .copy(timeoutMs = 1200)
            var resp = sync.execute(numData)
            log("Panasonic 0x1006 对象数探针（标准 3 参数 storage=0x${storageId.toString(16)}）: " +
                "io=${resp.io} resp=${resp.responseCode?.let { "0x" + it.toString(16) } ?: "-"} count=${resp.responseParams.firstOrNull() ?: "无"}",
                if (resp.isSuccess) "INFO" else "WARNING")
            // A transport-level failure means the command channel is unresponsive: skip 0x1007
            // and clean up the pipes without disturbing a running transfer.
            if (resp.isTransportFailure) {
                log("松下 0x1006 通道层失败（io=${resp.io}）⇒ 命令通道无响应，本轮重枚举放弃（不硬发 0x1007，否则再堵 3.6s）", "WARNING")
                // The in-flight count is read once, so the drain-or-recover choice rests on one
                // snapshot.
                val inFlight = bulkTransferInFlight.get()
                val dev = device
                if (inFlight > 0) {
                    log("松下通道收尾：深度排空 ${dev?.drainBulkInDeep("0x1006 通道层失败（有取图在跑）") ?: 0} B（不动 toggle，避免打断在传的图）",
                        "WARNING")
                } else {
                    val pipeState = dev?.recoverPipes("0x1006 通道层失败 io=${resp.io}", false)
                    log("松下通道收尾：${pipeState ?: "无设备句柄，跳过"}", "WARNING")
                }
                return emptyList()
            }
            // Count stays null when 0x1006 was rejected, which disables the count cross-check
            // below.
            count = if (resp.isSuccess) resp.responseParams.firstOrNull() else null
            // A protocol-level rejection leaves the channel usable, so 0x1007 is still sent.
            if (!resp.isSuccess) {
                val rc = resp.responseCode ?: -1
                log("松下 0x1006 协议层被拒（io=OK resp=0x${rc.toString(16)}）⇒ 通道正常，照常继续 0x1007",
                    "INFO")
            }
            resp = sync.execute(
                PanasonicCommands.objectHandlesPanasonicForm(storageId).copy(timeoutMs = 1200)
            )
            log("Panasonic 0x1007 句柄列表: io=${resp.io} resp=${resp.responseCode?.let { "0x" + it.toString(16) } ?: "-"} data=${resp.data.size}B",
                if (!resp.isSuccess) "WARNING" else "INFO")
            resp
        }

        // A failed or too-short reply is retried once as a request for all handles, except when
        // storageId is already -1.
        if ((!result.isSuccess || result.data.size < 4) && storageId != -1) {
            result = sync.execute(PtpCommands.getObjectHandlesAll())
        }
        if (result.isSuccess && result.data.size >= 4) {
            val bb = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN)
            val n = bb.int
            if (currentBrand == CameraBrand.PANASONIC) {
                // Reject a handle list whose declared count does not fit the received data.
                if (n < 0 || n * 4L + 4L > result.data.size) {
                    log("⚠ 松下句柄列表判脏：声明 ${n} 个但实收 ${result.data.size}B（需要 ${n * 4L + 4L}B）⇒ 本轮作废，保留上一轮基线", "WARNING")
                    // Callers get the same empty list for a rejected list as for a storage with no
                    // objects.
                    return emptyList()
                }
                // Reject a handle list that differs by more than 5 from the 0x1006 object count.
                if (count != null && count >= 0 && abs(n - count) > 5) {
                    log("⚠ 松下句柄列表判脏：0x1007 解析出 ${n} 个，但 0x1006 报对象数 ${count}（差 ${abs(n - count)}）⇒ 本轮作废，保留上一轮基线", "WARNING")
                    return emptyList()
                }
            }
            // If the data ends before n entries, the missing ones are dropped rather than failing;
            // a negative n gives an empty list.
            return (0 until n).mapNotNull { if (bb.remaining() >= 4) bb.int else null }
        }
        return emptyList()
    }

}
