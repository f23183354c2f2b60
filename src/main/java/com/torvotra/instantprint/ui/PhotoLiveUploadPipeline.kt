/*
 * Uploads one batch of live photos and confirms them with the backend. processBatch compresses
 * each item, computes CRC64 values and drops local duplicates, asks for presigned credentials, and
 * uploads the file for each credential. It then sends one confirm call for the items that
 * uploaded. Outcomes go through fail, skip or the success loop, each adding 1 to current through
 * host.addCounters, and all view state changes go through Host. Checkpoints go to durableStore at
 * CONFIRMING and CONFIRMED. processBatchReceipt builds the pending-confirm record, and confirmed
 * object keys are removed from PhotoPendingConfirmStore.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.ConfirmUpload
import com.torvotra.instantprint.data.remote.ImageCompressor
import com.torvotra.instantprint.data.remote.PresignFile
import com.torvotra.instantprint.data.remote.PresignUploadItem
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 单项上传管线：压缩 → CRC64 查重 → presign → 直传 / 分片上传 OSS → confirm。
 * 每一步都写 checkpoint，直传成功后先落待确认回执，崩溃后由 ViewModel 补确认。
 * 状态与计数经 [Host] 回写到 ViewModel，管线本身不持有 UI 状态。
 */
internal class PhotoLiveUploadPipeline(
    val app: Application,
    val durableStore: PhotoLiveDurableStore,
    val uploadEngine: PhotoLiveUploadEngine,
    val host: Host,
) {
    /** ViewModel 一侧的回调。 */
    interface Host {
        fun items(): List<PhotoLiveItem>
        fun compressLevel(): String
        fun toast(message: String)
        fun addCounters(success: Int = 0, skipped: Int = 0, failed: Int = 0, current: Int = 0)
        fun updateItem(id: String, transform: (PhotoLiveItem) -> PhotoLiveItem)
        fun updateItemStatus(id: String, status: PhotoLiveUploadStatus, reason: String? = null)
        fun updateItemPhase(id: String, phase: UploadPhase)
        fun updateProgress(id: String, progress: Int)
        /**
         * This is suspending, so the pipeline waits for the album to be saved after the confirm
         * step.
         */
        suspend fun saveNow(albumId: Int)
        fun setRealnameRequired()
        fun rememberCloudCrc(crc: String?, awaitingRetouch: Boolean)
        fun cloudCrcs(dimension: String): Set<String>?
        fun classifyFailure(reason: String?): UploadFailureKind
        fun isRetryableFailure(kind: UploadFailureKind): Boolean
        fun describeUploadFailure(backendMsg: String? = null, backendCode: Int? = null, throwable: Throwable? = null): String
        fun parseErrorBodyMsg(resp: retrofit2.Response<*>): String?
        fun parseHttpErrorMessage(e: HttpException): String?
        fun formatTakenAt(epochMillis: Long): String
        fun photoLimitBytes(): Long
        /**
         * This receives the ids of a batch rejected at the original level, together with the level
         * to fall back to.
         */
        fun onOriginalQuotaExceeded(ids: List<String>, nextLevel: String)
    }

    /** 写上传 checkpoint（QUEUED / UPLOADING / UPLOADED / CONFIRMING / CONFIRMED）；写入失败忽略。 */
    fun markCheckpoint(albumId: Int, item: PhotoLiveItem, state: String, quality: String?) {
        // A failed write is only logged, and the upload goes on without that checkpoint.
        runCatching { durableStore.saveCheckpoint(albumId, item.id, state, quality) }
            .onFailure { AppLogger.w("checkpoint 写入失败 album=$albumId file=${item.filename} state=$state") }
    }

    /** 上传一批照片；每张照片的结果经 [host] 回写（成功 / 跳过 / 失败各计一次 current）。 */
    suspend fun processBatch(batch: List<PhotoLiveItem>, albumId: Int, token: String) {
        if (batch.isEmpty()) return
        val level = host.compressLevel()
        // A positive maxEdge turns on resizing in compressForUpload.
        val maxEdge = ImageCompressor.maxEdgeFor(level)
        val limitBytes = host.photoLimitBytes()
        val compressedBytesMap = mutableMapOf<String, ByteArray>()
        var uploadBatch = mutableListOf<PhotoLiveItem>()
        for (item in batch) {
            host.updateItemPhase(item.id, UploadPhase.COMPRESSING)
            val compressed = withContext(Dispatchers.IO) {
                compressForUpload(maxEdge > 0, app, item, maxEdge, ImageCompressor.targetBytesFor(level), limitBytes)
            }
            // Compressed bytes are keyed by filename and the item takes the new dimensions. If
            // compression fails but the file is within the limit, the original is uploaded. The
            // limit message divides by 1024*1024, so 20,971,520 bytes reads as 20MB.
            if (compressed != null) {
                compressedBytesMap[item.filename] = compressed.bytes
                uploadBatch += item.copy(width = compressed.width, height = compressed.height)
            } else if (item.size > limitBytes) {
                // 超过会员档位上限且压缩失败：不上传
                fail(item, "照片超过 ${limitBytes / (1024 * 1024)}MB 上传上限，且解码压缩失败")
            } else {
                uploadBatch += item
            }
        }
        if (uploadBatch.isEmpty()) return
        // Progress is set to 20 for every item still in the batch before CRC and presign.
        uploadBatch.forEach { host.updateItemPhase(it.id, UploadPhase.CHECKING); host.updateProgress(it.id, 20) }

        val crc64Map = mutableMapOf<String, String>()
        // CRC64 values are computed on IO into crc64Map, keyed by filename.
        withContext(Dispatchers.IO) { fillCrc64s(uploadBatch, app, compressedBytesMap, crc64Map) }
        uploadBatch = uploadBatch.filter { item ->
            val duplicate = findLocalDuplicate(listOf(item), crc64Map, this) ?: return@filter true
            AppLogger.i("本地查重命中 album=$albumId file=${item.filename} dup=${duplicate.filename}")
            skip(item)
            false
        }.toMutableList()
        if (uploadBatch.isEmpty()) return

        // These flags cover the whole batch. One item awaiting retouch makes the request ask for
        // "original", one duplicate override forces upload for all, and the category comes from
        // the first item.
        val retouchMode = uploadBatch.any { it.awaitingRetouch }
        val forceUploadSnapshot = uploadBatch.any { it.duplicateOverride }
        val categorySnapshot = uploadBatch.first().uploadCategoryId
        val files = uploadBatch.map { item ->
            PresignFile(
                filename = item.filename,
                contentType = item.contentType,
                size = compressedBytesMap[item.filename]?.size?.toLong() ?: item.size,
                crc64 = crc64Map[item.filename],
            )
        }
        val presign = try {
            // withNetworkRetry wraps the call, and anything still thrown fails every item in the
            // batch.
            uploadEngine.withNetworkRetry {
                requestPresign(token, albumId, files, if (retouchMode) "original" else null, level, forceUploadSnapshot)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = if (e is HttpException) host.describeUploadFailure(host.parseHttpErrorMessage(e), null, e)
            else host.describeUploadFailure(throwable = e)
            uploadBatch.forEach { fail(it, reason) }
            return
        }
        val presignBody = presign.body()
        val presignData = presignBody?.data
        // A non-2xx status, a missing body, a nonzero code or missing data all count as presign
        // failure.
        if (!presign.isSuccessful || presignBody == null || presignBody.code != 0 || presignData == null) {
            val code = presignBody?.code
            // 「原图」档位额度用尽：降到超高清并把本批重新排队
            if (level == "original" && code == 1009) {
                // The batch returns without counting its items here, so the host decides how they
                // are queued again.
                host.onOriginalQuotaExceeded(uploadBatch.map { it.id }, "super_hd")
                return
            }
            // The message comes from the body on a 2xx response and from the error body otherwise.
            val msg = if (presign.isSuccessful) presignBody?.msg else host.parseErrorBodyMsg(presign)
            val reason = host.describeUploadFailure(msg, code, if (presign.isSuccessful) null else HttpException(presign))
            // A real-name failure also sets the host's real-name flag before the items fail.
            if (host.classifyFailure(reason) == UploadFailureKind.REALNAME) host.setRealnameRequired()
            uploadBatch.forEach { fail(it, reason) }
            return
        }
        // 服务端查重跳过的照片
        presignData.skipped.forEach { skipped ->
            val item = uploadBatch.firstOrNull { it.filename == skipped.filename } ?: return@forEach
            host.rememberCloudCrc(crc64Map[item.filename], item.awaitingRetouch)
            skip(item)
        }

        val directFailReasons = mutableMapOf<String, String>()
        val confirmUploads = mutableMapOf<String, ConfirmUpload>()
        for (credential in presignData.uploads) {
            // A null upload means this credential did not produce a confirmable upload, and any
            // reason is left in directFailReasons.
            val (name, upload) = uploadBatchItem(
                uploadBatch, credential, compressedBytesMap, albumId, level, token, app, crc64Map,
                directFailReasons, categorySnapshot, retouchMode, forceUploadSnapshot,
            )
            if (upload != null) confirmUploads[name] = upload
        }
        val settled = presignData.skipped.map { it.filename }.toSet()
        // Items that neither uploaded nor were skipped by the server fail, using the recorded
        // reason or a generic one.
        uploadBatch.filter { it.filename !in confirmUploads && it.filename !in settled }.forEach { item ->
            fail(item, directFailReasons[item.filename] ?: "上传直传失败，请检查网络后重传")
        }
        if (confirmUploads.isEmpty()) return

        val confirming = uploadBatch.filter { it.filename in confirmUploads }
        confirming.forEach {
            host.updateItemPhase(it.id, UploadPhase.CONFIRMING)
            // The CONFIRMING checkpoint is written before the confirm call, so it is already on
            // disk if the call never returns.
            markCheckpoint(albumId, it, "CONFIRMING", level)
        }
        // uploads follows the order of confirming, and the server's photos are matched against
        // that order below.
        val uploads = confirming.map { confirmUploads.getValue(it.filename) }
        val confirm = try {
            uploadEngine.withNetworkRetry {
                requestConfirm(token, albumId, level, uploads, categorySnapshot, retouchMode, forceUploadSnapshot)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 待确认回执仍在 PhotoPendingConfirmStore 中，恢复流程会补确认
            confirming.forEach { fail(it, host.describeUploadFailure(throwable = e)) }
            return
        }
        val confirmBody = confirm.body()
        val confirmData = confirmBody?.data
        if (!confirm.isSuccessful || confirmBody == null || confirmBody.code != 0 || confirmData == null) {
            val msg = if (confirm.isSuccessful) confirmBody?.msg else host.parseErrorBodyMsg(confirm)
            // Unlike the presign path, no HttpException is passed for the description here.
            val reason = host.describeUploadFailure(msg, confirmBody?.code, null)
            if (host.classifyFailure(reason) == UploadFailureKind.REALNAME) host.setRealnameRequired()
            confirming.forEach { fail(it, reason) }
            return
        }
        // The server's failed entries become an objectKey-to-reason map.
        val failedKeys = confirmData.failed.associate { it.objectKey to it.reason }
        // Photos are paired by position among non-failed items: the nth non-failed item gets the
        // nth photo. If photos run out, the rest keep their previous remote id and url.
        val photos = confirmData.photos.iterator()
        for (item in confirming) {
            val upload = confirmUploads.getValue(item.filename)
            if (upload.objectKey in failedKeys) {
                fail(item, failedKeys[upload.objectKey] ?: "确认上传失败，请重试")
                continue
            }
            val photo = if (photos.hasNext()) photos.next() else null
            host.updateItem(item.id) {
                it.copy(
                    remotePhotoId = photo?.id ?: it.remotePhotoId,
                    remoteShowUrl = photo?.url ?: it.remoteShowUrl,
                    crc64 = upload.crc64 ?: it.crc64,
                    progress = 100,
                )
            }
            host.updateItemStatus(item.id, PhotoLiveUploadStatus.SUCCESS)
            host.rememberCloudCrc(upload.crc64, item.awaitingRetouch)
            markCheckpoint(albumId, item, "CONFIRMED", level)
            host.addCounters(success = 1, current = 1)
        }
        // This removes receipts for every objectKey sent in the confirm call, and a failed removal
        // is ignored.
        runCatching { PhotoPendingConfirmStore.remove(app, albumId, uploads.map { it.objectKey }.toSet()) }
        clearMultipartStates(confirming.map { it.id }, this, albumId)
        // The album is saved once, after all items in the batch are settled.
        host.saveNow(albumId)
    }

    private fun fail(item: PhotoLiveItem, reason: String) {
        // Every failure adds 1 to failed and 1 to current.
        host.updateItemStatus(item.id, PhotoLiveUploadStatus.FAILED, reason)
        host.addCounters(failed = 1, current = 1)
    }

    private fun skip(item: PhotoLiveItem) {
        // Progress is set to 100 first, so a skipped item shows as complete.
        host.updateItem(item.id) { it.copy(progress = 100) }
        host.updateItemStatus(item.id, PhotoLiveUploadStatus.SKIPPED)
        host.addCounters(skipped = 1, current = 1)
    }
}

/** 直传成功后落盘的待确认回执：崩溃或 confirm 失败后据此补确认。 */
internal fun processBatchReceipt(
    albumId: Int,
    pipeline: PhotoLiveUploadPipeline,
    crc: Map<String, String>,
    categorySnapshot: Int?,
    retouchMode: Boolean,
    uploadLevel: String,
    forceUploadMode: Boolean,
    item: PhotoLiveItem,
    credential: PresignUploadItem,
): PhotoPendingConfirmStore.Record = PhotoPendingConfirmStore.Record(
    albumId = albumId,
    objectKey = credential.objectKey,
    filename = credential.filename,
    originalName = credential.originalName,
    itemId = item.id,
    publicUrl = credential.publicUrl,
    contentType = credential.contentType,
    width = item.width,
    height = item.height,
    takenAt = if (item.dateTaken > 0) pipeline.host.formatTakenAt(item.dateTaken) else null,
    crc64 = crc[credential.originalName],
    categoryId = categorySnapshot,
    retouchStatus = if (retouchMode) "original" else null,
    compressLevel = uploadLevel,
    forceUpload = forceUploadMode,
    createdAt = System.currentTimeMillis(),
)
