package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.JpegOnlyPolicy
import com.torvotra.instantprint.data.camera.core.PhotoTakenTime
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.SonyCheckEventAction
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File

class WotuCameraManager(private val context: Context) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    internal var sync: PtpCommandExecutor? = null

    // 回调
    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null
    private var sonyPropProbeFails = 0

    private var sonyPropProbeDisabled = false

    @Volatile
    private var lastSonyDrainReceived = 0

    /**
     * Drains the Sony in-memory capture buffer: JPEG objects are downloaded and reported,
     * repeats and non-JPEG/protected objects are fetched and discarded. At most 20 objects per round.
     */
    private suspend fun drainSonyBuffer() {
        val executor = sync ?: return
        // The property probe runs at most once per drain and is skipped when disabled or after failures.
        var probed = sonyPropProbeDisabled || sonyPropProbeFails > 0
        var lastName = ""
        var received = 0
        var discarded = 0
        // Object handle of the Sony in-memory buffer
        val handle = 0xFFFFC001.toInt()
        while (received + discarded < 20) {
            if (!probed) {
                probed = true
                val action = SonyCheckEventAction()
                val probe = action.execute(actionCtx(executor))
                if (probe.success) {
                    sonyPropProbeFails = 0
                    // A successful probe with no new object and a value of 0 means the buffer is
                    // empty, so the round ends before any object is read.
                    if (!action.hasNewObject && action.lastValue == 0) break
                    // A negative value means the property could not be read, so the loop falls
                    // through and fetches ObjectInfo until that fails.
                    if (!action.hasNewObject && action.lastValue < 0) {
                        log("Sony 属性 0xD215 不可读，按事件触发事实探测取图")
                    }
                } else {
                    noteSonyPropProbeFailure(probe.io)
                    recoverSonyPipeAfterCommandFailure(probe.io)
                    log("Sony 属性探活失败（io=${probe.io}）⇒ 本轮改走事实探测，结束条件 = 0x1008 取不到", "WARNING")
                }
            }

            // With the probe skipped or failed, this fetch is the only end condition besides the
            // limit of 20 and the stalled-name check.
            val (info, io) = getObjectInfoWithIo(executor, handle)
            if (info == null) {
                log("Sony 缓冲区取 ObjectInfo 失败（io=$io），停止本轮排空", "WARNING")
                // A null result with io OK ends the round without pipe recovery.
                if (io != UsbIoResultEnum.OK) {
                    recoverSonyPipeAfterCommandFailure(io)
                }
                break
            }
            // Same name as the previous object means the buffer did not advance
            if (!info.name.isBlank() && info.name == lastName) {
                log("Sony 缓冲区句柄未推进（name=${info.name}），停止本轮排空", "WARNING")
                break
            }
            lastName = info.name

            // A name already received is still read whole so the buffer can move on. It counts
            // toward the limit of 20 but is not reported again.
            if (isSonyNameReceived(info.name)) {
                val taken = getCoreApi().getObjectLevel3(handle, RequestPriority.BACKGROUND)
                if (!taken.success) {
                    log("Sony 缓冲区重复对象取走失败: ${info.name}，停止本轮排空", "WARNING")
                    break
                }
                log("Sony 缓冲区重复对象已取走丢弃: ${info.name}")
                discarded++
                continue
            }

            val verdict = JpegOnlyPolicy.decide(info.format, info.name, null)
            if (JpegOnlyPolicy.shouldRead(verdict) && !info.protected) {
                val photo = CameraPhoto(
                    id = stablePhotoId(info.name, info.size),
                    name = info.name,
                    size = info.size,
                    downloaded = false
                )
                emitPhotoPreview(handle, photo, handle == 0xFFFFC001.toInt())
                val path = downloadLevel3(photo, RequestPriority.BACKGROUND, objectHandle = handle).getOrNull()
                if (path == null) {
                    log("Sony 缓冲区取图失败: ${info.name}，停止本轮排空", "WARNING")
                    break
                }
                val file = File(path)
                val takenAt = PhotoTakenTime.resolve(
                    readExifTakenTag(file), info.captureDate, file.lastModified(), System.currentTimeMillis()
                )
                val receivedPhoto = photo.copy(takenAt = takenAt, localPath = path, downloaded = true)
                log("Sony 缓冲区收图: ${receivedPhoto.name} ${receivedPhoto.size} bytes 拍摄时间=$takenAt", "SUCCESS")
                // The name is marked before the callback, so a later drain discards this object
                // instead of reporting it twice.
                markSonyNameReceived(receivedPhoto.name)
                onPhotoCaptured?.invoke(receivedPhoto)
                received++
                continue
            }

            // Skipped objects are read in full and thrown away. If that read fails, the round
            // stops, since the next ObjectInfo would return the same object.
            val taken = getCoreApi().getObjectLevel3(handle, RequestPriority.BACKGROUND)
            if (!taken.success) {
                log("Sony 缓冲区丢弃失败: ${info.name}（${taken.error}），停止本轮排空", "WARNING")
                break
            }
            discarded++
            val reason = if (info.protected) {
                "已加锁"
            } else {
                JpegOnlyPolicy.describe(verdict, info.format, info.name)
            }
            log("Sony 缓冲区取走并丢弃: $reason ${info.name} ${taken.bytes.size} bytes")
        }
        if (received + discarded > 0) {
            log("Sony 缓冲区排空完成: 收图 $received 张，丢弃 $discarded 个非 JPEG/加锁对象")
        }
        // Only received photos are recorded here, and the value is written even when the loop
        // stopped early.
        lastSonyDrainReceived = received
    }
}
