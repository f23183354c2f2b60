/*
 * Extension functions that read photos held on the computer over the LAN, print or skip them
 * there, and push phone photos to it for printing. Count and version come first, then previews are
 * fetched by index and kept in previewCacheManager. Print and skip also read previewCacheManager
 * for a file name when _serverFileNames has none for that index. Print, skip and the two upload
 * paths each check _connectionState, set a busy flag (_isPrinting or _isTransferring), launch on
 * viewModelScope and clear the flag in finally. They report through addLog and _toastMessage, and
 * after a success they save a small JPEG under the cache directory for the print animation.
 */
package com.torvotra.instantprint.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.ComputerSkippedFile
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PhotoLifecycleStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.UUID

// ==================== 电脑端（LAN）照片：总数、预览、打印、跳过 ====================

/** 从电脑端读取照片总数与版本，并取该版本的文件列表（轮询只在版本变化后再取）；成功返回 true。 */
internal suspend fun MainViewModel.loadTotalPhotosSync(): Boolean {
    // The result is handled twice, once for success and once for failure, and its success flag is
    // what the caller gets back.
    val result = printRepository.getTotal()
    result.onSuccess { data ->
        _totalPhotos.value = data.total
        // A version of 0 or below is ignored, so a response without a version leaves the last
        // known serverVersion in place.
        if (data.version > 0) serverVersion = data.version
        // A blank name from the server never replaces a known computer name, and an unchanged name
        // skips the copy.
        if (data.computerName.isNotBlank() && _connectionState.value.computerName != data.computerName) {
            _connectionState.value = _connectionState.value.copy(computerName = data.computerName)
        }
        // Inside this function the file list is requested on every successful call with a positive
        // total. A total of 0 skips the request and leaves whatever updateServerFileNames last
        // stored.
        if (data.total > 0) updateServerFileNames(printRepository.getFilelist())
    }
    // On failure _totalPhotos keeps its previous value and the caller sees false.
    result.onFailure { e -> addLog("获取照片总数失败: ${e.message}", LogType.WARNING) }
    return result.isSuccess
}

/** 首屏预加载：当前索引先载，再往后 [MainViewModel.PRELOAD_AHEAD] 张、往前 [MainViewModel.PRELOAD_BEHIND] 张；同一时刻只跑一份。 */
internal suspend fun MainViewModel.preloadInitial() {
    // preloadGate is a non-blocking single-flight lock. A second caller returns at once instead of
    // waiting, so only one preload pass runs at a time.
    if (!preloadGate.compareAndSet(false, true)) return
    // The owning Job is stored in two places so other code can tell which coroutine holds the
    // gate. It is null if the calling context carries no Job.
    val job = currentCoroutineContext()[Job]
    preloadGateOwner.set(job)
    preloadOwnerJob = job
    _isPreloading.value = true
    try {
        val total = _totalPhotos.value
        // With nothing to load this returns, but the finally block still clears _isPreloading and
        // reopens the gate.
        if (total <= 0) return
        // The current index is clamped into range. For example, index 12 with total 10 starts at
        // 9.
        val start = _currentIndex.value.coerceIn(0, total - 1)
        preloadInitialStep2(this, start)
        // The first image is shown only if the user is still on that index once it has loaded.
        previewCacheManager.get(start)?.let { if (_currentIndex.value == start) _currentPreview.value = it }
        // The ahead range is capped at total - 1. With start 5 and total 8, it covers 6..7
        // whenever PRELOAD_AHEAD is 2 or more. At the last index the range is empty.
        for (i in start + 1..minOf(total - 1, start + PRELOAD_AHEAD)) preloadInitialStep3(this, i)
        // The behind range stops just before start, and at start 0 it is empty.
        for (i in maxOf(0, start - PRELOAD_BEHIND) until start) preloadInitialStep3(this, i)
        refreshCacheCount()
        bumpCacheVersion()
    } finally {
        // Owner fields are reset before the gate reopens, so a new preload cannot start while they
        // still point at this job. compareAndSet clears the owner only if it is still this job.
        _isPreloading.value = false
        preloadGateOwner.compareAndSet(job, null)
        preloadOwnerJob = null
        preloadGate.set(false)
    }
}

