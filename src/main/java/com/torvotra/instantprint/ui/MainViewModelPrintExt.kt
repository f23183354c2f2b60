/*
 * Extends the main view model with reprinting and a reprint thumbnail cache. A reprint sends a
 * print request for a file by name. On success it plays the print animation from a cached bitmap
 * or preview, records the local reprint, evicts that file's cached entries and reloads the
 * operated-files list. A failure that looks like a 404 evicts the same entries. Thumbnails are
 * fetched on demand into two in-memory maps, mirrored into state flows as LinkedHashMap copies,
 * and saved to disk so the two load functions can restore them at startup.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvotra.instantprint.data.cache.CacheManager
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.repository.getPreviewByFilename
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * When the repository returns null, the map keeps its previous counts.
 */
private suspend fun refreshFaceCountMapBody(model: MainViewModel) {
    model.printRepository.getFileListWithFaceCount()?.let { map ->
        model._faceCountMap.value = map
    }
}

private suspend fun reprintBody(model: MainViewModel, filename: String, count: Int) {
    val result = model.printRepository.printByFilename(filename, count)
    result.onSuccess {
        model.addLog("补打成功: $filename x ${count}张", LogType.SUCCESS)
        model._toastMessage.value = "已发送补打 $filename ✕ ${count}张"

        // The animation thumbnail comes from the decoded bitmap first. It falls back to the
        // preview's image string when there is no bitmap or saving the bitmap yields null.
        val bitmap = model.reprintBitmapCache[filename]
        val thumbPath = if (bitmap != null) {
            model.savePrintAnimationThumbFromBitmap(bitmap, filename)
        } else null
        val preview = model.reprintPreviewCache[filename]
        val finalThumbPath = thumbPath ?: model.savePrintAnimationThumb(preview?.image, filename)
        model.emitPrintAnimation(filename, count, finalThumbPath)

        // The printed count comes from the current operated-files list, or 0 when the file is not
        // listed.
        val file = model._operatedFiles.value.find { it.fileName == filename }
        model.noteLocalReprint(filename, count, file?.printedCount ?: 0)

        // Eviction happens after the animation thumbnail is saved, since that save reads the
        // bitmap and the preview. The bitmap is removed from the map before it is recycled.
        CacheManager.imageCache.clearFilename(filename)
        model.reprintPreviewCache.remove(filename)
        model.reprintBitmapCache.remove(filename)?.let { bmp ->
            if (!bmp.isRecycled) { try { bmp.recycle() } catch (_: Exception) {} }
        }
        // Each flow gets a fresh copy, so it holds a snapshot that later edits to the cache maps
        // do not change.
        model._reprintPreviewFlow.value = LinkedHashMap(model.reprintPreviewCache)
        model._reprintBitmapFlow.value = LinkedHashMap(model.reprintBitmapCache)

        // loadOperatedFiles returns at once if a load is already running, so this reload can be
        // skipped.
        model._refreshTrigger.value++
        model.loadOperatedFiles()
    }
    result.onFailure { error ->
        model.addLog("补打失败: ${error.message}", LogType.ERROR)
        model._toastMessage.value = "补打失败: ${friendlyNetworkError(error)}"
        model._errorMessage.value = friendlyNetworkError(error)
        // The file is gone on the server: drop only this file's cached data
        if (error.message?.contains("Not Found") == true || error.message?.contains("404") == true) {
            model.addLog("补打文件不存在，缓存可能过期，仅刷新该文件缓存", LogType.WARNING)
            model.reprintPreviewCache.remove(filename)
            model.reprintBitmapCache.remove(filename)?.let { bmp ->
                if (!bmp.isRecycled) { try { bmp.recycle() } catch (_: Exception) {} }
            }
            CacheManager.imageCache.clearFilename(filename)
            model._reprintPreviewFlow.value = LinkedHashMap(model.reprintPreviewCache)
            model._reprintBitmapFlow.value = LinkedHashMap(model.reprintBitmapCache)
            model._refreshTrigger.value++
            model.loadOperatedFiles()
        }
    }
}

