/*
 * Downloads the update APK into app-specific storage and resumes from a partial ".part" file when
 * one exists. downloadApkFile gets its folder from apkDownloadDir and deletes older files that
 * share the name prefix. It then reuses a complete APK or a finished partial file if one is
 * present. Otherwise it makes a ranged request through the shared lazily built client and streams
 * the body into the partial file, reporting throttled progress. Finally it renames the partial
 * file to the final name. The network and file-writing part runs on Dispatchers.IO, so callers
 * must be inside a coroutine.
 */
package com.torvotra.instantprint.update

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Uses the platform's default certificate and hostname verification.
val updateHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
}

/**
 * Prefers the external app-specific "apk" folder and falls back to an "apk" folder in the internal
 * cache; throws, naming the first candidate, if neither exists or can be created.
 */
fun apkDownloadDir(context: Context): File {
    val candidates = listOfNotNull(
        context.getExternalFilesDir(null)?.let { File(it, "apk") },
        File(context.cacheDir, "apk"),
    )
    for (dir in candidates) {
        if (dir.exists() || dir.mkdirs()) return dir
    }
    throw IllegalStateException("无法创建下载目录: ${candidates.first().absolutePath}")
}

suspend fun downloadApkFile(
    context: Context,
    info: UpdateManager.UpdateInfo,
    onProgress: (Int, Long, Long) -> Unit,
): String {
    val downloadDir = apkDownloadDir(context)
    val targetFile = File(downloadDir, "考拉云传_${info.latestVersion}.apk")
    val tempFile = File(downloadDir, "考拉云传_${info.latestVersion}.apk.part")

    // 清理旧版本 APK（保留当前目标和临时文件）
    downloadDir.listFiles()?.forEach { file ->
        val name = file.name
        // Only files with the prefix are removed, so the current version's APK and its partial
        // download are kept for reuse or resume.
        if (name.startsWith("考拉云传_") && file != targetFile && file != tempFile) {
            file.delete()
        }
    }

    // 完整 APK 已存在 → 直接复用
    if (targetFile.exists()) {
        // When the size is unknown (zero or negative), any existing target file is accepted
        // without checking its length.
        if (info.updateSize <= 0L || targetFile.length() == info.updateSize) {
            Log.i("UpdateDownloader", "APK 已存在且完整，直接复用: ${targetFile.absolutePath}")
            return targetFile.absolutePath
        }
    }

    // .part 文件已完整 → 直接转存为 APK
    if (info.updateSize > 0L && tempFile.exists() && tempFile.length() == info.updateSize) {
        Log.i("UpdateDownloader", ".part 已完整，转正为 APK: ${tempFile.absolutePath}")
        if (targetFile.exists()) targetFile.delete()
        tempFile.renameTo(targetFile)
        return targetFile.absolutePath
    }

    // 需要继续下载
    val existingBytes = if (tempFile.exists()) tempFile.length() else 0L
    Log.i(
        "UpdateDownloader",
        "开始下载 APK: ${info.updateUrl}, 已下载: $existingBytes 字节",
    )
    withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder().url(info.updateUrl)
        if (existingBytes > 0) {
            requestBuilder.header("Range", "bytes=$existingBytes-")
        }
        updateHttpClient.newCall(requestBuilder.build()).execute().use { response ->
            val isAppend = response.code == 206
            if (response.code != 200 && response.code != 206) {
                throw RuntimeException("下载失败: HTTP ${response.code}")
            }
            val body = response.body ?: throw RuntimeException("下载响应体为空")
            val startOffset = if (isAppend) existingBytes else 0L
            val contentLength = body.contentLength()
            // Content-Length covers only the remaining bytes, so the offset is added back: 400 on
            // disk plus 600 remaining gives 1000. Without a length, the declared update size is
            // used.
            val totalBytes = if (contentLength > 0) contentLength + startOffset else info.updateSize
            body.byteStream().use { input ->
                FileOutputStream(tempFile, isAppend).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var downloaded = startOffset
                    var lastProgress = -1
                    var lastTime = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Long arithmetic before narrowing; 500 of 1000 bytes gives 50.
                        val progress = if (totalBytes > 0) {
                            (downloaded * 100 / totalBytes).toInt()
                        } else {
                            0
                        }
                        val now = SystemClock.elapsedRealtime()
                        // Reports only when the percent changes and 300 ms have passed, but 100 is
                        // reported at once; with no known total, only the first 0 is ever sent.
                        if (progress != lastProgress && (now - lastTime >= 300 || progress >= 100)) {
                            onProgress(progress, downloaded, totalBytes)
                            lastProgress = progress
                            lastTime = now
                        }
                    }
                }
            }
        }
    }
    Log.i(
        "UpdateDownloader",
        "APK 下载完成: ${tempFile.absolutePath}, 大小: ${tempFile.length()}",
    )
    // Clears any stale target before the rename; if the target still does not exist afterwards,
    // the partial file's path is returned.
    if (targetFile.exists()) targetFile.delete()
    tempFile.renameTo(targetFile)
    return if (targetFile.exists()) targetFile.absolutePath else tempFile.absolutePath
}
