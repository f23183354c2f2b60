package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraObjectKey
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.request.RequestPriority
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WotuCameraManager(private val context: Context) : CameraManager,
    CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    private var connectedCamera: DiscoveredCamera? = null
    private var fallback: CameraManager? = null
    override var onPhotoError: ((String) -> Unit)? = null
    internal var sync: PtpCommandExecutor? = null

    @Volatile
    private var ledgerCameraKey: String = ""
    private val ledgerHitCount = AtomicInteger()
    internal var currentBrand: CameraBrand? = null
    private var importedHandles: MutableSet<Int> = mutableSetOf()
    private val panasonicHandleAttempts = mutableMapOf<Int, Int>()
    private val panasonicHandleCooldownUntil = mutableMapOf<Int, Long>()

    /** 下载 L3 原图，成功时返回本地文件路径。 */
    override suspend fun downloadPhoto(photo: CameraPhoto, onProgress: (Int) -> Unit): Result<String> =
        downloadLevel3(photo, RequestPriority.USER_INTERACTIVE, onProgress)

    private suspend fun downloadLevel3(
        photo: CameraPhoto,
        priority: RequestPriority,
        onProgress: (Int) -> Unit = {},
        handleOverride: Int? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        // 有 fallback 时交给它下载；否则走下面的进程内实现。
        fallback?.let { return@withContext it.downloadPhoto(photo, onProgress) }
        if (sync == null) return@withContext Result.failure(Exception("相机未连接"))
        val handle = handleOverride ?: handleOf(photo)
            ?: return@withContext Result.failure(Exception("无效句柄: ${photo.id}"))

        // 跨连接账本的相机键；未设置时按已连接相机解析。
        val ledgerKey = ledgerCameraKey.ifBlank { resolveLedgerCameraKey(connectedCamera) }
        // Uses the same blank-name fallback as the output file name, so the ledger key and the
        // file on disk match.
        val ledgerKeyObject = photo.name.ifBlank { "CAM_${handle}.jpg" }
        val objectKey = CameraObjectKey(ledgerKeyObject, photo.size)

        // 账本命中直接返回绝对路径；须核对本地文件存在且大小一致，否则作废该条并重新下载。
        runCatching { checkpointStore.find(ledgerKey, objectKey.uniqueId) }
            .getOrNull()
            ?.takeIf { it.completed }
            ?.let { cached ->
                val cachedFile = cached.localPath?.let { File(it) }
                // A totalBytes of zero or less is treated as unknown size, so the file only has to
                // exist.
                if (cachedFile != null && cachedFile.exists() &&
                    (cached.totalBytes <= 0 || cachedFile.length() == cached.totalBytes)
                ) {
                    // Clears retry and cooldown state, as a ledger hit counts as a completed
                    // download.
                    importedHandles.add(handle)
                    panasonicPendingHandles.remove(handle)
                    panasonicHandleAttempts.remove(handle)
                    panasonicHandleCooldownUntil.remove(handle)
                    onProgress(100)
                    val hits = ledgerHitCount.incrementAndGet()
                    // Logs only the first hit and every 50th after it (1, 50, 100, ...), so a
                    // large re-import does not flood the log.
                    if (hits == 1 || hits % 50 == 0) {
                        log("账本命中，跳过重复下载: ${cachedFile.name}（累计 ${hits} 张，跨连接已读过）", "INFO")
                    }
                    return@withContext Result.success(cachedFile.absolutePath)
                }
                // 账本说完成但磁盘不符 → 作废，走下方正常下载重拉
                runCatching { checkpointStore.remove(ledgerKey, objectKey.uniqueId) }
                log("账本记录与磁盘不符，作废并重新下载: ${photo.name}", "INFO")
            }

        // 从相机取 L3 原图。
        val result = coreApi.getObjectLevel3(handle, priority)
        if (!result.success) {
            if (currentBrand == CameraBrand.PANASONIC) {
                // Attempts accumulate per handle across calls. Failures one to three re-queue the
                // handle; from the fourth on it stays out until a success clears the count.
                val attempts = (panasonicHandleAttempts[handle] ?: 0) + 1
                panasonicHandleAttempts[handle] = attempts
                // Panasonic：失败不超过 3 次的句柄放回待处理集合重试。
                if (attempts <= 3) panasonicPendingHandles.add(handle)
            }
            val error = "L3 原图下载失败: ${result.error}"
            onPhotoError?.invoke(error)
            return@withContext Result.failure(Exception(error))
        }

        val camDir = File(context.cacheDir, "wotu_camera").apply { mkdirs() }
        val outFile = File(camDir, photo.name.ifBlank { "CAM_${handle}.jpg" })
        // A camera-supplied name containing ".." or a separator could resolve outside camDir.
        // Appending the separator also stops a sibling such as "wotu_camera2" from passing the
        // prefix test.
        if (!outFile.canonicalPath.startsWith(camDir.canonicalPath + File.separator)) {
            val error = "无效文件名: ${photo.name}"
            onPhotoError?.invoke(error)
            return@withContext Result.failure(Exception(error))
        }
        // The file is written before it is recorded in the ledger, so a completed entry never
        // points to an unwritten file.
        outFile.writeBytes(result.bytes)

        // 成功后才记入账本。
        runCatching { checkpointStore.markCompleted(ledgerKey, objectKey, outFile.absolutePath, result.bytes.size.toLong()) }

        importedHandles.add(handle)
        panasonicPendingHandles.remove(handle)
        panasonicHandleAttempts.remove(handle)
        panasonicHandleCooldownUntil.remove(handle)
        onProgress(100)
        log("下载完成: ${outFile.name} ${result.bytes.size} bytes", "SUCCESS")
        Result.success(outFile.absolutePath)
    }

}