/** 从电脑端刷新「文件名 → 人脸数」表。 */
internal suspend fun MainViewModel.refreshFaceCountMap() = refreshFaceCountMapBody(this)

/** 补打一张已打印/已跳过的电脑照片 [count] 张（按文件名）。 */
fun MainViewModel.reprint(filename: String, count: Int) {
    // The flag is set before the coroutine starts. The finally block resets it even when the
    // reprint throws or the scope is cancelled.
    _isReprinting.value = true
    viewModelScope.launch {
        try {
            reprintBody(this@reprint, filename, count)
        } finally {
            _isReprinting.value = false
        }
    }
}

/** 拉取电脑端已操作（已打印/已跳过）文件列表；已有一次在跑时不重复发起。 */
internal fun MainViewModel.loadOperatedFiles() {
    // A finished or never-started job lets a new load launch; an active one makes this call do
    // nothing.
    if (loadOperatedFilesJob?.isActive == true) return
    loadOperatedFilesJob = viewModelScope.launch { fetchOperatedFiles(this@loadOperatedFiles) }
}

/** 取消在跑的一次，立即重新拉取已操作文件列表。 */
internal fun forceLoadOperatedFiles(model: MainViewModel) {
    // The running load is cancelled, so the newest request is the one that completes.
    model.loadOperatedFilesJob?.cancel()
    model.loadOperatedFilesJob = model.viewModelScope.launch { fetchOperatedFiles(model) }
}

