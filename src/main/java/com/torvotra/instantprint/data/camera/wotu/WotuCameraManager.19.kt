package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.storageSlotLabel
import com.torvotra.instantprint.data.camera.core.PhotoTakenTime
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WOTU 自研相机管理器
 *
 * 设置了 fallback 时，L0 接口转发到 fallback。
 */
class WotuCameraManager : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    private var fallback: CameraManager? = null
    private var sync: PtpCommandExecutor? = null

    private lateinit var corePort: CorePort

    override suspend fun getPhotoList(): Result<List<CameraPhoto>> = withContext(Dispatchers.IO) {
        // When a fallback is set, it serves the whole list and the PTP session is never consulted.
        fallback?.let { return@withContext it.getPhotoList() }

        val s = sync ?: return@withContext Result.failure(Exception("相机未连接"))
        try {
            val storageIds = getStorageIds(s)

            // 保留每个 handle 来自哪个存储槽（0=未知，N=第N槽）；
            // handleSlot 记录「首次出现」的槽位——跨槽重复 handle 时首槽优先。
            val allHandles  = mutableListOf<Int>()
            val handleSlot  = HashMap<Int, Int>()
            (storageIds.ifEmpty { listOf(-1) }).forEachIndexed { idx, storageId ->
                getObjectHandles(s, storageId).forEach { h ->
                    allHandles.add(h)
                    if (h !in handleSlot) handleSlot[h] = idx + 1
                }
            }
            // distinct keeps each handle's first occurrence, then only the last 500 remain; with
            // 800 handles, positions 300 to 799 survive.
            val handles = allHandles.distinct().takeLast(500)

            val storageCount = storageIds.size
            fun buildPhoto(handle: Int, info: ObjInfo, rating: Int, protected: Boolean): CameraPhoto {
                val id = photoIdOf(handle, info.name, info.size)
                // An unparsable capture date becomes 0, so such photos sort last.
                val takenAt = PhotoTakenTime.parsePtpCaptureDate(info.captureDate) ?: 0L
                // With no storage IDs, the single -1 pass gives every handle slot 1 while
                // storageCount is 0.
                val slot  = handleSlot[handle] ?: 0
                val label = storageSlotLabel(slot, storageCount)
                return CameraPhoto(
                    id = id, name = info.name, size = info.size,
                    dateTaken = takenAt, rating = rating, protected = protected, storageLabel = label
                )
            }
            val photos = mutableListOf<CameraPhoto>()
            // idx counts every kept handle, including those dropped below for missing info or
            // non-JPEG format, so those still use up the 120 lookups.
            handles.forEachIndexed { idx, handle ->
                val info = getObjectInfo(s, handle) ?: return@forEachIndexed
                if (!looksLikeJpeg(info.name, info.format)) {
                    log("跳过非 JPEG 对象: ${info.name}", "WARNING")
                    return@forEachIndexed
                }
                // 只有前 120 条查询评分与保护状态，其余记为 -1（未查）/ 未保护
                val cheapRating = if (idx < 120) corePort.readRating(handle) else -1
                val cheapProtect = if (idx < 120) corePort.readProtection(handle) else false
                photos.add(buildPhoto(handle, info, cheapRating, cheapProtect))
            }
            // 按拍摄时间倒序
            val sorted = photos.sortedByDescending { it.dateTaken }

            log("L0 列表: ${sorted.size} 张")
            Result.success(sorted)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
