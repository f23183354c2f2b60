package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import com.torvotra.instantprint.data.camera.liveview.LiveViewEngine
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WotuCameraManager(
    private val context: Context
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    /**
     * These lambdas read fields when called, so later changes to sync, fallback and liveViewLoaded
     * are seen by the engine.
     */
    override val liveViewEngine: LiveViewEngine = LiveViewEngine(
        acquire = { cameraScope },
        syncProvider = { sync },
        fallbackProvider = { fallback },
        backgroundLiveViewProvider = { cameraScope },
        isSonyBufferModeProvider = { isSonySonyBufferMode },
        waitWithProgress = { emitter, start, end, duration ->
            waitWithProgress(emitter, start, end, duration)
        },
        unloadLiveView = { liveViewLoaded = false },
        getLiveViewLoaded = { liveViewLoaded },
        setLiveViewLoaded = { liveViewLoaded = it },
        setWaitFlag = { isWaitingLiveView = it },
        log = { msg -> log(msg) },
        logError = { msg -> logError(msg) }
    )

    private var sync: PtpCommandExecutor? = null

    private var fallback: CameraManager? = null

    /** 非缓冲句柄连续取不到相机缩略图的次数；达到 2 次后本次连接内停止 L1。 */
    private var previewThumbFailStreak = 0
    /** Sony 缓冲句柄上 GetThumb 是否支持：null=未测；true=支持；false=不支持→不再尝试 L1。 */
    private var sonyBufferThumbSupported: Boolean? = null

    /**
     * 拍完先用相机侧缩略图（L1）在预览里刷出图：缩略图写入缓存目录后以其路径回调。
     * 取不到缩略图时只做计数/标记，本次连接内按条件停用 L1，原图下载不受影响。
     */
    private suspend fun emitPhotoPreview(handle: Int, photo: CameraPhoto, isBufferHandle: Boolean) {
        val cb = onPhotoPreviewCaptured ?: return
        // L1 自适应停止（不影响原图主流程）：
        if (isBufferHandle) {
            // A null value means untested, so the first buffer handle still probes GetThumb.
            if (sonyBufferThumbSupported == false) return
        } else {
            if (previewThumbFailStreak >= 2) return
        }
        // 1) 相机侧 GetThumb（后台优先级，1.5 秒超时）；有非空且不超过 512KB 的 JPEG 即回刷。
        val thumb = withTimeoutOrNull(1500L) {
            // Cancellation is rethrown so the 1.5-second timeout and outer cancellation still stop
            // the call. Any other failure becomes null and counts as a missing thumbnail.
            try { getCoreApi().getObjectLevel2(handle, RequestPriority.BACKGROUND) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        }.takeIf { it?.success == true }?.bytes
        // The 524288-byte limit is the 512 KB cap. Empty or larger thumbnails take the failure
        // path below.
        if (thumb != null && thumb.isNotEmpty() && thumb.size <= 524288) {
            if (isBufferHandle) sonyBufferThumbSupported = true
            previewThumbFailStreak = 0
            val path = runCatching {
                val dir = File(context.cacheDir, "wotu_camera_preview").apply { mkdirs() }
                trimPreviewCache(dir)
                val f = File(dir, "${photo.id}.jpg")
                f.writeBytes(thumb)
                f.absolutePath
            }.getOrNull() ?: return
            log("L1 缩略图先行: ${photo.name} ${thumb.size} bytes（原图继续下载）", "INFO")
            cb(photo.copy(localPath = path))
            return
        }
        // 2) 相机不支持/空缩略图：仅计数，原图下载/上传不受影响。
        //    Sony 缓冲句柄上确认不支持后本次连接内关 L1；非缓冲句柄连续两次取不到关 L1。
        if (isBufferHandle) {
            sonyBufferThumbSupported = false
            log("Sony 缓冲句柄不支持 GetThumb，本次连接内不再探测（不影响原图下载）", "WARNING")
        } else if (++previewThumbFailStreak == 2) {
            log("相机连续 2 次取不到缩略图（0x100A），本次连接内不再尝试 L1 先行（不影响原图下载与上传）", "WARNING")
        }
    }

    private fun trimPreviewCache(dir: File) {
        val files = dir.listFiles() ?: return
        if (files.size <= 400) return
        // Trimming starts only above 400 files and then deletes the oldest down to 200. For
        // example, 401 files means 201 are deleted.
        files.sortedBy { it.lastModified() }.take(files.size - 200).forEach { runCatching { it.delete() } }
    }

    override suspend fun getThumbnail_gIAlu_s(photo: CameraPhoto): Result<ByteArray> = withContext(Dispatchers.IO) {
        // When a fallback manager exists, it serves all thumbnails, and sync is not consulted.
        fallback?.let { return@withContext it.getThumbnail_gIAlu_s(photo) }
        sync ?: return@withContext Result.failure(Exception("相机未连接"))
        val handle = handleOf(photo) ?: return@withContext Result.failure(Exception("无效句柄"))
        // 先向相机取 L2 缩略图；取不到时由已缓存的 L3 原图在本地降采样兜底。
        val thumb = getCoreApi().getObjectLevel2(handle, RequestPriority.USER_INTERACTIVE)
        if (thumb.success) return@withContext Result.success(thumb.bytes)
        generateThumbnailLocally(handle)?.let { Result.success(it) }
            ?: Result.failure(Exception("L2 缩略图取不到，且无 L3 可本地兜底"))
    }

    /**
     * L2 兜底：由已缓存的 L3 原图字节降采样成缩略图 JPEG。
     * inJustDecodeBounds 量尺算 inSampleSize（2 的幂，长边不低于 640）→ decode → 以 JPEG q85 重新编码返回。
     * 无 L3 或解码任一步失败返回 null。
     */
    private fun generateThumbnailLocally(handle: Int): ByteArray? {
        // The key must match the "handle@level" form used by levelCache, at the ORIGINAL level.
        val raw = synchronized(levelCacheLock) { levelCache["$handle@${CameraObjectLevel.ORIGINAL.level}"] } ?: return null
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, opt)
            val maxSide = max(opt.outWidth, opt.outHeight)
            // A failed bounds decode leaves non-positive sizes, so there is no L3 image to sample.
            if (maxSide <= 0) return null
            var sample = 1
            // Halve until one more halving would drop the long side below 640. For example, 4000
            // px gives sample 4 (about 1000 px), because 4000/8 = 500.
            while (maxSide / (sample * 2) >= 640) sample *= 2
            val option2 = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, option2) ?: return null
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            // The bitmap is recycled only after compress has finished writing to the stream.
            bmp.recycle()
            val bytes = baos.toByteArray()
            log("L2 本地兜底: 由 L3 生成缩略图 ${bytes.size} bytes（handle=0x${handle.toString(16)}）", "INFO")
            bytes
        } catch (e: Exception) {
            log("L2 本地兜底失败: ${e.message}", "WARNING")
            null
        }
    }

    private suspend fun waitWithProgress(
        emitter: TransferProgressEmitter,
        completed: Int,
        total: Int,
        estimatedUnitDurationMs: Long
    ) = emitter.waitWithProgress(
        isActive = { currentCoroutineContext().isActive },
        completed = completed,
        total = total,
        estimatedUnitDurationMs = estimatedUnitDurationMs
    )

    override suspend fun triggerCapture_IoAF18A(): Result<CameraPhoto> {
        if (!liveViewEngine.isActive()) return triggerCaptureInner_IoAF18A()
        // 取景进行中：拍摄期间暂停取景，结束后无论成败都恢复
        liveViewEngine.pauseForCapture()
        return try {
            triggerCaptureInner_IoAF18A()
        } finally {
            liveViewEngine.resumeAfterCapture()
        }
    }

}
