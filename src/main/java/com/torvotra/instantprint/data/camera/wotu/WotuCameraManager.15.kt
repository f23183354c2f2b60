package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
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
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Camera manager that turns PTP object events into captured photos, with per-brand handling for
 * Sony and Panasonic.
 */
class WotuCameraManager : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {
    var device: PtpUsbDeviceV2? = null
    var sync: PtpCommandExecutor? = null
    // 当前连接相机的品牌，决定事件句柄的收图策略。
    var currentBrand: CameraBrand? = null

    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null

    // Panasonic 事件句柄 → 冷却截止时刻（epoch ms），冷却中的句柄暂不派发。
    private val panasonicHandleCooldownUntil: MutableMap<Int, Long> = java.util.concurrent.ConcurrentHashMap()

    // 事件驱动路径按 handle 去重：派发过的 handle 不再起独立拉取协程。
    private val dispatchedHandles: MutableSet<Int> = java.util.Collections.newSetFromMap(
        java.util.concurrent.ConcurrentHashMap(),
    )

    /** 最近一次 Sony 对象事件到达的时刻（epoch ms）。 */
    private var lastSonyObjectEventAt: Long = 0L

    private lateinit var router: CameraEventRouter
    private lateinit var eventScope: CoroutineScope
    private fun dispatchHandle(handle: Int) {
        // This sentinel value carries no usable handle. Only Sony reacts to it; every other brand
        // ignores it.
        if (handle == -0x3FFF) {
            // 哨兵句柄：不携带可用 handle。Sony 记录事件到达时刻并唤醒缓冲区排空。
            if (currentBrand == CameraBrand.SONY) {
                lastSonyObjectEventAt = System.currentTimeMillis()
                startSonyBufferDrain()
            }
        } else {
            // 事件路径：ObjectAdded 携带真实 handle。
            log("事件句柄派发: $handle（0x${handle.toUInt().toString(16)}，品牌=$currentBrand）", "POLL")
            // The cooldown check runs before the dedup set is touched, so a cooling handle is not
            // marked as dispatched and can be tried again later. An expired entry is removed and
            // the handle goes on.
            if (currentBrand == CameraBrand.PANASONIC) {
                panasonicHandleCooldownUntil[handle]?.let { until ->
                    val remaining = until - System.currentTimeMillis()
                    if (remaining > 0) {
                        log("事件句柄 0x${handle.toUInt().toString(16)} 冷却中，还剩 ${remaining / 1000}s（已烧过取图预算，先让别人传）", "POLL")
                        return
                    }
                    panasonicHandleCooldownUntil.remove(handle)
                }
            }
            // A zero handle is dropped only after the cooldown check has run.
            if (handle == 0) return
            // add returns false for a handle already in the set, so repeated or concurrent events
            // for one handle start at most one fetch coroutine.
            if (!dispatchedHandles.add(handle)) return
            if (currentBrand == CameraBrand.SONY) {
                lastSonyObjectEventAt = System.currentTimeMillis()
            }
                eventScope.launch ev@{
                    try {
                        val s = sync ?: return@ev
                        val handleHex = handle.toString(16)
                        // Sony 只取一次 ObjectInfo（失败走 startSonyBufferDrain 排空缓冲区）；
                        // 其它品牌按 0/300/800/1500ms 重试，Panasonic 另有 2500ms 预算线。
                        val info = if (currentBrand == CameraBrand.SONY) {
                            getObjectInfo(s, handle)
                        } else {
                            // Each value is a wait before that attempt, so attempts start at about
                            // 0, 300, 1100 and 2600ms. With the 2500ms Panasonic budget, the
                            // fourth attempt is always skipped, leaving Panasonic three at most.
                            val delays = longArrayOf(0, 300, 800, 1500)
                            val bootMs = System.currentTimeMillis()
                            var result: ObjInfo? = null
                            loop@ for (attempt in delays.indices) {
                                val waitMs = delays[attempt]
                                if (waitMs > 0) delay(waitMs)
                                // The first attempt always runs. The budget is measured from
                                // before it, so the time spent in getObjectInfo counts too.
                                if (attempt > 0 && currentBrand == CameraBrand.PANASONIC) {
                                    val elapsedMs = System.currentTimeMillis() - bootMs
                                    if (elapsedMs > 2500) {
                                        log("事件句柄 0x${handle.toUInt().toString(16)} ObjectInfo 预算用完（已耗 ${elapsedMs}ms > 2500ms）⇒ 不再加码，让路给其他句柄", "WARNING")
                                        break@loop
                                    }
                                }
                                result = getObjectInfo(s, handle)
                                if (result != null) {
                                    if (attempt > 0) log("事件句柄 0x$handleHex ObjectInfo 第 ${attempt + 1} 次重试成功", "POLL")
                                    break@loop
                                }
                                // A null device also counts as closed. This stops the loop without
                                // waiting out the remaining delays.
                                if (device?.isOpen != true) {
                                    log("事件句柄 0x$handleHex ObjectInfo 重试中断：通道已关闭（不再空转剩余 ${delays.size - attempt - 1} 次）", "WARNING")
                                    break@loop
                                }
                            }
                            result
                        }
                        if (info == null) {
                            // 句柄路径取 ObjectInfo 彻底失败：Sony 回退缓冲区排空，其它品牌重新排队该句柄。
                            if (currentBrand == CameraBrand.SONY) {
                                log("Sony 事件句柄 0x${handleHex} 取 ObjectInfo 失败，回退缓冲区排空")
                                startSonyBufferDrain()
                            } else {
                                log("事件句柄 0x${handleHex} 取 ObjectInfo 失败（品牌=${currentBrand}，已重试 ${3} 次），本轮收图放弃", "WARNING")
                                panasonicRequeueFailedHandle(handle)
                            }
                            return@ev
                        }
                        // The buffer drain and this event path can both reach the same file, so
                        // Sony deduplicates by name.
                        if (currentBrand == CameraBrand.SONY && isSonyNameReceived(info.name)) {
                            log("事件句柄 0x${handle.toUInt().toString(16)} 对应 ${info.name} 已收过，跳过（防缓冲/L0 重复）")
                            return@ev
                        }
                        val verdict = JpegOnlyPolicy.decide(
                            formatCode = info.format, name = info.name, isVideoObject = null,
                        )
                        if (!JpegOnlyPolicy.shouldRead(verdict)) {
                            log("事件收图跳过: ${JpegOnlyPolicy.describe(verdict, info.format, info.name)}")
                            return@ev
                        }
                        if (info.protected) {
                            log("事件收图跳过: 已加锁（name=${info.name}）")
                            return@ev
                        }
                        // The router is told about the object only after the JPEG policy and lock
                        // checks have passed.
                        router.onObjectAdded(handle, 0, info.format)
                        val photo = CameraPhoto(
                            id = photoIdOf(handle, info.name, info.size),
                            name = info.name,
                            size = info.size,
                            isDownloaded = false,
                        )
                        // The preview goes out before the download, marked as not downloaded. The
                        // finished copy follows through onPhotoCaptured.
                        emitPhotoPreview(handle, photo, isBufferHandle = false)
                        val dlResult = downloadLevel3(photo, RequestPriority.BACKGROUND)
                        val nail = dlResult.getOrNull()
                        if (nail != null) {
                            // 拍摄时间：EXIF 标签、ObjectInfo 拍摄日期、文件修改时间与当前时间一并交给 PhotoTakenTime 决定。
                            val nailFile = File(nail)
                            val takenAt = PhotoTakenTime.resolve(
                                readExifTakenTag(nailFile), info.captureDate,
                                nailFile.lastModified(), System.currentTimeMillis(),
                            )
                            val finalPhoto = photo.copy(takenAt = takenAt, nailData = nail, isDownloaded = true)
                            log("事件自动收图: ${finalPhoto.name} ${finalPhoto.size} bytes 拍摄时间=$takenAt", "SUCCESS")
                            // A Sony name is recorded only after a successful download, so a
                            // failed fetch can still be picked up by the buffer drain.
                            currentBrand.takeIf { it == CameraBrand.SONY }?.let { markSonyNameReceived(finalPhoto.name); lastSonyObjectEventAt = System.currentTimeMillis() }
                            onPhotoCaptured?.invoke(finalPhoto)
                        } else if (currentBrand == CameraBrand.SONY) {
                            log("Sony 事件句柄取图失败，回退缓冲区排空（name=${info.name}）")
                            startSonyBufferDrain()
                        } else {
                            val msg = dlResult.exceptionOrNull()?.message ?: "未知原因"
                            log("事件句柄取图失败（品牌=$currentBrand，name=${info.name}）: $msg", "WARNING")
                            panasonicRequeueFailedHandle(handle)
                        }
                    } catch (e: Exception) {
                        log("事件自动收图失败: ${e.message}", "ERROR")
                        router.onActionFailed(handle, "Level3", e.message)
                    }
                }
        }
    }
}