/** 显示指定索引的预览：有缓存直接用，否则（或 [force]）向电脑端取。 */
fun MainViewModel.loadPreview(index: Int, force: Boolean = false, animate: Boolean = false) {
    // Negative indices are ignored without touching _currentIndex.
    if (index < 0) return
    // The index is set before any fetch, so a slower response for an earlier index can be
    // recognised as stale and not displayed.
    _currentIndex.value = index
    // force bypasses only the cache read. The fetched preview still replaces the cache entry.
    val cached = if (force) null else previewCacheManager.get(index)
    if (cached != null) {
        _currentPreview.value = cached
        return
    }
    viewModelScope.launch {
        if (animate) _previewAnimating.value = true
        _isLoading.value = true
        try {
            printRepository.getPrintPreview(index, force = force)
                .onSuccess { preview ->
                    previewCacheManager.put(index, preview)
                    // A late response for an index the user has left is cached but not shown.
                    if (_currentIndex.value == index) _currentPreview.value = preview
                    // Preview responses can only move serverVersion forward, never back.
                    if (preview.version > 0 && preview.version > serverVersion) serverVersion = preview.version
                    refreshCacheCount()
                }
                .onFailure { e -> addLog("加载预览失败（#$index）: ${e.message}", LogType.WARNING) }
        } finally {
            // Both flags are cleared on success, failure or cancellation. _previewAnimating is
            // reset even when animate was false.
            _isLoading.value = false
            _previewAnimating.value = false
        }
    }
}

