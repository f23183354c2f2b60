/*
 * Uploads one presigned photo from a batch to object storage and turns the outcome into a confirm
 * payload for the caller. A multipart credential goes through uploadMultipartToOss, reusing saved
 * multipart state from durableStore when it still matches the item, while any other credential is
 * sent as one PUT retried with linear backoff. Both paths pass a callback that adds a
 * processBatchReceipt entry to PhotoPendingConfirmStore, and progress is pushed to host between 40
 * and 97. Every failure records a user-facing message in directFailReasons under the credential's
 * original name and returns a null ConfirmUpload.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.ConfirmUpload
import com.torvotra.instantprint.data.remote.MultipartCompleteRequest
import com.torvotra.instantprint.data.remote.MultipartPart
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PresignUploadItem
import com.torvotra.instantprint.data.remote.UploadReceiptPersistenceException
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uploads one [credential] file to OSS (multipart with resume when presigned as
 * multipart, otherwise a single PUT with retry), publishing failures into
 * [directFailReasons]. Returns the credential's original name paired with the
 * confirm payload on success, or null on failure.
 */
internal suspend fun PhotoLiveUploadPipeline.uploadBatchItem(
    uploadBatch: List<PhotoLiveItem>,
    credential: PresignUploadItem,
    compressedBytesMap: Map<String, ByteArray>,
    albumId: Int,
    uploadLevel: String,
    token: String,
    context: Application,
    crc64Map: Map<String, String>,
    directFailReasons: MutableMap<String, String>,
    categorySnapshot: Int?,
    retouchMode: Boolean,
    forceUploadSnapshot: Boolean,
): Pair<String, ConfirmUpload?> {
    // A credential whose original name matches no item in the batch yields a null result without
    // any entry in directFailReasons.
    val item = uploadBatch.firstOrNull { it.filename == credential.originalName }
        ?: return credential.originalName to null
    try {
        // Progress starts at 40, byte progress below is scaled into 40..95, and success jumps to
        // 97.
        host.updateProgress(item.id, 40)
        val fileBytes = compressedBytesMap[item.filename]
        // Maps transfer percentage into the 40..95 band, clamping out-of-range input; for example
        // 50 gives 40 + 2750 / 100 = 67, and 100 gives 95.
        val onBytesProgress: (Int) -> Unit = { pct ->
            host.updateProgress(
                item.id,
                40 + ((pct.coerceIn(0, 100) * 55) / 100),
            )
        }

        host.updateItemPhase(item.id, UploadPhase.UPLOADING)
        markCheckpoint(albumId, item, "UPLOADING", uploadLevel)

        // 多段上传 byte-level 续传：已完成的分段会被跳过
        val resumeFileSize = if (fileBytes != null && fileBytes.size > 0) fileBytes.size.toLong() else item.size
        if (fileBytes != null && fileBytes.size.toLong() != item.size) {
            AppLogger.w("分片源大小不一致 album=$albumId file=${item.filename} item.size=${item.size} bytes=${fileBytes.size}")
        }
        // These change only when saved multipart state is resumed, and the final ConfirmUpload is
        // built from effectiveItemForConfirm.
        var effectiveItemForConfirm = credential
        var completedPartsSnapshot: Map<Int, String> = emptyMap()
        var resumeCompleted = false
        // Stays null unless the multipart path ran, and a null value is what routes control to the
        // single-PUT branch below.
        var multipartResult: Result<Any?>? = null
        if (credential.multipart) {
            val saved = withContext(Dispatchers.IO) { durableStore.loadMultipartState(albumId, item.id) }
            // 仅在同一源文件、分片信息完整且未超过 8 分钟时续传
            val resumedState = saved?.takeIf {
                // A record with a blank object key or upload ID, zero parts or fewer part URLs
                // than partCount fails this check, so the fresh credential is used and its state
                // saved instead.
                !it.objectKey.isBlank() &&
                    !it.uploadId.isBlank() &&
                    it.sourceFilename == item.filename &&
                    it.sourceSize == item.size &&
                    it.partCount > 0 &&
                    it.partUrls.size == it.partCount &&
                    System.currentTimeMillis() - it.updatedAt < 480000L
            }
            if (resumedState != null) {
                // Rebuilds the credential from the saved record with an empty upload URL and
                // multipart set, but keeps the fresh credential's originalName so the returned
                // pair and the crc64 lookup use the caller's key.
                effectiveItemForConfirm = PresignUploadItem(
                    resumedState.objectKey,
                    resumedState.filename,
                    credential.originalName,
                    resumedState.contentType,
                    "",
                    resumedState.publicUrl,
                    true,
                    resumedState.uploadId,
                    resumedState.partSize,
                    resumedState.partCount,
                    resumedState.partUrls,
                )
                completedPartsSnapshot = resumedState.completedParts
                resumeCompleted = resumedState.completed
                // 续传沿用旧 uploadId 时，放弃本次新签发的分片上传
                if (credential.uploadId != null && credential.uploadId != resumedState.uploadId) {
                    runCatching {
                        PhotoLiveApi.api.multipartAbort(
                            "Bearer $token",
                            albumId,
                            MultipartCompleteRequest(credential.objectKey, credential.uploadId, emptyList()),
                        )
                    }
                }
            } else {
                // Saving the fresh credential first lets a later run within the resume window pick
                // up this upload ID.
                withContext(Dispatchers.IO) { saveMultipartStateSafely(albumId, item, credential) }
            }
            // Each completed part's number and ETag are recorded through
            // durableStore.markMultipartPartCompleted as the upload proceeds.
            val partResult = PhotoLiveApi.uploadMultipartToOss(
                token,
                albumId,
                effectiveItemForConfirm,
                fileBytes ?: withContext(Dispatchers.IO) { readItemBytes(context, item) } ?: ByteArray(0),
                resumeFileSize,
                context,
                Uri.parse(item.uri),
                completedPartsSnapshot,
                resumeCompleted,
                onBytesProgress,
                { part: MultipartPart ->
                    durableStore.markMultipartPartCompleted(albumId, item.id, part.partNumber, part.etag)
                },
            ) {
                // The receipt is built from effectiveItemForConfirm, so when resuming it names the
                // saved object key rather than the freshly presigned one.
                PhotoPendingConfirmStore.add(
                    app,
                    listOf(
                        processBatchReceipt(albumId, this, crc64Map, categorySnapshot, retouchMode, uploadLevel, forceUploadSnapshot, item, effectiveItemForConfirm),
                    ),
                )
            }
            multipartResult = partResult
            if (partResult.isFailure) {
                val uploadErrorMessage = partResult.exceptionOrNull()?.message
                AppLogger.e("OSS 分片上传失败 album=$albumId file=${item.filename} err=${uploadErrorMessage}")
                // Clearing the saved state after a failure means the next attempt starts a new
                // multipart upload rather than resuming this one.
                withContext(Dispatchers.IO) { durableStore.clearMultipartState(albumId, item.id) }
            }
        }

        // 单次上传：一个 PUT，失败后按网络状况退避重试
        val uploadResult = multipartResult ?: run {
            // A missing local file is reported here with its own message and ends the item before
            // any PUT is made.
            val uploadBytes = fileBytes
                ?: withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(Uri.parse(item.uri))?.use { it.readBytes() }
                }
                ?: run {
                    directFailReasons[credential.originalName] = "本地文件已不存在，请重新选择照片"
                    return credential.originalName to null
                }
            var directRes = PhotoLiveApi.uploadToOss(
                credential.uploadUrl,
                credential.contentType,
                uploadBytes,
                onBytesProgress,
            ) {
                PhotoPendingConfirmStore.add(
                    app,
                    listOf(
                        processBatchReceipt(albumId, this, crc64Map, categorySnapshot, retouchMode, uploadLevel, forceUploadSnapshot, item, effectiveItemForConfirm),
                    ),
                )
            }
            // Weak networks get 4 attempts in 1500 ms steps, others 3 in 800 ms steps; a weak
            // network thus waits 1500, 3000 and 4500 ms between tries.
            val weakNetwork = uploadEngine.currentNetworkProfile().weak
            val retryBackoffMs = if (weakNetwork) 1500L else 800L
            val maxAttempts = if (weakNetwork) 4 else 3
            var attempt = 1
            // An UploadReceiptPersistenceException stops retries at once; the message for it below
            // reports the upload itself as done and only the saved recovery info as failed.
            while (directRes.isFailure && attempt < maxAttempts &&
                directRes.exceptionOrNull() !is UploadReceiptPersistenceException
            ) {
                // Backoff grows linearly with the attempt number rather than doubling.
                delay(attempt * retryBackoffMs)
                directRes = PhotoLiveApi.uploadToOss(
                    credential.uploadUrl,
                    credential.contentType,
                    uploadBytes,
                    onBytesProgress,
                ) {
                    PhotoPendingConfirmStore.add(
                        app,
                        listOf(
                            processBatchReceipt(albumId, this, crc64Map, categorySnapshot, retouchMode, uploadLevel, forceUploadSnapshot, item, effectiveItemForConfirm),
                        ),
                    )
                }
                attempt++
            }
            directRes
        }

        if (uploadResult.isSuccess) {
            host.updateProgress(item.id, 97)
            // The UPLOADED checkpoint is recorded only after the whole upload, multipart or
            // single, has succeeded.
            markCheckpoint(albumId, item, "UPLOADED", uploadLevel)
        } else {
            val directErr = uploadResult.exceptionOrNull()?.message
            AppLogger.e("OSS 直传失败 album=$albumId file=${item.filename} err=${directErr}")
            // The message is chosen in order: receipt-persistence failure first, then any error
            // message containing 403 as an expired signature, else a generic network failure.
            directFailReasons[credential.originalName] =
                if (uploadResult.exceptionOrNull() is UploadReceiptPersistenceException) {
                    "上传已完成，但保存恢复信息失败，请检查存储空间"
                } else if (directErr?.contains("403") == true) {
                    "直传签名失效，请重试"
                } else {
                    "上传直传失败，请检查网络后重传"
                }
            return credential.originalName to null
        }

        // effectiveItemForConfirm.originalName always equals credential.originalName, since
        // resumed credentials copy it; takenAt is null when dateTaken is not positive, and crc64
        // is null when the map has no entry.
        return effectiveItemForConfirm.originalName to ConfirmUpload(
            objectKey = effectiveItemForConfirm.objectKey,
            filename = effectiveItemForConfirm.filename,
            originalName = effectiveItemForConfirm.originalName,
            publicUrl = effectiveItemForConfirm.publicUrl,
            contentType = effectiveItemForConfirm.contentType,
            width = item.width,
            height = item.height,
            takenAt = if (item.dateTaken > 0) host.formatTakenAt(item.dateTaken) else null,
            crc64 = crc64Map[effectiveItemForConfirm.originalName],
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as an upload
        // failure.
        throw e
    } catch (e: Exception) {
        AppLogger.e("上传异常 album=$albumId file=${credential.originalName} err=${e.message}")
        // Other exceptions, including those from progress or checkpoint calls, become a message
        // from host.describeUploadFailure.
        directFailReasons[credential.originalName] = host.describeUploadFailure(throwable = e)
        return credential.originalName to null
    }
}
