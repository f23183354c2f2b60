/*
 * Saves the camera photo list and the skipped list as JSON files and restores them once per
 * process, keeping only photos whose original file still exists. A save can run at once through
 * saveCameraPhotosToCache, or be debounced through scheduleCameraPhotosCacheSave, which keeps only
 * the latest pending write. The file also measures and clears photo pools for the storage page,
 * then prunes the in-memory list and saves it. It also reports the preview cache size.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

// 相机照片列表落盘的合并窗口：窗口内的多次变更只写一次
private const val PHOTO_CACHE_SAVE_DEBOUNCE_MS = 1_000L

/**
 * Gson needs the full generic type to read the JSON back as a List<CameraPhoto>.
 */
private val cameraPhotoListType = object : TypeToken<List<CameraPhoto>>() {}.type

private fun writePhotoList(file: File, photos: List<CameraPhoto>) {
    try {
        // Writing to a sibling .tmp file and then renaming it means a crash mid-write leaves the
        // old cache intact. If the rename fails, the text is copied over instead.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(Gson().toJson(photos))
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    } catch (_: Exception) {
    }
}

/**
 * A missing file, a read error or a parse failure all yield an empty list, so a bad cache only
 * loses the restore.
 */
private fun readPhotoList(file: File): List<CameraPhoto> = try {
    if (file.exists()) Gson().fromJson<List<CameraPhoto>>(file.readText(), cameraPhotoListType).orEmpty() else emptyList()
} catch (_: Exception) {
    emptyList()
}

/** 相机照片列表写入本地缓存文件（重启后由 [ensureCameraPhotosRestored] 读回）。 */
internal fun MainViewModel.saveCameraPhotosToCache() {
    photoCacheSaveAtMs = System.currentTimeMillis()
    writePhotoList(cameraPhotoCacheFile, _cameraPhotos.value)
}

/** 已跳过的相机照片列表写入本地缓存文件。 */
internal fun MainViewModel.saveSkippedCameraPhotosToCache() {
    writePhotoList(skippedCameraPhotosCacheFile, _skippedCameraPhotos.value)
}

/** 合并短时间内的多次变更，稍后在 IO 线程写一次相机照片缓存。 */
internal fun MainViewModel.scheduleCameraPhotosCacheSave() {
    // Cancelling the previous job restarts the one-second window. Three changes 200 ms apart
    // therefore write once, about 1 s after the last change.
    photoCacheSaveJob?.cancel()
    photoCacheSaveJob = viewModelScope.launch(Dispatchers.IO) {
        delay(PHOTO_CACHE_SAVE_DEBOUNCE_MS)
        saveCameraPhotosToCache()
    }
}

/**
 * 从本地缓存恢复相机照片与已跳过列表，每个进程只做一次；只恢复原图仍在磁盘上的照片，
 * 已在内存列表里的不重复加入。返回这次恢复（已开始的则返回它）。
 */
fun MainViewModel.ensureCameraPhotosRestored(): Job {
    // The stored job is returned even after it has finished, so a second call neither rereads the
    // files nor merges again.
    cameraPhotosRestore?.let { return it }
    return viewModelScope.launch(Dispatchers.IO) {
        val stillOnDisk = { p: CameraPhoto -> p.originalPath?.let { File(it).exists() } == true }
        val restored = readPhotoList(cameraPhotoCacheFile).filter(stillOnDisk)
        val skipped = readPhotoList(skippedCameraPhotosCacheFile).filter(stillOnDisk)
        if (restored.isNotEmpty()) {
            updateCameraPhotos { current ->
                val known = current.mapTo(HashSet()) { it.id }
                // Photos already in memory win by id. Restored copies only add ids that the live
                // list lacks.
                val fresh = restored.filter { it.id !in known }
                if (fresh.isEmpty()) null else current + fresh
            }
        }
        // The skipped list is restored only while the in-memory one is still empty, so it never
        // overwrites skips made since launch.
        if (skipped.isNotEmpty() && _skippedCameraPhotos.value.isEmpty()) _skippedCameraPhotos.value = skipped
        publishRestoredPhotoStates()
        if (restored.isNotEmpty() || skipped.isNotEmpty()) {
            addLog("已恢复相机照片 ${restored.size} 张，已跳过 ${skipped.size} 张", LogType.INFO)
        }
    }.also { cameraPhotosRestore = it }
}

