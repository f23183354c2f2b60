/*
 * Extends MainViewModel with a suspend step that turns one CameraPhoto into a server print task,
 * keyed by uploadId for the view model's thumbnail and progress hooks. Bytes read and compressed
 * under the shared gate leave it as a raw/upload pair, and only the upload bytes are sized, sent
 * and logged against raw. The first presign entry supplies both the OSS URL and the objectKey that
 * the task request refers to, so presign, PUT and task creation must run in that order.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.remote.CreatePrintTaskRequest
import com.torvotra.instantprint.data.remote.ImageCompressor
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PresignFile
import com.torvotra.instantprint.data.remote.PresignRequest
import kotlinx.coroutines.sync.withPermit
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 单张照片走"申请凭证直传 OSS → 创建打印任务"上传：
 * 1) 在 [cloudPrintCompressGate] 的许可内读取并压缩原图，之后生成缩略图（失败时缩略图路径为 null）；
 * 2) 申请上传凭证 → PUT 直传 OSS（通过 [MainViewModel.reportCloudUploadPercent] 报进度）；
 * 3) 创建打印任务 → 返回任务 id（响应里没有 data 时为 null）。
 *
 * 任意一步失败返回 [Result.failure]；取消异常原样抛出。
 */
internal suspend fun MainViewModel.uploadCloudPhoto(
    cloudName: String,
    uploadId: Long,
    photo: CameraPhoto,
    token: String,
    albumId: Int?,
    safeCount: Int
): Result<Long?> {
    return try {
        // The permit is held only while reading and compressing, so network steps run outside the
        // gate; a null from the block becomes the file-missing failure.
        val (rawBytes, uploadBytes) = cloudPrintCompressGate.withPermit {
            val file = File(photo.originalPath ?: "")
            if (!file.exists()) return@withPermit null
            val raw = file.readBytes()
            // 压缩失败或没有结果时退回原图字节
            val compressed = try {
                val uri = Uri.fromFile(file)
                // Caps the longer edge at 4000 px and aims at 3 × 1024 × 1024 = 3,145,728 bytes; a
                // null result or any exception falls back to raw.
                ImageCompressor.compress(getApplication<Application>(), uri, maxEdge = 4000, targetBytes = (3L * 1024 * 1024))?.bytes
            } catch (e: Exception) {
                null
            } ?: raw
            raw to compressed
        } ?: return Result.failure(Exception("照片文件不存在"))
        // Logs only when sizes differ, e.g. 6,291,456 → 3,145,728 bytes prints 6144KB → 3072KB.
        if (uploadBytes.size != rawBytes.size) {
            addLog("已压缩原图 ${rawBytes.size / 1024}KB → ${uploadBytes.size / 1024}KB 后上传", LogType.INFO)
        }
        // Used for the presign request only; the PUT sends the contentType the server returns.
        val contentType = PhotoLiveApi.contentTypeFor(cloudName)

        // 缩略图：inSampleSize=8 解码、写文件，失败时路径记为 null，不影响主上传
        val thumbPath = try {
            // Decodes from the original file at 1/8 width and height, e.g. 6000×4000 → 750×500,
            // independent of the compressed bytes.
            val options = BitmapFactory.Options().apply { inSampleSize = 8 }
            val bmp = BitmapFactory.decodeFile(photo.originalPath ?: "", options)
            if (bmp == null) {
                null
            } else {
                // Putting uploadId in the name keeps concurrent uploads from overwriting each
                // other's thumbnail.
                val thumb = File(getApplication<Application>().cacheDir, "cloud_print_thumb_$uploadId.jpg")
                thumb.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 80, out) }
                bmp.recycle()
                thumb.absolutePath
            }
        } catch (e: Exception) {
            null
        }
        // Published before any network call, so the thumbnail can show while the upload is still
        // running.
        setCloudPrintThumb(uploadId, thumbPath)

        // 申请上传凭证
        val presignResponse = PhotoLiveApi.api.printTaskPresign(
            "Bearer $token",
            PresignRequest(files = listOf(
                PresignFile(cloudName, contentType, uploadBytes.size.toLong())
            ))
        )
        if (!presignResponse.isSuccessful) {
            val error = httpErrorMessage(presignResponse)
                ?: "申请上传凭证失败(${presignResponse.code()})"
            return Result.failure(Exception(error))
        }
        val presignBody = presignResponse.body()
        // Only one file was requested, so only the first entry is read; a missing body, data or
        // list falls back to the body's msg.
        val upload = presignBody?.data?.uploads?.firstOrNull()
            ?: return Result.failure(Exception(presignBody?.msg ?: "未获取到上传凭证"))

        // PUT 直传 OSS
        val ossResult = PhotoLiveApi.uploadToOss(
            upload.uploadUrl, upload.contentType, uploadBytes,
            onProgress = { pct -> reportCloudUploadPercent(uploadId, pct) }
        )
        if (ossResult.isFailure) {
            return Result.failure(ossResult.exceptionOrNull() ?: Exception("上传失败"))
        }

        // 创建打印任务
        val taskResponse = PhotoLiveApi.api.createPrintTask(
            "Bearer $token",
            CreatePrintTaskRequest(
                albumId,
                upload.objectKey,
                printCount = safeCount,
                photoFilename = cloudName
            )
        )
        if (!taskResponse.isSuccessful) {
            val error = httpErrorMessage(taskResponse)
                ?: "创建打印任务失败(${taskResponse.code()})"
            return Result.failure(Exception(error))
        }
        val taskBody = taskResponse.body()
        // HTTP success alone is not enough; the body's code must also equal 0.
        if (taskBody != null && taskBody.code == 0) {
            Result.success(taskBody.data?.id)
        } else {
            Result.failure(Exception(taskBody?.msg ?: "创建打印任务失败"))
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation is not turned into a
        // failure Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
