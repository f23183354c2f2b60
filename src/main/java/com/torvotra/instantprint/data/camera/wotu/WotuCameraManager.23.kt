package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import com.torvotra.instantprint.data.model.CameraPhoto
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WotuCameraManager : CameraManager,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost,
    CameraBrowseCapability,
    CameraLiveViewCapability {

    /** 可浏览时由其代为完成存储/句柄浏览。 */
    private var fallback: CameraManager? = null

    /** PTP 命令执行器，未连接时为 null。 */
    internal var sync: PtpCommandExecutor? = null

    private var browsing = false

    // 按 (objectHandle@level) 缓存取图结果；访问由 levelCacheLock 同步。
    private val levelCache = LinkedHashMap<String, ByteArray>()
    private val levelCacheLock = Any()

    /** 构造 10 字节小端 SDIO 按键数据。 */
    private fun sdioButtonData(code: Int, value: Int): ByteArray {
        // The layout is code (2 bytes), then 4 (2), one signed byte, two zero shorts (2 + 2) and 2
        // (1), which totals exactly 10.
        val buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(code.toShort())
        buffer.putShort(4)
        buffer.put(-127)
        buffer.putShort(0)
        buffer.putShort(0)
        buffer.put(2)
        return buffer.array()
    }

    override suspend fun getObjectData(photo: CameraPhoto, level: CameraObjectLevel): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            if (sync == null) return@withContext Result.failure(Exception("相机未连接"))
            val handle = handleOf(photo) ?: return@withContext Result.failure(Exception("无效句柄"))
            // LIST is rejected before the cache lookup, so it is never cached.
            if (level == CameraObjectLevel.LIST) {
                return@withContext Result.failure(Exception("L0 不含图像字节"))
            }
            // The key holds both handle and level, so each level of one photo is cached
            // separately.
            val key = "$handle@${level.level}"
            // The lock is released before fetching, so two concurrent calls can fetch the same
            // key; the later store overwrites the earlier one.
            synchronized(levelCacheLock) {
                levelCache[key]?.let { return@withContext Result.success(it) }
            }
            // Only thumbnail fetches run at DEFAULT priority; preview, original and the preview
            // fallback use USER_INTERACTIVE.
            val priority = if (level == CameraObjectLevel.THUMBNAIL) RequestPriority.DEFAULT
            else RequestPriority.USER_INTERACTIVE
            var bytes = when (level) {
                CameraObjectLevel.THUMBNAIL -> getCoreApi().getObjectLevel2(handle, priority).bytes
                // 预览只取前 512 KB
                CameraObjectLevel.PREVIEW -> getCoreApi().getObjectLevel3Partial(handle, 0, 524288, priority).bytes
                CameraObjectLevel.ORIGINAL -> getCoreApi().getObjectLevel3(handle, priority).bytes
                CameraObjectLevel.LIST -> ByteArray(0)
            }
            // 预览为空时退回缩略图
            if (bytes.isEmpty() && level == CameraObjectLevel.PREVIEW) {
                bytes = getCoreApi().getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE).bytes
            }
            // 仍为空且非原图时本地生成缩略图
            if (bytes.isEmpty() && level != CameraObjectLevel.ORIGINAL) {
                generateThumbnailLocally(handle)?.let { bytes = it }
            }
            if (bytes.isEmpty()) {
                return@withContext Result.failure(Exception("取图失败: ${photo.name} ${level.label}"))
            }
            // Only non-empty results are stored, so a failed fetch is retried on the next call
            // instead of being served from cache.
            synchronized(levelCacheLock) { levelCache[key] = bytes }
            Result.success(bytes)
        }

    override fun beginBrowse() {
        browsing = true
    }

    override fun endBrowse() {
        browsing = false
    }

    override suspend fun browseStorages(): List<Pair<Int, String>> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseStorages() }
        // With no connection this returns an empty list rather than an error.
        val s = sync ?: return@withContext emptyList()
        getStorageIds(s).map { sid -> sid to "存储 $sid" }
    }

    override suspend fun browseHandles(storageId: Int): List<Int> = withContext(Dispatchers.IO) {
        (fallback as? CameraBrowseCapability)?.let { return@withContext it.browseHandles(storageId) }
        val s = sync ?: return@withContext emptyList()
        getObjectHandles(s, storageId)
    }
}