/** 电脑端「已跳过」文件列表。 */
fun MainViewModel.loadComputerSkippedFiles() {
    viewModelScope.launch {
        try {
            // A null apiService ends the job quietly with no log.
            val resp = printRepository.apiService?.getSkippedFiles() ?: return@launch
            val body = resp.body()
            // A non-2xx response or an empty body leaves the previous list in place.
            if (!resp.isSuccessful || body == null) return@launch
            // The body is an untyped map. Entries that are not maps or have no string filename are
            // dropped, and a missing size, date or code defaults to 0, 0.0 or an empty string.
            _computerSkippedFiles.value = (body["files"] as? List<*>).orEmpty().mapNotNull { item ->
                val m = item as? Map<*, *> ?: return@mapNotNull null
                val name = m["filename"] as? String ?: return@mapNotNull null
                ComputerSkippedFile(
                    filename = name,
                    size = (m["size"] as? Number)?.toLong() ?: 0L,
                    date = (m["date"] as? Number)?.toDouble() ?: 0.0,
                    code = m["code"] as? String ?: "",
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being logged
            // as a failure by the catch below.
            throw e
        } catch (e: Exception) {
            addLog("获取跳过列表失败: ${e.message}", LogType.WARNING)
        }
    }
}

/**
 * 电脑照片直接打印 [count] 张。成功后记下 [MainViewModel.pendingPrintRecovery]：5 秒后电脑端版本仍未变化时，
 * 自动刷新会重读电脑端文件列表。
 */
fun MainViewModel.print(count: Int, index: Int) {
    // The connection is checked before any state changes, so _isPrinting is never set while
    // offline.
    if (!_connectionState.value.isConnected) {
        _toastMessage.value = "未连接电脑"
        addLog("打印失败：未连接电脑", LogType.WARNING)
        return
    }
    // The server file list is preferred and the cached preview's name is the fallback. The name
    // may be null, in which case only the index identifies the photo.
    val fileName = _serverFileNames.value.getOrNull(index) ?: previewCacheManager.get(index)?.fileName
    _isPrinting.value = true
    viewModelScope.launch {
        try {
            // serverVersion is captured before the request and stored in the recovery record, so a
            // later check can tell whether the computer's version has moved since.
            val versionBefore = serverVersion
            // A null apiService gives a null response, which falls to the failure branch as "HTTP
            // -". Each call sends a new random requestId.
            val resp = printRepository.apiService?.print(
                index = index, filename = fileName, count = count, requestId = UUID.randomUUID().toString()
            )
            val result = resp?.body()
            // Success needs a 2xx response, a body and success == true all at once.
            if (resp != null && resp.isSuccessful && result?.success == true) {
                val name = fileName ?: previewCacheManager.get(index)?.fileName.orEmpty()
                addLog("打印成功: $name x ${count}张", LogType.SUCCESS)
                _toastMessage.value = "已发送打印 ✕ ${count}张"
                markServerFilePrinted(name)
                // The thumbnail comes from the cached preview image. If there is none,
                // savePrintAnimationThumb returns null and the animation gets no thumbnail.
                emitPrintAnimation(name, count, savePrintAnimationThumb(previewCacheManager.get(index)?.image, name))
                // Recovery is armed only when a name is known. A blank name skips it.
                if (name.isNotBlank()) {
                    pendingPrintRecovery = MainViewModel.PendingPrintRecovery(name, index, versionBefore, System.currentTimeMillis())
                }
                // this@print passes the view model, because inside launch `this` is the
                // CoroutineScope.
                forceLoadOperatedFiles(this@print)
            } else {
                // The server message is preferred. A blank or missing message falls back to the
                // status, e.g. "HTTP 500", or "HTTP -" when there is no response.
                reportLanCommandFailure("打印", result?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${resp?.code() ?: "-"}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The log keeps the raw exception message, while the toast shows the friendlier text
            // from friendlyNetworkError.
            reportLanCommandFailure("打印", e.message.toString(), friendlyNetworkError(e))
        } finally {
            _isPrinting.value = false
        }
    }
}

/** 跳过一张电脑照片（电脑端移入已跳过，不打印）。 */
fun MainViewModel.skip(index: Int) {
    // Unlike print, going offline here only shows a toast and writes no log.
    if (!_connectionState.value.isConnected) {
        _toastMessage.value = "未连接电脑"
        return
    }
    val fileName = _serverFileNames.value.getOrNull(index) ?: previewCacheManager.get(index)?.fileName
    // Skip shares the _isPrinting flag with print, so UI bound to it treats both as the same busy
    // state.
    _isPrinting.value = true
    viewModelScope.launch {
        try {
            val resp = printRepository.apiService?.skip(index = index, filename = fileName)
            val result = resp?.body()
            if (resp != null && resp.isSuccessful && result?.success == true) {
                addLog("已跳过: ${fileName ?: "#$index"}", LogType.INFO)
                _toastMessage.value = "已跳过"
                // loadComputerSkippedFiles launches its own coroutine, so this one can finish
                // before the skipped list refreshes.
                forceLoadOperatedFiles(this@skip)
                loadComputerSkippedFiles()
            } else {
                reportLanCommandFailure("跳过", result?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${resp?.code() ?: "-"}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportLanCommandFailure("跳过", e.message.toString(), friendlyNetworkError(e))
        } finally {
            _isPrinting.value = false
        }
    }
}

/** 打印/跳过失败：日志记原因，提示给用户看的说法（默认同原因）。 */
private fun MainViewModel.reportLanCommandFailure(action: String, reason: String, shown: String = reason) {
    addLog("${action}失败: $reason", LogType.ERROR)
    _toastMessage.value = "${action}失败: $shown"
}

/** 以 multipart（字段 photo）POST 文件，名为照片自己的名字 [name]（修图版文件名不外传），返回（状态码, 请求摘要, 响应体）。 */
internal suspend fun MainViewModel.postPhotoMultipart(url: String, file: File, name: String): Triple<Int, String, String> =
    withContext(Dispatchers.IO) {
        // There is one form field named "photo" with type image/jpeg. The filename sent is name,
        // never file.name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, file.asRequestBody("image/jpeg".toMediaType()))
            .build()
        // execute blocks, which is why this runs on Dispatchers.IO, and use closes the response.
        // The summary size uses integer division, e.g. 2,560,000 bytes shows as 2500KB.
        httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { resp ->
            Triple(resp.code, "POST $name(${file.length() / 1024}KB)", resp.body?.string().orEmpty())
        }
    }

/** 相机照片上传到电脑端合成打印 [count] 张；成功后记账、播动画并记录生命周期。 */
fun MainViewModel.uploadPhotoToMac(
    count: Int,
    page: Int,
    albumId: Int? = null,
    albumName: String? = null,
    photos: List<CameraPhoto>? = null,
    isCameraPhoto: Boolean = false,
) {
    // An explicit photos list wins over _cameraPhotos. An out-of-range page falls back to the last
    // captured photo, and only when both are missing is nothing uploaded.
    val list = photos ?: _cameraPhotos.value
    val photo = list.getOrNull(page) ?: _lastCapturedPhoto.value
    if (photo == null) {
        _toastMessage.value = "没有可上传的照片，请先拍摄"
        addLog("没有可上传的照片（索引=$page）", LogType.WARNING)
        return
    }
    // This connection snapshot is taken once, and its serverUrl is used even if the connection
    // changes before the upload runs.
    val state = _connectionState.value
    if (!state.isConnected) {
        _toastMessage.value = "未连接电脑"
        addLog("上传失败：未连接电脑", LogType.WARNING)
        return
    }
    // The count is clamped to 1..20, so 0 becomes 1 and 50 becomes 20. Logs, the upload and the
    // records all use this clamped value.
    val safeCount = count.coerceIn(1, 20)
    _isPrinting.value = true
    viewModelScope.launch {
        try {
            addLog("[LAN链路] ③上传 ${photo.name} → 电脑（打印 $safeCount 张${if (albumName != null) "，回传《$albumName》" else ""}）", LogType.INFO)
            // The result is a Result whose success body is decoded by buildUploadResult into the
            // server filename, file size and thumbnail path.
            uploadPhotoToMacResult(photo, state.serverUrl, safeCount, albumId)
                .onSuccess { body ->
                    val (serverFilename, size, thumb) = buildUploadResult(photo, body, this@uploadPhotoToMac)
                    // Only uploads flagged as camera photos emit a LAN print result for the photo
                    // id.
                    if (isCameraPhoto) emitLanPrintResult(photo.id, safeCount)
                    emitPrintAnimation(serverFilename, safeCount, thumb)
                    noteLanComposite(photo.id, serverFilename, photo.name, thumb)
                    photoLifecycleRepository.add(
                        PhotoLifecycleRecord(
                            phoneUploadName = serverFilename,
                            requestedCount = safeCount,
                            status = PhotoLifecycleStatus.UPLOADED,
                            fileSizeBytes = size,
                            uploadResponse = body,
                        )
                    )
                    // The whole list is republished from the repository so observers see the new
                    // record.
                    _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
                    addLog("✅ 已上传到电脑: $serverFilename（打印 $safeCount 张）", LogType.SUCCESS)
                    _toastMessage.value = "已上传到电脑（$safeCount 张）"
                }
                .onFailure { e ->
                    addLog("❌ 上传到电脑失败: ${e.message}", LogType.ERROR)
                    _toastMessage.value = "上传失败: ${friendlyNetworkError(e)}"
                }
        } finally {
            // _isPrinting is set before launch and cleared here on every outcome.
            _isPrinting.value = false
        }
    }
}

/** 已跳过的相机照片改为打印：上传到电脑端（替换原跳过项），成功后移出跳过列表。 */
fun MainViewModel.uploadSkippedPhoto(photo: CameraPhoto, count: Int) {
    val state = _connectionState.value
    if (!state.isConnected) {
        _toastMessage.value = "未连接电脑"
        addLog("上传失败：未连接电脑", LogType.WARNING)
        return
    }
    // The same clamp to 1..20 applies as in uploadPhotoToMac.
    val safeCount = count.coerceIn(1, 20)
    viewModelScope.launch {
        // Unlike uploadPhotoToMac, the busy flag here is _isTransferring and it is set inside the
        // coroutine.
        _isTransferring.value = true
        try {
            uploadSkippedPhotoResult(photo, state.serverUrl, safeCount)
                .onSuccess { body ->
                    val (newName, _, thumb) = readSkippedPhotoInfo(photo, body)
                    // The photo leaves the skipped list, matched by id, only after a successful
                    // upload. A failure leaves it listed.
                    _skippedCameraPhotos.value = _skippedCameraPhotos.value.filterNot { it.id == photo.id }
                    // The shortened list is written to the cache so a restart does not bring the
                    // photo back.
                    saveSkippedCameraPhotosToCache()
                    emitLanPrintResult(photo.id, safeCount)
                    emitPrintAnimation(newName, safeCount, thumb)
                    noteLanComposite(photo.id, newName, photo.name, thumb)
                    addLog("✅ 已跳过照片改为打印: ${photo.name} → $newName（$safeCount 张）", LogType.SUCCESS)
                    _toastMessage.value = "已提交打印（$safeCount 张）"
                }
                .onFailure { e ->
                    addLog("❌ 已跳过照片上传失败: ${e.message}", LogType.ERROR)
                    _toastMessage.value = "上传失败: ${friendlyNetworkError(e)}"
                }
        } finally {
            _isTransferring.value = false
        }
    }
}

// ==================== 打印动画缩略图 ====================

private fun MainViewModel.printAnimationThumbFile(name: String): File {
    // Thumbnails live in cacheDir/print_anim, and the directory is created on demand.
    val dir = File(getApplication<android.app.Application>().cacheDir, "print_anim").apply { mkdirs() }
    // Characters other than A-Z, a-z, 0-9, dot, underscore and hyphen become underscores, so "IMG
    // 01.jpg" becomes "anim_IMG_01.jpg.jpg". The same name overwrites the earlier thumbnail.
    return File(dir, "anim_${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}.jpg")
}

/** 由位图存一张动画缩略图（长边 ≤ 480），返回路径；失败返回 null。 */
internal fun MainViewModel.savePrintAnimationThumbFromBitmap(bitmap: Bitmap, name: String): String? = try {
    // A recycled bitmap cannot be read, so it yields null.
    if (bitmap.isRecycled) null else {
        // This scale caps the long edge at 480. A 1920×1080 image gives 0.25 and becomes 480×270,
        // while an image already within 480 keeps scale 1 and is written as is.
        val scale = minOf(1f, 480f / maxOf(bitmap.width, bitmap.height))
        val thumb = if (scale < 1f) {
            // coerceAtLeast(1) stops thin images collapsing to zero pixels. For example, 4800×5
            // scales its height to 0.5, which truncates to 0 and is raised to 1.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val file = printAnimationThumbFile(name)
        // The image is written as JPEG at quality 85, replacing any file already at that path.
        file.outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // Only the scaled copy is recycled here. The input bitmap stays with the caller.
        if (thumb !== bitmap) thumb.recycle()
        file.absolutePath
    }
} catch (e: Exception) {
    // Any failure, such as a write error, is turned into null instead of being thrown.
    null
}

/** 由预览的 base64 图存动画缩略图；没有图或解码失败返回 null。 */
internal fun MainViewModel.savePrintAnimationThumb(base64Image: String?, name: String): String? {
    // Null or blank input skips decoding entirely.
    if (base64Image.isNullOrBlank()) return null
    return try {
        // Both a data URI and bare base64 are accepted, because substringAfter returns the whole
        // string when "base64," is absent.
        val bytes = Base64.decode(base64Image.substringAfter("base64,"), Base64.DEFAULT)
        // Bytes that are not a decodable image make decodeByteArray return null.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The decoded bitmap belongs to this function and is recycled once the thumbnail has been
        // written.
        savePrintAnimationThumbFromBitmap(bmp, name).also { bmp.recycle() }
    } catch (e: Exception) {
        null
    }
}

/** 由图片文件（按 1/8 采样解码）存动画缩略图；文件不存在或解码失败返回 null。 */
internal fun MainViewModel.savePrintAnimationThumbFromFile(path: String?, name: String): String? {
    if (path.isNullOrBlank() || !File(path).exists()) return null
    // inSampleSize 8 decodes at about 1/8 per side, so 6000×4000 arrives near 750×500 and is then
    // scaled to about 480×320.
    val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 }) ?: return null
    return savePrintAnimationThumbFromBitmap(bmp, name).also { bmp.recycle() }
}