/** 存储清理页：列出各照片池的照片数与占用（打印池附带根目录下的旧版遗留文件）。 */
fun MainViewModel.listPhotoPools(albumNames: Map<Int, String>): List<PhotoPoolInfo> {
    val app = getApplication<Application>()
    val legacy = PhotoPool.legacyRootFiles(app)
    // The print pool is listed when legacy files exist, even if its directory is absent. distinct
    // drops the duplicate when the pool was already among the existing keys.
    val keys = (PhotoPool.existingKeys(app) + if (legacy.isNotEmpty()) listOf(PhotoPool.KEY_PRINT) else emptyList()).distinct()
    return keys.map { key ->
        // 相册池只计相机照片列表记着的原图：相册行的清理（PhotoLiveViewModel.clearAlbumLocalPhotos）只删这些
        val tracked = _cameraPhotos.value.filter { it.poolKey == key }.mapNotNullTo(HashSet()) { p -> p.originalPath?.let { File(it).absolutePath } }
        // Non-album pools, where albumIdOf is null, count every photo file in their directory.
        val files = PhotoPool.photoFilesIn(PhotoPool.dirFor(app, key)).filter { PhotoPool.albumIdOf(key) == null || it.absolutePath in tracked }
        val withLegacy = if (key == PhotoPool.KEY_PRINT) files + legacy else files
        PhotoPoolInfo(
            key = key,
            displayName = PhotoPool.displayName(key, PhotoPool.albumIdOf(key)?.let { albumNames[it] }),
            photoCount = withLegacy.size,
            sizeBytes = withLegacy.sumOf { it.length() },
            hasLegacyFiles = key == PhotoPool.KEY_PRINT && legacy.isNotEmpty(),
        )
    }.filter { it.photoCount > 0 }
}

/**
 * 清理一个照片池（打印池可连同旧版遗留文件），[protectedNames] 中的文件保留。
 * 返回（是否完成, 删除张数），并把已删掉的照片移出相机照片列表。
 */
fun MainViewModel.clearPoolWithLegacy(key: String, includeLegacy: Boolean, protectedNames: Set<String>): Pair<Boolean, Int> = try {
    val app = getApplication<Application>()
    var removed = PhotoPool.deletePool(app, key, protectedNames)
    if (includeLegacy && key == PhotoPool.KEY_PRINT) {
        // A legacy file counts only when its delete succeeds, and protected names are left in
        // place.
        removed += PhotoPool.legacyRootFiles(app).count { it.name !in protectedNames && it.delete() }
    }
    // The dedup ledger is cleared only on a full clear. When some files are protected, its entries
    // stay.
    if (protectedNames.isEmpty()) photoDedupLedger.clearPool(key)
    updateCameraPhotos { current ->
        val kept = current.filter { it.poolKey != key || it.originalPath?.let { p -> File(p).exists() } == true }
        if (kept.size == current.size) null else kept
    }
    // The cache is written at once, not debounced, so the file matches the pruned list right away.
    saveCameraPhotosToCache()
    addLog("已清理照片池 ${PhotoPool.displayName(key)}：删除 $removed 张", LogType.INFO)
    true to removed
} catch (e: Exception) {
    addLog("清理照片池失败: ${e.message}", LogType.ERROR)
    false to 0
}

/** 电脑照片预览缓存：（张数, 约占 KB）。 */
fun MainViewModel.getPreviewCacheInfo(): Pair<Int, Int> {
    val indices = previewCacheManager.getCachedIndices()
    // base64 每 4 个字符约 3 字节
    val bytes = indices.sumOf { (previewCacheManager.get(it)?.image?.length ?: 0).toLong() } * 3 / 4
    return indices.size to (bytes / 1024).toInt()
}
