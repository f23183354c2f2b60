/*
 * Resolves a camera photo to a local file path. If the photo's original file already exists on
 * disk, that path is returned. Otherwise the object is imported over the open MTP session into the
 * app's external files directory, with coarse progress reported (5, then 100) and the outcome
 * logged.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.model.CameraPhoto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MtpCameraManager.downloadPhoto(
        photo: CameraPhoto,
        onProgress: (progress: Int) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        // 1. 优先使用已存在的本地原图路径
        photo.originalPath?.also {
            if (File(it).exists()) return@withContext Result.success(it)
        }
        // 2. 回退到通过 MTP 从相机导入
        val mtp = mtpDevice ?: return@withContext Result.failure(Exception("相机未连接"))
        // The handle is the text after the last underscore, so "mtp_42" gives 42. A non-numeric
        // tail fails here, before any file work.
        val handle = photo.id.substringAfterLast("_").toIntOrNull()
            ?: return@withContext Result.failure(Exception("无效的照片 ID: ${photo.id}"))
        try {
            // Only the last path segment of the name is kept, and only if it ends in .jpg in any
            // letter case. Otherwise the id, with colons turned into underscores, plus ".jpg"
            // becomes the file name.
            val fileName = photo.name?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it.endsWith(".jpg", true) }
                ?: (photo.id.replace(":", "_") + ".jpg")
            val localFile = File(context.getExternalFilesDir(null), fileName)
            onProgress(5)
            val success = mtp.importFile(handle, localFile.absolutePath)
            onProgress(100)

            if (success) {
                log("✓ 照片已按需下载: $fileName", "SUCCESS")
                Result.success(localFile.absolutePath)
            } else {
                Result.failure(Exception("导入照片失败: $fileName"))
            }
        } catch (e: Exception) {
            log("按需下载异常: ${e.message}", "ERROR")
            Result.failure(e)
        }
    }
