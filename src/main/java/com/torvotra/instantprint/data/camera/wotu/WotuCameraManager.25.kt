package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.PhotoTakenTime
import com.torvotra.instantprint.data.camera.core.request.RequestQueue
import com.torvotra.instantprint.data.camera.core.request.RequestSchedulerActor
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WotuCameraManager(
    private val context: Context,
    /** 按需唤醒调度器以把缩略图请求晋升为原图下载。 */
    private val requestQueue: RequestQueue,
    private val requestScheduler: RequestSchedulerActor,
    /** 台账命中计数的共享引用（批量导入据此记录"本次命中跳过"）。 */
    private val ledgerHitCount: AtomicInteger,
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    companion object {
        /** USB 稳定读 ON 时，原图之间的冷却（ms）。 */
        private const val STABLE_READ_DELAY_MS = 150L
    }

    override suspend fun importBatch(
        handles: List<Int>,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // 把这些句柄的缩略图请求晋升，有变动则唤醒调度器。
        if (requestQueue.promoteThumbnail(handles.toSet()) > 0) requestScheduler.wake()

        var success = 0
        var fail = 0
        // 台账命中计数：以本批获取前的台账命中为基线，差量即本批命中跳过。
        val ledgerHitsBefore = ledgerHitCount.get()
        // USB 稳定读开关只读一次，开启时原图之间加冷却。
        val stableOn = LocalStorage(context).isUsbStableReadEnabled()
        handles.forEachIndexed { index, h ->
            val info = infoOf(h)
            // Without camera info the name falls back to CAM_<handle>.jpg and the size to 0, and
            // the photo id is built from these values.
            val name = info?.name ?: "CAM_$h.jpg"
            val size = info?.size ?: 0L
            val chosen = CameraPhoto(
                id = photoIdOf(h, name, size),
                remoteName = name,
                size = size,
                takenTime = PhotoTakenTime.resolve(null, info?.captureDate, 0L, System.currentTimeMillis()),
            )
            // 这里只递增进度与计数。
            val r = downloadPhoto(chosen)
            // A failed download is counted and the loop continues, so success + fail always equals
            // handles.size.
            if (r.isSuccess) success++ else fail++
            onProgress(index + 1, handles.size)
            // The cooldown runs only between downloads, never after the last one, so a batch of N
            // handles waits N-1 times (for example, 3 photos add 300 ms).
            if (stableOn && index < handles.lastIndex) delay(STABLE_READ_DELAY_MS)
        }

        // 收尾写盘一次（失败静默不阻断）。
        runCatching { getCheckpointStore().flushNow() }

        // 本次获取被台账命中跳过的张数，录一条 INFO 日志。
        val importSkipsByLedger = ledgerHitCount.get() - ledgerHitsBefore
        // The count is the change in the shared counter across this batch, so hits from before the
        // batch are excluded. The log is written only when at least one download was skipped.
        if (importSkipsByLedger > 0) log("批量导入: 账本命中跳过 ${importSkipsByLedger} 张（此前已读取过，未重复占用通道）", "INFO")
        success to fail
    }

    override suspend fun browseImport(handle: Int): Result<CameraPhoto> = withContext(Dispatchers.IO) {
        val info = infoOf(handle)
        val name = info?.name ?: "CAM_$handle.jpg"
        val size = info?.size ?: 0L
        val photo = CameraPhoto(
            id = photoIdOf(handle, name, size),
            remoteName = name,
            size = size,
            takenTime = PhotoTakenTime.resolve(null, info?.captureDate, 0L, System.currentTimeMillis()),
        )
        val d = downloadPhoto(photo)
        if (d.isSuccess) {
            val localPath = d.getOrNull()
            val localFile = localPath?.let { java.io.File(it) }
            // Unlike batch import, this uses EXIF and the file's mtime. A null path yields an
            // mtime of 0.
            val exifTime = PhotoTakenTime.resolve(
                localFile?.let { readExifTakenTag(it) },
                info?.captureDate,
                localFile?.lastModified() ?: 0L,
                System.currentTimeMillis(),
            )
            // 拍摄时间按落盘文件重新推断。
            Result.success(photo.copy(takenTime = exifTime, localPath = localPath, localReady = true))
        } else {
            Result.failure(d.exceptionOrNull() ?: Exception("import failed"))
        }
    }

}
