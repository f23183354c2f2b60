/*
 * Uploads a file to object storage in numbered parts using presigned per-part URLs, then asks the
 * backend to complete the multipart upload. Bytes come either from an in-memory compressed buffer
 * or from ranged reads of a content Uri, whose real size can shrink the declared total. Parts
 * already listed in completedParts with an ETag are counted without being uploaded again, so an
 * interrupted upload can resume. Each remaining part gets up to three attempts, and if all fail
 * the upload is aborted with the parts gathered so far. Progress is reported as a 0–100 percentage
 * after every part, and onCompleted runs only after the complete call succeeds.
 */
package com.torvotra.instantprint.data.remote

import android.content.Context
import android.net.Uri
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlin.math.min

internal suspend fun CoroutineScope.uploadMultipartToOss(
    credential: PresignUploadItem,
    alreadyCompleted: Boolean,
    compressedBytes: ByteArray?,
    totalSize: Long,
    context: Context?,
    uri: Uri?,
    albumId: Int,
    completedParts: Map<Int, String>,
    onProgress: ((Int) -> Unit)?,
    token: String,
    onCompleted: (suspend () -> Unit)?,
    onPartUploaded: ((MultipartPart) -> Unit)? = null
): Result<Unit> {
    return try {
        val uploadId = credential.uploadId
        val partCount = credential.partCount
        val partUrls = credential.partUrls
        // The credential must carry an upload id and exactly one URL per part, because the loop
        // below indexes partUrls by part index.
        if (uploadId.isNullOrBlank() || partCount <= 0 || partUrls.size != partCount) {
            return Result.failure(Exception("分片凭证不完整，请重试"))
        }
        // This returns before any size check or network call, so an already completed upload
        // succeeds even with no byte source.
        if (alreadyCompleted) {
            return Result.success(Unit)
        }
        // An empty or missing buffer falls back to the declared totalSize.
        var total = compressedBytes?.size?.toLong()?.takeIf { it > 0L } ?: totalSize
        // 从 Uri 读取时，以实际文件大小校正声明的大小
        if (compressedBytes == null && context != null && uri != null) {
            val actualTotal = runCatching {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
            }.getOrNull() ?: 0L
            if (actualTotal > 0L && actualTotal != total) {
                AppLogger.w(
                    "分片源文件大小不一致 album=$albumId file=${credential.originalName} " +
                        "declared=$total actual=$actualTotal"
                )
                // The smaller size wins, so reads never run past the real end of the file: a
                // declared 1,000 with an actual 900 becomes 900.
                total = min(total, actualTotal)
            }
        }
        if (total <= 0L) {
            return Result.failure(Exception("上传源大小无效"))
        }
        // Without a server part size, ceiling division is used: a total of 10,000,001 over 2 parts
        // gives 5,000,001 bytes each.
        val uploadChunkSize = credential.partSize
            .takeIf { it > 0L }
            ?: ((total + partCount - 1L) / partCount)
        val parts = mutableListOf<MultipartPart>()
        var uploadedBytes = 0L

        // 按序处理分片："已完成（有 ETag）"的分片直接入账并上报进度，其余分片上传
        for (index in 0 until partCount) {
            val partNumber = index + 1
            val start = index.toLong() * uploadChunkSize
            val end = minOf((index + 1).toLong() * uploadChunkSize, total)
            // Parts that start at or past the total are skipped, for example when the server part
            // size times the part count exceeds the file size.
            if (end <= start) continue
            val partLen = (end - start).toInt()
            val restored = completedParts[partNumber]
            if (!restored.isNullOrBlank()) {
                parts.add(MultipartPart(partNumber, restored))
                uploadedBytes += partLen.toLong() // 已上传：进度直接补齐
                onProgress?.invoke(((uploadedBytes * 100) / total).toInt().coerceIn(0, 100))
                continue
            }
            // 未上传：此刻才取字节块
            val chunk = if (compressedBytes != null) {
                compressedBytes.copyOfRange(
                    start.toInt().coerceIn(0, compressedBytes.size),
                    end.toInt().coerceIn(0, compressedBytes.size)
                )
            } else {
                PhotoLiveApi.readUriRange(context, uri, start, partLen)
                    ?: return Result.failure(Exception("本地文件读取失败"))
            }
            if (chunk.isEmpty()) {
                return Result.failure(Exception("分片 $partNumber 数据为空"))
            }
            var etag: String? = null
            var lastErr: Exception? = null
            var attempt = 0
            // There are three attempts in all, with a wait of 800 ms after the first failure and
            // 1,600 ms after the second.
            while (attempt < 3 && etag == null) {
                val resp = PhotoLiveApi.uploadToOssPart(
                    partUrls[index],
                    credential.contentType,
                    chunk,
                    null
                ) { uploadedEtag ->
                    onPartUploaded?.invoke(MultipartPart(partNumber, uploadedEtag))
                }
                if (resp.isSuccess) {
                    etag = resp.getOrNull()
                    attempt++
                    continue
                }
                val partFailure = resp.exceptionOrNull()
                // A receipt-persistence failure ends the upload at once, with no retry and no
                // abort.
                if (partFailure is UploadReceiptPersistenceException) {
                    return Result.failure(partFailure)
                }
                lastErr = partFailure as? Exception
                    ?: Exception("分片上传失败")
                attempt++
                if (attempt < 3) {
                    delay(800L * attempt)
                }
            }
            // Only exhausted retries trigger the abort, while read failures above return without
            // it.
            if (etag.isNullOrBlank()) {
                // 单片重试用尽：abort 后返回错误
                runCatching {
                    PhotoLiveApi.api.multipartAbort(
                        "Bearer $token",
                        albumId,
                        MultipartCompleteRequest(
                            credential.objectKey,
                            uploadId,
                            parts
                        )
                    )
                }
                return Result.failure(
                    lastErr ?: Exception("分片上传失败（第 $partNumber/${partCount} 片）")
                )
            }
            parts.add(MultipartPart(partNumber, etag))
            uploadedBytes += chunk.size.toLong()
            // The percentage uses integer division, so 5,000,001 of 10,000,001 bytes reports 50.
            onProgress?.invoke(((uploadedBytes * 100) / total).toInt().coerceIn(0, 100))
        }
        val complete = PhotoLiveApi.api.multipartComplete(
            "Bearer $token",
            albumId,
            MultipartCompleteRequest(
                credential.objectKey,
                uploadId,
                parts
            )
        )
        val body = complete.body()
        // Success requires an HTTP success, a body and a code of zero, and the body's msg is
        // preferred as the error text.
        if (!complete.isSuccessful || body == null || body.code != 0) {
            return Result.failure(Exception(body?.msg ?: "完成分片上传失败（${complete.code()}）"))
        }
        onCompleted?.invoke()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