private suspend fun fetchOperatedFiles(model: MainViewModel) {
    try {
        // With no api service, the fetch returns without logging.
        val resp = model.printRepository.apiService?.getOperated() ?: return
        val files = resp.body()
        // An unsuccessful response or a null body leaves the old list in place.
        if (resp.isSuccessful && files != null) {
            // 最新操作的排在前面
            model._operatedFiles.value = files.sortedByDescending { it.timestamp }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a forced reload ends the old coroutine instead of logging it
        // as a failure.
        throw e
    } catch (e: Exception) {
        model.addLog("获取已打印列表失败: ${e.message}", LogType.WARNING)
    }
}

/** 取一个已操作文件的预览并解码成位图，写入补打缓存（预览 + 位图）并落盘；失败返回 null。 */
internal suspend fun fetchReprintThumbnail(model: MainViewModel, fileName: String): MainViewModel.PreviewAndBitmap? {
    // A cached preview is reused only when its image text is not blank. Previews restored from
    // disk have blank images, so they are fetched again, passing 262144 to the repository call.
    val preview = model.reprintPreviewCache[fileName]?.takeIf { it.image.isNotBlank() }
        ?: model.printRepository.getPreviewByFilename(fileName, 262144).getOrNull()
        ?: return null
    // A recycled cached bitmap is ignored. Decoding runs on the Default dispatcher and keeps only
    // the text after "base64,"; a string without that marker is decoded whole. Any decode error
    // gives null.
    val bitmap = model.reprintBitmapCache[fileName]?.takeIf { !it.isRecycled } ?: withContext(Dispatchers.Default) {
        runCatching {
            val bytes = Base64.decode(preview.image.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
    // The preview is cached even when decoding failed, so the result may carry a null bitmap.
    model.reprintPreviewCache[fileName] = preview
    if (bitmap != null) model.reprintBitmapCache[fileName] = bitmap
    model._reprintPreviewFlow.value = LinkedHashMap(model.reprintPreviewCache)
    model._reprintBitmapFlow.value = LinkedHashMap(model.reprintBitmapCache)
    model.bumpReprintCacheVersion()
    // Every successful fetch rewrites both disk files on the IO dispatcher.
    withContext(Dispatchers.IO) { saveReprintCacheToFile(model) }
    return MainViewModel.PreviewAndBitmap(preview, bitmap)
}

/** 界面需要某个已操作文件的缩略图时调用：已缓存或正在取时不重复请求。 */
fun MainViewModel.loadReprintThumbnailIfPossible(fileName: String) {
    // Blank names and files that already hold a live bitmap are skipped.
    if (fileName.isBlank() || reprintBitmapCache[fileName]?.isRecycled == false) return
    // add returns false for a name already being fetched, which blocks duplicate requests. The
    // finally block frees the name whether the fetch succeeds, returns null or throws.
    if (!_connectionState.value.isConnected || !reprintThumbnailInflight.add(fileName)) return
    viewModelScope.launch {
        try {
            fetchReprintThumbnail(this@loadReprintThumbnailIfPossible, fileName)
        } finally {
            reprintThumbnailInflight.remove(fileName)
        }
    }
}

private val reprintCacheType = object : TypeToken<List<PrintPreview>>() {}.type

/** 补打预览缓存落盘：预览（不含图）写 [MainViewModel.reprintCacheFile]，缩略图存成 jpg 并在 [MainViewModel.reprintThumbFile] 记路径。 */
private fun saveReprintCacheToFile(model: MainViewModel) {
    try {
        // Both maps are snapshotted under their own locks before serializing.
        val previews = synchronized(model.reprintPreviewCache) { model.reprintPreviewCache.values.toList() }
        // Images are blanked before writing, so restored previews depend on the jpg files for
        // pictures.
        model.reprintCacheFile.writeText(Gson().toJson(previews.map { it.copy(image = "") }))
        val dir = File(model.getApplication<Application>().cacheDir, "reprint_thumbs").apply { mkdirs() }
        val paths = synchronized(model.reprintBitmapCache) { model.reprintBitmapCache.toMap() }
            .filterValues { !it.isRecycled }
            .mapValues { (name, bmp) ->
                val f = File(dir, name.replace(Regex("[^A-Za-z0-9._-]"), "_") + "_" + Integer.toHexString(name.hashCode()) + ".jpg")
                // An existing jpg is never rewritten, so a newer bitmap under the same name keeps
                // the old file.
                if (!f.exists()) f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
                f.absolutePath
            }
        // Any failure is swallowed, leaving whatever was already written.
        model.reprintThumbFile.writeText(Gson().toJson(paths))
    } catch (_: Exception) {
    }
}

/** 启动时读回补打预览缓存（文件名、打印次数等）。 */
internal fun MainViewModel.loadReprintCacheFromFile() {
    try {
        if (!reprintCacheFile.exists()) return
        val list: List<PrintPreview> = Gson().fromJson(reprintCacheFile.readText(), reprintCacheType) ?: return
        // Loaded entries overwrite in-memory ones by file name; a later duplicate in the list
        // wins.
        list.forEach { reprintPreviewCache[it.fileName] = it }
        _reprintPreviewFlow.value = LinkedHashMap(reprintPreviewCache)
    } catch (e: Exception) {
        addLog("读取补打缓存失败: ${e.message}", LogType.WARNING)
    }
}

/** 启动时读回补打缩略图位图。 */
internal fun MainViewModel.loadReprintThumbnailsFromDisk() {
    try {
        if (!reprintThumbFile.exists()) return
        val type = object : TypeToken<Map<String, String>>() {}.type
        val paths: Map<String, String> = Gson().fromJson(reprintThumbFile.readText(), type) ?: return
        paths.forEach { (name, path) ->
            BitmapFactory.decodeFile(path)?.let { reprintBitmapCache[name] = it }
        }
        _reprintBitmapFlow.value = LinkedHashMap(reprintBitmapCache)
        bumpReprintCacheVersion()
    } catch (e: Exception) {
        addLog("读取补打缩略图失败: ${e.message}", LogType.WARNING)
    }
}
