/*
 * Extension functions on MainViewModel run three areas: the FTP server that receives camera
 * photos, the camera photo pool with its skip and filter rules, and cloud printing with its photo
 * lifecycle records. FTP start and stop go through FtpServerHolder, so a new server is built only
 * after the previous one is confirmed stopped. A collector job copies each server's connection and
 * IP flows into the view model's state. A cloud print claims an entry in
 * cloudPrintInFlightPhotoIds, opens a progress entry under a negative uploadId, submits, and then
 * hands the task to trackCloudPrintTask. That polling job releases the claim, writes the lifecycle
 * record and sends the result when the task reaches a final status, and retryCloudPrintTask
 * restarts it under the same uploadId.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.camera.ftp.FtpServerHolder
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PhotoLifecycleStatus
import com.torvotra.instantprint.data.remote.AlbumPhotoPrintRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.ReprintPrintTaskRequest
import com.torvotra.instantprint.ui.MainViewModel.PhotoFilter
import com.torvotra.instantprint.ui.MainViewModel.PhotoSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * A task that stays in one status for at least this long is polled every 10 s instead of every 3
 * s. The clock restarts only when the status changes.
 */
private const val SLOW_NOTICE_MS = 90_000L

/**
 * Names have one-second resolution; a call in a second that is already used takes the next free
 * second.
 */
private val cloudNameLock = Any()

// 最近一次云端照片名使用的秒数（受 cloudNameLock 保护）
private var lastCloudNameSecond = 0L

// 正在进行的云端上传数量
private val activeCloudUploads = AtomicInteger(0)

/**
 * In these statuses, a wait of one full minute or more replaces the server's errorMsg with a
 * waiting notice. Final statuses never get it.
 */
private val SLOW_PHASES = setOf("submitted", "downloading", "composing", "printing")

// 云打印压缩一次只允许一个任务进行
internal val cloudPrintCompressGate = Semaphore(1)

/**
 * Runs on the calling thread, including a 400 ms sleep, and ends in one of three states: a new
 * running server, a reused old server that could not be stopped, or everything switched off with
 * an error shown. Early returns inside the try still pass through finally, so the in-flight flag
 * is released on every path.
 */
fun MainViewModel.startFtpCameraServer() {
    // 防重入：重复点击不会并发启动多份 FTP
    if (!ftpStartInFlight.compareAndSet(false, true)) return
    try {
    val context = getApplication<Application>().applicationContext

    // 先停掉旧实例；未确认端口释放就不启动新实例
    ftpIpCollectJob?.cancel()
    ftpIpCollectJob = null
    // A false result means the held server could not be stopped. The code then checks whether that
    // server is still running: a running one is reused, and a stopped one whose port may still be
    // held aborts the start.
    if (!FtpServerHolder.stopAndClear()) {
        val held = FtpServerHolder.current()
        if (held != null && held.isRunning) {
            // 旧 FTP 无法停止但仍在运行：不在端口未释放时启动新实例，改为复用旧实例并恢复 UI
            ftpCameraServer = held
            _ftpServerRunning.value = true
            // 保持用户开关为开
            _ftpCameraEnabled.value = true
            localStorage.saveFtpCameraEnabled(true)
            _ftpServerIpAddress.value = held.serverIpAddress.value ?: ""
            ftpIpCollectJob?.cancel()
            // The outer job collects the IP flow and a child launch collects the connection flow,
            // so cancelling ftpIpCollectJob stops both.
            ftpIpCollectJob = viewModelScope.launch {
                launch {
                    held.clientConnected.collect { connected ->
                        _ftpCameraConnected.value = connected
                        if (connected) _ftpServerError.value = null
                        addLog(
                            if (connected) "📷 相机已连接到 FTP 服务器" else "📷 相机已断开",
                            if (connected) LogType.SUCCESS else LogType.INFO
                        )
                    }
                }
                held.serverIpAddress.collect { ip -> _ftpServerIpAddress.value = ip ?: "" }
            }
            _ftpServerError.value = "FTP 旧服务无法停止，仍在运行；如相机仍连不上，请重启手机"
            addLog("FTP 旧服务无法停止，但仍在运行，已复用旧实例；如相机仍连不上，请重启手机", LogType.WARNING)
            return
        }
        // 旧实例停止失败且未在运行：端口可能仍被占用，不启动新实例，提示用户处理
        _ftpServerRunning.value = false
        _ftpCameraConnected.value = false
        _ftpCameraEnabled.value = false
        localStorage.saveFtpCameraEnabled(false)
        _ftpServerError.value = "FTP 端口 2223 释放失败：请关闭其他 FTP 应用或重启手机后再开启"
        _toastMessage.value = "FTP 启动失败：端口 2223 释放失败，请重启手机后再试"
        addLog("FTP 端口 2223 释放失败：旧 FTP 服务仍未停止，请重启手机后再开启 FTP", LogType.ERROR)
        return
    }
    // Only reached after a confirmed stop. The calling thread pauses 400 ms between stopping the
    // old server and binding the new one.
    ftpCameraServer = null
    _ftpServerRunning.value = false
    _ftpCameraConnected.value = false
    Thread.sleep(400)

    // The channel limit and preferred IP are read from storage on each start, so a changed setting
    // takes effect on the next start.
    val server = FtpCameraServer(
        context,
        localStorage.getFtpChannelLimit(),
        localStorage.getFtpPreferredIp()
    ).apply {
        // Inside apply, the bare name would resolve to the server's own property. The qualified
        // this reaches the view model's handler, which runs on the main dispatcher.
        onPhotoReceived = { photo ->
            viewModelScope.launch(Dispatchers.Main) {
                this@startFtpCameraServer.onPhotoReceived(photo)
            }
        }
        // Every message is logged. The when branches are checked in order and the first match
        // wins: a message that contains both "425" and "421" gets the 425 text. A message that
        // matches no branch leaves the current error unchanged.
        onLog = { msg, type ->
            addLog(msg, type)
            // 针对已知 FTP 故障给用户明确、可操作的提示
            when {
                // 数据连接失败（425）
                msg.contains("425") || msg.contains("Can't open data connection", ignoreCase = true) ->
                    _ftpServerError.value = "相机数据连接失败（425）：请确认相机和手机在同一 WiFi/热点，并关闭路由器 AP 隔离"
                // 连接过频：相机短时间重连过多触发 421
                msg.contains("421") ->
                    _ftpServerError.value = "相机重连过于频繁（421）：可开启稳定模式或稍后重试"
                // 非图片文件或坏片：仅支持 JPG
                msg.contains("忽略非图片文件") || msg.contains("坏片检测失败") ->
                    _ftpServerError.value = "FTP 仅支持 JPG；RAW/非图片文件不会导入照片池"
                // 端口自检失败：服务器未真正监听
                msg.contains("端口自检失败") ->
                    _ftpServerError.value = "FTP 端口未正常监听：请关闭后重新开启 FTP"
            }
        }
    }
    // The server goes into the holder before start(), so the failure path's stopAndClear and any
    // later stop can reach it even if start fails partway.
    ftpCameraServer = server
    FtpServerHolder.set(server)

    if (server.start()) {
        _ftpServerRunning.value = true
        _ftpServerError.value = null
        val candidates = runCatching { FtpCameraServer.candidateIpAddresses() }.getOrDefault(emptyList())
        _ftpCandidateIps.value = (candidates + (server.serverIpAddress.value ?: "")).filter { it.isNotBlank() }.distinct()
        // Sets the current IP before the collector starts, so the UI has a value without waiting
        // for the flow's first emission.
        _ftpServerIpAddress.value = server.serverIpAddress.value ?: ""
        // 服务器 IP 变化时同步到 UI
        ftpIpCollectJob = viewModelScope.launch {
            launch {
                server.clientConnected.collect { connected ->
                    _ftpCameraConnected.value = connected
                    if (connected) _ftpServerError.value = null
                    addLog(if (connected) "📷 相机已连接到 FTP 服务器" else "📷 相机已断开", if (connected) LogType.SUCCESS else LogType.INFO)
                }
            }
            server.serverIpAddress.collect { ip ->
                _ftpServerIpAddress.value = ip ?: ""
            }
        }
    } else {
        // 启动失败：完整回滚 UI 状态
        _ftpServerRunning.value = false
        _ftpCameraConnected.value = false
        FtpServerHolder.stopAndClear()
        ftpCameraServer = null
        _ftpCameraEnabled.value = false
        localStorage.saveFtpCameraEnabled(false)
        _ftpServerError.value = "FTP 启动失败：请关闭其他 FTP 应用、确认 WiFi/热点已连接后重试"
        _toastMessage.value = "FTP 启动失败，请稍后重试；多次失败请重启手机"
        addLog("FTP 服务器启动失败，请检查网络或端口占用", LogType.ERROR)
    }
    } catch (e: Exception) {
        // An exception from construction or start gets the same rollback as a false start(), with
        // the exception message in the error text.
        _ftpServerRunning.value = false
        _ftpCameraConnected.value = false
        FtpServerHolder.stopAndClear()
        ftpCameraServer = null
        _ftpCameraEnabled.value = false
        localStorage.saveFtpCameraEnabled(false)
        _ftpServerError.value = "FTP 启动异常：${e.message ?: "请关闭其他 FTP 应用后重试"}"
        _toastMessage.value = "FTP 启动异常，请稍后重试"
        addLog("FTP 服务器启动异常: ${e.message}", LogType.ERROR)
    } finally {
        ftpStartInFlight.set(false)
    }
}

/**
 * If the holder cannot stop a server that is still running, the state stays running and enabled,
 * and the method returns before the reset. The finally block sets ftpCameraServer to null on every
 * path, including that early return, while FtpServerHolder keeps the running instance.
 */
fun MainViewModel.stopFtpCameraServer() {
    try {
        ftpIpCollectJob?.cancel()
        ftpIpCollectJob = null
        if (!FtpServerHolder.stopAndClear()) {
            // 停不掉且仍在运行：保持「运行中」状态，避免下次启动时以为端口空闲
            val held = FtpServerHolder.current()
            if (held != null && held.isRunning) {
                _ftpCameraEnabled.value = true
                localStorage.saveFtpCameraEnabled(true)
                _ftpServerRunning.value = true
                addLog("FTP 服务无法停止，仍在运行；如相机连不上请重启手机", LogType.WARNING)
                return
            }
            // 停止失败但旧实例已不在运行：记录错误后照常重置状态
            addLog("FTP 服务停止失败（端口可能仍被占用），请重启手机后再试", LogType.ERROR)
        }
        // Clears the IP, the candidate list and any error together, so a later start begins from
        // an empty UI state.
        _ftpServerRunning.value = false
        _ftpServerIpAddress.value = ""
        _ftpCandidateIps.value = emptyList()
        _ftpServerError.value = null
        _ftpCameraConnected.value = false
    } catch (e: Exception) {
        addLog("FTP 服务器停止异常: ${e.message}", LogType.ERROR)
    } finally {
        ftpCameraServer = null
    }
}

fun MainViewModel.refreshLifecycleRecords() {
    // toList copies the repository's contents, so the state holds a snapshot that is not tied to
    // the repository's collection.
    _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
}

/**
 * Sends GET {serverUrl}/operated and merges the returned JSON array into local lifecycle records.
 * It returns at once when no server URL is set. A response other than 200 only disconnects, and
 * any failure other than cancellation is logged and ignored. Cancellation is rethrown so the
 * caller's scope still sees it.
 */
suspend fun MainViewModel.syncLifecycleStatusFromServer() {
    val baseUrl = _connectionState.value.serverUrl
    if (baseUrl.isBlank()) return
    withContext(Dispatchers.IO) {
        try {
            val url = java.net.URL("$baseUrl/operated")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            if (conn.responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val gson = Gson()
                // A TypeToken keeps the generic list-of-maps type that erasure would drop. Gson
                // parses untyped JSON numbers as Double, which is why printedCount is read through
                // Number. Malformed JSON, or a body that parses to null, becomes an empty list.
                val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
                val operatedList: List<Map<String, Any?>> = try {
                    gson.fromJson(responseText, type) ?: emptyList()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    emptyList()
                }
                val allRecords = photoLifecycleRepository.getAll()
                var updated = false
                operatedList.forEach { item ->
                    val fileName = item["fileName"] as? String ?: item["filename"] as? String ?: return@forEach
                    // An explicit "status" string takes precedence. Otherwise a boolean "skipped"
                    // maps true to "skipped" and false to "printed", so
                    // {"fileName":"a.jpg","skipped":false} becomes "printed". An entry with
                    // neither is skipped.
                    val status = when {
                        item["status"] is String -> item["status"] as String
                        item["skipped"] is Boolean -> if (item["skipped"] as Boolean) "skipped" else "printed"
                        else -> return@forEach
                    }
                    val printedCount = (item["printedCount"] as? Number)?.toInt() ?: 0

                    // 先按合成文件名匹配，再按手机上传名兜底匹配。
                    var record = allRecords.find { it.composedFilename == fileName }
                    var matchedByPhoneName = false
                    if (record == null) {
                        record = allRecords.find { it.phoneUploadName == fileName }
                        matchedByPhoneName = record != null
                    }

                    if (record != null) {
                        // "pending" moves only an UPLOADED record on to COMPOSING and leaves other
                        // statuses as they are. Unknown strings keep the current status.
                        val newStatus = when (status) {
                            "pending" -> if (record.status == PhotoLifecycleStatus.UPLOADED) PhotoLifecycleStatus.COMPOSING else record.status
                            "printed" -> PhotoLifecycleStatus.PRINTED
                            "skipped" -> PhotoLifecycleStatus.SKIPPED
                            "printing" -> PhotoLifecycleStatus.PRINTING
                            else -> record.status
                        }
                        // A server count of 0, which is also the default when the field is
                        // missing, never replaces the stored count. It still differs from a
                        // non-zero stored count, though, so it still causes a write.
                        if (newStatus != record.status || printedCount != record.printedCount) {
                            val updatedRecord = record.copy(
                                composedFilename = if (matchedByPhoneName) record.composedFilename else fileName,
                                composedTime = if (newStatus.ordinal >= PhotoLifecycleStatus.COMPOSED.ordinal && record.composedTime == null)
                                    System.currentTimeMillis()
                                else record.composedTime,
                                printedTime = if (newStatus == PhotoLifecycleStatus.PRINTED && record.printedTime == null)
                                    System.currentTimeMillis()
                                else record.printedTime,
                                printedCount = if (printedCount > 0) printedCount else record.printedCount,
                                status = newStatus
                            )
                            photoLifecycleRepository.update(updatedRecord)
                            updated = true
                        }
                    }
                }
                // The state is republished once after all entries are processed, not once per
                // record.
                if (updated) {
                    _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
                }
            } else {
                conn.disconnect()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            android.util.Log.w("MainViewModel", "syncLifecycleStatusFromServer failed: ${e.message}")
        }
    }
}

fun MainViewModel.clearAllLifecycleRecords() {
    photoLifecycleRepository.clearAll()
    _lifecycleRecords.value = emptyList()
    addLog("已清空所有照片生涯记录", LogType.SUCCESS)
}

fun MainViewModel.deleteLifecycleRecord(id: String) {
    // Deletes the record, then republishes a fresh copy of the remaining records.
    photoLifecycleRepository.delete(id)
    _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
}

/**
 * The index is a position within the active pool's filtered list, not within the full photo list.
 * After the skip, the same position now holds the next photo, clamped to the end. A pool of 3 at
 * index 2 becomes a pool of 2 at index 1, and an empty pool gives index 0 and no current photo.
 */
fun MainViewModel.skipCurrentPhoto() {
    val poolKey = _activePoolKey.value
    val pool = _cameraPhotos.value.filter { it.poolKey == poolKey }
    val index = _currentPhotoIndex.value
    if (pool.isEmpty() || index !in pool.indices) {
        addLog("没有可跳过的照片", LogType.WARNING)
        _toastMessage.value = "没有可跳过的照片"
        return
    }
    val skipped = pool[index]
    // The lambda removes the exact photo object and returns null when the photo is no longer in
    // the list.
    updateCameraPhotos { current ->
        if (current.remove(skipped)) current.toList() else null
    }
    // Skipped photos keep their files and move to the skipped list. Both lists are written to
    // cache afterwards, so the move is kept.
    removePhotoState(skipped.id)
    _skippedCameraPhotos.value = _skippedCameraPhotos.value + skipped
    addLog("已跳过照片: ${skipped.name}（文件保留，可在设置中查看）", LogType.INFO)
    _toastMessage.value = "已跳过"
    val remainingPool = _cameraPhotos.value.filter { it.poolKey == poolKey }
    val nextIndex = if (remainingPool.isEmpty()) {
        0
    } else {
        index.coerceAtMost(remainingPool.lastIndex)
    }
    _currentPhotoIndex.value = nextIndex
    val nextPool = _cameraPhotos.value.filter { it.poolKey == poolKey }
    _lastCapturedPhoto.value = nextPool.getOrNull(nextIndex)
    autoDetectPhotoSource()
    saveCameraPhotosToCache()
    saveSkippedCameraPhotosToCache()
    if (remainingPool.isEmpty()) {
        addLog("照片列表已空", LogType.INFO)
    }
}

/** 按 photoId 与照片池跳过指定照片。 */
fun MainViewModel.skipCameraPhotoById(photoId: String, poolKey: String = "print") {
    // Finds the photo by id and pool rather than by index, so it works for any pool, not only the
    // active one. The current index and current photo are left untouched.
    val photo = _cameraPhotos.value.firstOrNull { it.id == photoId && it.poolKey == poolKey }
    if (photo == null) {
        addLog("没有可跳过的照片: $photoId", LogType.WARNING)
        _toastMessage.value = "没有可跳过的照片"
        return
    }
    updateCameraPhotos { current ->
        if (current.any { it.id == photoId && it.poolKey == poolKey }) {
            current.filterNot { it.id == photoId && it.poolKey == poolKey }
        } else {
            null
        }
    }
    removePhotoState(photo.id)
    // Adds to the skipped list only if no entry with the same id and pool is already there, so
    // repeated calls do not add duplicates.
    if (_skippedCameraPhotos.value.none { it.id == photoId && it.poolKey == poolKey }) {
        _skippedCameraPhotos.value = _skippedCameraPhotos.value + photo
    }
    _toastMessage.value = "已跳过"
    autoDetectPhotoSource()
    saveCameraPhotosToCache()
    saveSkippedCameraPhotosToCache()
    addLog("已跳过照片: ${photo.name}（文件保留，可在设置中查看）", LogType.INFO)
}

fun MainViewModel.setCurrentPhotoIndex(index: Int) {
    val filtered = _cameraPhotos.value.filter { it.poolKey == _activePoolKey.value }
    // An index outside the active pool's range is ignored without a message.
    if (index in filtered.indices) {
        _currentPhotoIndex.value = index
        _lastCapturedPhoto.value = filtered[index]
    }
}

/**
 * Computer photos come first, followed by camera photos from all pools.
 */
fun MainViewModel.getPageCount(): Int = _totalPhotos.value + _cameraPhotos.value.size

 /**
  * In ALL mode, pages 0 to totalPhotos−1 are computer photos and later pages are camera photos.
  * With 5 computer photos, page 5 is a camera page. The camera branch skips the pool's current
  * index and ignores currentPage.
  */
 fun MainViewModel.unifiedSkip(currentPage: Int) {
    when (_photoFilter.value) {
        PhotoFilter.COMPUTER -> { skip(currentPage) }
        PhotoFilter.CAMERA -> { skipCurrentPhoto() }
        PhotoFilter.ALL -> {
            if (currentPage < _totalPhotos.value) skip(currentPage)
            else skipCurrentPhoto()
        }
    }
}

 /**
  * Camera uploads draw only from the "print" pool. In ALL mode the camera index is offset by the
  * computer photo count: with 5 computer photos, page 7 becomes index 2 in cameraFiltered. In
  * CAMERA mode currentPage is passed through unchanged.
  */
 fun MainViewModel.unifiedPrintOrUpload(
    count: Int,
    currentPage: Int,
    albumId: Int? = null,
    albumName: String? = null,
) {
    // 记录本次打印/传输走的链路
    val albumTag = if (albumId != null) {
        "回传相册=$albumId${if (albumName != null) "《$albumName》" else ""}"
    } else {
        "⚠️无回传相册"
    }
    addLog("[LAN链路] ①分发: count=$count 筛选=${_photoFilter.value} $albumTag", LogType.INFO)
    val cameraFiltered = _cameraPhotos.value.filter { it.poolKey == "print" }
    when (_photoFilter.value) {
        PhotoFilter.COMPUTER -> {
            addLog("[LAN链路] ②电脑照片 → 直接打印（不回传相册）", LogType.INFO)
            print(count, currentPage)
        }
        PhotoFilter.CAMERA -> {
            addLog("[LAN链路] ②相机照片 → 上传电脑（合成后回传）", LogType.INFO)
            uploadPhotoToMac(count, currentPage, albumId, albumName, photos = cameraFiltered, isCameraPhoto = true)
        }
        PhotoFilter.ALL -> {
            if (currentPage < _totalPhotos.value) {
                addLog("[LAN链路] ②电脑照片 → 直接打印（不回传相册）", LogType.INFO)
                print(count, currentPage)
            } else {
                addLog("[LAN链路] ②相机照片 → 上传电脑（合成后回传）", LogType.INFO)
                uploadPhotoToMac(count, currentPage - _totalPhotos.value, albumId, albumName, photos = cameraFiltered, isCameraPhoto = true)
            }
        }
    }
}

 /**
  * Passing a one-element list with index 0 makes the upload use exactly this photo rather than a
  * position in the pool.
  */
 fun MainViewModel.printOrUploadCameraPhoto(photo: CameraPhoto, count: Int, forCloud: Boolean, albumId: Int? = null, albumName: String? = null) {
    if (forCloud) {
        // 云端打印：上传这张相机照片到云端中转
        uploadPhotoToCloud(count, 0, albumId, listOf(photo))
    } else {
        // 相机照片上传到电脑端合成打印，合成后回传到所选相册
        addLog("[LAN链路] ②相机照片 → 上传电脑（${photo.name}，打印 $count 张）", LogType.INFO)
        uploadPhotoToMac(count, 0, albumId, albumName, photos = listOf(photo), isCameraPhoto = true)
    }
}

 fun MainViewModel.setPhotoFilter(filter: PhotoFilter) {
    _photoFilter.value = filter
}

 fun MainViewModel.togglePhotoFilter(filter: PhotoFilter) {
    // Choosing the active filter again turns it off. With CAMERA active, CAMERA gives ALL and
    // COMPUTER gives COMPUTER.
    _photoFilter.value = if (_photoFilter.value == filter) PhotoFilter.ALL else filter
}

 /**
  * A filter whose source is empty falls back to ALL. CAMERA checks the camera photos from every
  * pool.
  */
 fun MainViewModel.autoCorrectPhotoFilter() {
    val filter = _photoFilter.value
    when (filter) {
        PhotoFilter.COMPUTER -> if (_totalPhotos.value == 0) _photoFilter.value = PhotoFilter.ALL
        PhotoFilter.CAMERA -> if (_cameraPhotos.value.isEmpty()) _photoFilter.value = PhotoFilter.ALL
        PhotoFilter.ALL -> { /* 全部始终有效 */ }
    }
}

 fun MainViewModel.autoDetectPhotoSource() {
    // CAMERA is chosen when any camera photo exists in any pool. The filter check follows so a
    // now-empty filter is reset.
    _photoSource.value = if (_cameraPhotos.value.isNotEmpty()) PhotoSource.CAMERA else PhotoSource.COMPUTER
    autoCorrectPhotoFilter()
}

/** 生成云端照片名（格式如 Y0705-06-45-01.jpg，按秒取时）。 */
fun buildCloudPhotoName(): String {
    // A new formatter is made for each call because SimpleDateFormat instances must not be shared
    // between threads without locking. Formatting uses the device's default time zone.
    val fmt = SimpleDateFormat("MMdd-HH-mm-ss", Locale.US)
    synchronized(cloudNameLock) {
        val nowSecond = System.currentTimeMillis() / 1000L
        // Each name gets a later second than the one before. Three calls within second S give S,
        // S+1 and S+2, and a fourth call at S+1 gets S+3 until the clock catches up.
        lastCloudNameSecond = maxOf(nowSecond, lastCloudNameSecond + 1)
        return "Y${fmt.format(Date(lastCloudNameSecond * 1000L))}.jpg"
    }
}

/**
 * 将相机照片上传到云端中转，由电脑端下载合成并打印。
 * photosOverride：调用方传入的照片列表；未传则使用相机照片列表，按 page 索引取照片。
 */
 fun MainViewModel.uploadPhotoToCloud(count: Int, page: Int, albumId: Int? = null, photosOverride: List<CameraPhoto>? = null) {
    val photos = photosOverride ?: _cameraPhotos.value
    // 按索引取照片；取不到时兜底当前拍摄的照片
    val photo = photos.getOrNull(page) ?: _lastCapturedPhoto.value
    if (photo == null) {
        _toastMessage.value = "没有可上传的照片，请先拍摄"
        addLog("没有可上传的照片（索引=$page，可上传 ${photos.size} 张），请先拍摄", LogType.WARNING)
        return
    }

    val token = localStorage.getAuthToken()
    if (token.isNullOrBlank()) {
        requestLogin("云打印")
        addLog("云端打印需要登录账号", LogType.WARNING)
        return
    }
    // 同一张照片未结束前禁止二次提交（防多次点击重复上传/提交云任务）
    if (!cloudPrintInFlightPhotoIds.add(photo.id)) {
        _toastMessage.value = "该照片正在云端处理中，请稍候"
        addLog("照片 ${photo.name} 已在云端处理中，忽略重复提交", LogType.WARNING)
        return
    }

    // The count is clamped to 1–20: 0 becomes 1 and 50 becomes 20.
    val printCount = count.coerceIn(1, 20)
    val cloudName = buildCloudPhotoName()
    // With nextCloudUploadId at 4, the counter becomes 5 and this upload's ID is −5.
    nextCloudUploadId += 1
    val uploadId = -nextCloudUploadId  // 云端任务使用负数 uploadId
    addCloudPrintProgress(uploadId, CloudPrintProgress(
        albumId = albumId ?: 0, printCount = printCount, status = "uploading", fileName = cloudName,
        cloudName = cloudName, localPhotoId = photo.id,
    ))

    viewModelScope.launch {
        // The counter is raised inside the coroutine and lowered in finally. The transferring flag
        // clears only when the last concurrent upload finishes: with two uploads, the first to
        // finish leaves the count at 1 and the flag on.
        activeCloudUploads.incrementAndGet()
        try {
            _isTransferring.value = true
            addLog("正在压缩并上传照片到云端中转（打印 $printCount 张）...", LogType.INFO)
            // uploadCloudPhoto gives a Result that getOrThrow turns into an exception. runCatching
            // catches it on the IO thread, and fold handles both outcomes back on the launching
            // context. A successful result may still carry a null taskId.
            val taskId = withContext(Dispatchers.IO) {
                runCatching {
                    uploadCloudPhoto(cloudName, uploadId, photo, token, albumId, printCount).getOrThrow()
                }
            }.fold(
                onSuccess = { it },
                onFailure = { e ->
                    if (isStorageGateFailure(e.message)) {
                        _toastMessage.value = e.message ?: "云空间不足，暂时不能云打印"
                        addLog("⛔ 云端打印被云空间准入拦住: ${e.message}", LogType.WARNING)
                    } else {
                        _toastMessage.value = "提交失败：${e.message}（照片已保留，可重试）"
                        addLog("❌ 云端打印提交失败: ${e.message}（照片已保留，可重试）", LogType.ERROR)
                    }
                    // 提交失败：解锁照片并把进度标记为失败；照片仍在本地池可重试
                    cloudPrintInFlightPhotoIds.remove(photo.id)
                    cloudPrintPollJobs.remove(uploadId)?.cancel()
                    updateCloudPrintProgress(uploadId) { it.copy(status = "failed", errorMsg = e.message) }
                    return@launch
                },
            )

            _toastMessage.value = "已提交云端打印任务（$printCount 张），电脑将自动合成打印"
            val albumTag = if (albumId != null) " 相册#$albumId," else ""
            addLog("✅ 云端打印任务已提交:$albumTag 任务#$taskId（$printCount 张）", LogType.SUCCESS)

            if (taskId != null) {
                // From here on, trackCloudPrintTask owns releasing the claim for this photo.
                trackCloudPrintTask(uploadId, taskId, printCount, cloudName, photo.id)
            } else {
                // 服务端未返回任务号 -> 没有轮询可释放锁，当场解锁并标记失败
                cloudPrintInFlightPhotoIds.remove(photo.id)
                cloudPrintPollJobs.remove(uploadId)?.cancel()
                updateCloudPrintProgress(uploadId) {
                    it.copy(status = "failed", errorMsg = "服务端未返回任务号，照片已保留，可重新打印")
                }
                _toastMessage.value = "云端未返回任务号，请重试"
                addLog("云端打印未返回 taskId，已解锁照片并标记失败", LogType.WARNING)
            }

            val exportBytes = withContext(Dispatchers.IO) { FileSizeBytesAction(photo)(this) }
            // The record is keyed by cloudName, which is how trackCloudPrintTask later finds it to
            // write the final status. With a null taskId, the hand-built JSON holds
            // "cloud_task_id":null.
            val record = PhotoLifecycleRecord(
                phoneUploadName = cloudName,
                uploadTime = System.currentTimeMillis(),
                requestedCount = printCount,
                status = if (taskId != null) PhotoLifecycleStatus.UPLOADED else PhotoLifecycleStatus.FAILED,
                fileSizeBytes = exportBytes,
                uploadResponse = "{\"cloud_task_id\":$taskId,\"album_id\":${albumId ?: 0}}",
            )
            photoLifecycleRepository.add(record)
            _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
        } finally {
            if (activeCloudUploads.decrementAndGet() == 0) _isTransferring.value = false
        }
    }
}

 /**
  * There is no upload stage here, so progress starts at "submitted" with 100%. The "album:" prefix
  * keeps album photo ids apart from camera photo ids in the shared in-flight set.
  */
 fun MainViewModel.printAlbumPhoto(photoId: Long, photoName: String, count: Int, alreadyPrinted: Boolean = false) {
    val token = localStorage.getAuthToken()
    if (token.isNullOrBlank()) {
        requestLogin("云打印")
        addLog("云端打印需要登录账号", LogType.WARNING)
        return
    }
    val printCount = count.coerceIn(1, 20)
    // 同一张相册照片在提交返回前禁止二次提交（防双击重复建任务）
    val inflightKey = "album:$photoId"
    if (!cloudPrintInFlightPhotoIds.add(inflightKey)) {
        _toastMessage.value = "该照片正在云端处理中，请稍候"
        addLog("⏸ 相册照片 $photoId 已在云端处理中，忽略重复提交", LogType.WARNING)
        return
    }
    nextCloudUploadId += 1
    val uploadId = -nextCloudUploadId
    addCloudPrintProgress(uploadId, CloudPrintProgress(
        albumId = 0, printCount = printCount, status = "submitted", progress = 100, fileName = photoName,
        alreadyPrinted = alreadyPrinted,
    ))

    viewModelScope.launch {
        try {
            val resp = PhotoLiveApi.api.createAlbumPhotoPrintTask(
                "Bearer $token",
                AlbumPhotoPrintRequest(photoId, printCount, alreadyPrinted),
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.code == 0) {
                // A success body without an id is thrown into the catch below, so it follows the
                // same failure path as an HTTP error.
                val taskId = body.data?.id ?: throw Exception("服务端未返回任务 id")
                _toastMessage.value = if (alreadyPrinted) "已提交补打（$printCount 张），电脑直接打印已有成品" else "已提交打印任务（$printCount 张），电脑将自动合成打印"
                addLog("✅ 相册照片打印任务已提交: 任务#$taskId（$printCount 张）", LogType.SUCCESS)
                // 交给 trackCloudPrintTask 轮询进度，终态时释放防重复提交标记
                trackCloudPrintTask(uploadId, taskId, printCount, photoName, inflightKey = inflightKey)
            } else {
                // The message comes from the body's msg, then from the error body's msg, and last
                // from the HTTP code: a 500 with neither gives "创建打印任务失败(500)".
                val msg = body?.msg ?: httpErrorMessage(resp) ?: "创建打印任务失败(${resp.code()})"
                throw Exception(msg)
            }
        } catch (e: CancellationException) {
            // 协程取消时也必须释放防重复提交标记。
            cloudPrintInFlightPhotoIds.remove(inflightKey)
            throw e
        } catch (e: Exception) {
            cloudPrintInFlightPhotoIds.remove(inflightKey)
            _toastMessage.value = "提交失败：${e.message}"
            addLog("❌ 相册照片打印提交失败: ${e.message}", LogType.ERROR)
            cloudPrintPollJobs.remove(uploadId)?.cancel()
            updateCloudPrintProgress(uploadId) { it.copy(status = "failed", errorMsg = e.message) }
        }
    }
}

/** 从 Retrofit 错误响应 body 中读取 msg 字段 */
internal fun httpErrorMessage(resp: retrofit2.Response<*>): String? = try {
    // Read through peek, so errorBody() stays readable for other fields (e.g. code). A non-JSON
    // body, or a missing or blank msg, gives null.
    resp.errorBody()?.source()?.peek()?.readUtf8()?.let { org.json.JSONObject(it).optString("msg") }?.takeIf { it.isNotBlank() }
} catch (_: Exception) { null }

/** 判断失败原因是否为云空间不足这类准入失败。 */
private fun isStorageGateFailure(msg: String?): Boolean =
    msg != null && (msg.contains("云空间") || msg.contains("存储空间不足"))

/**
 * 轮询云端打印任务状态并更新进度条：前 90 秒每 3 秒查询一次，之后每 10 秒一次。
 * 终态时释放防重复提交标记、更新照片生涯记录并派发结果。
 */
 fun MainViewModel.trackCloudPrintTask(
    uploadId: Long,
    taskId: Long,
    printCount: Int,
    cloudName: String = "",
    photoId: String = "",
    inflightKey: String = "",
) {
    // Any earlier poll for this uploadId is cancelled first, so a retry never leaves two jobs
    // updating one progress entry.
    cloudPrintPollJobs.remove(uploadId)?.cancel()
    updateCloudPrintProgress(uploadId) {
        it.copy(taskId = taskId, printCount = printCount, status = "submitted", progress = 100, errorMsg = null)
    }
    val job = viewModelScope.launch {
        // Every path out of the job, whether normal, an exception or cancellation, unregisters
        // this taskId.
        CloudPrintPollSource.register(taskId)
        var errorMsg: String? = null
        var phaseStartedAt = System.currentTimeMillis()
        var lastStatus = "submitted"
        var consecutiveErrors = 0
        var consecutiveMissing = 0
        var finalStatus: String? = null
        try {
            while (isActive) {
                // 同一阶段停留超过 90 秒后退避到 10 秒
                val slow = System.currentTimeMillis() - phaseStartedAt >= SLOW_NOTICE_MS
                delay(if (slow) 10_000L else 3_000L)
                try {
                    // Without a token the loop ends with no final status. The claim is still
                    // released, but no lifecycle write, result or auto-dismiss follows.
                    val token = localStorage.getAuthToken() ?: break
                    val list = CloudPrintPollSource.snapshot(taskId, token)
                    val data = list.firstOrNull { it.id == taskId }
                    // The task must be missing from three polls in a row before it counts as
                    // failed. A poll that finds it resets the count, and a missing result also
                    // resets the error count.
                    if (data == null) {
                        consecutiveErrors = 0
                        consecutiveMissing += 1
                        if (consecutiveMissing >= 3) {
                            errorMsg = "任务不存在（可能已被电脑端清理），照片已保留，可重新打印"
                            val msg = errorMsg
                            updateCloudPrintProgress(uploadId) { it.copy(status = "failed", errorMsg = msg) }
                            addLog("云端打印任务#$taskId 已不存在，可能已被电脑端清理", LogType.WARNING)
                            finalStatus = "failed"
                            break
                        }
                        continue
                    }
                    consecutiveMissing = 0
                    // Unknown server statuses keep the last status, so they never count as a
                    // change or restart the phase clock.
                    val status = when (data.status.uppercase(Locale.ROOT)) {
                        "CREATED" -> "submitted"
                        "DOWNLOADING" -> "downloading"
                        "COMPOSING" -> "composing"
                        "PRINTING" -> "printing"
                        "DONE" -> "done"
                        "SKIPPED" -> "skipped"
                        "FAILED" -> "failed"
                        else -> lastStatus
                    }
                    val checkedAt = System.currentTimeMillis()
                    val changed = status != lastStatus
                    if (changed) phaseStartedAt = checkedAt
                    // Whole minutes in the current status: 130 s in "composing" gives 2, and the
                    // progress shows the waiting notice instead of the server's errorMsg.
                    val waitedMinutes = ((checkedAt - phaseStartedAt) / 60_000L).toInt()
                    val displayError = if (status in SLOW_PHASES && waitedMinutes >= 1) {
                        "处理时间较长（已等待 $waitedMinutes 分钟），仍在等待电脑端…"
                    } else {
                        data.errorMsg
                    }
                    updateCloudPrintProgress(uploadId) { it.copy(status = status, errorMsg = displayError) }
                    if (changed) {
                        addLog("云端打印进度: 任务#$taskId ${data.status}", LogType.INFO)
                    }
                    lastStatus = status
                    // On a final status, the server's errorMsg, not the waiting notice, is kept
                    // for the result and the toast.
                    if (status == "done" || status == "failed" || status == "skipped") {
                        errorMsg = data.errorMsg
                        finalStatus = status
                        break
                    }
                    consecutiveErrors = 0
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only ten query failures in a row end the poll. A successful non-final poll
                    // or a missing result resets the count.
                    consecutiveErrors += 1
                    if (consecutiveErrors >= 10) {
                        errorMsg = "无法获取打印状态（网络异常），照片已保留，可重新打印"
                        val msg = errorMsg
                        updateCloudPrintProgress(uploadId) { it.copy(status = "failed", errorMsg = msg) }
                        addLog("云端打印状态轮询失败，已暂停（网络异常）: ${e.message}", LogType.WARNING)
                        finalStatus = "failed"
                        break
                    }
                }
            }
        } catch (e: Throwable) {
            // 轮询异常或被取消：释放防重复提交标记并注销轮询源
            if (photoId.isNotBlank()) {
                cloudPrintInFlightPhotoIds.remove(photoId)
            }
            if (inflightKey.isNotBlank()) {
                cloudPrintInFlightPhotoIds.remove(inflightKey)
            }
            CloudPrintPollSource.unregister(taskId)
            throw e
        }
        // 收尾：解除防重复提交标记、注销轮询源
        if (photoId.isNotBlank()) {
            cloudPrintInFlightPhotoIds.remove(photoId)
        }
        if (inflightKey.isNotBlank()) {
            cloudPrintInFlightPhotoIds.remove(inflightKey)
        }
        CloudPrintPollSource.unregister(taskId)
        cloudPrintPollJobs.remove(uploadId)
        // 终态写入照片生涯记录：done 记为已打印，其余终态记为失败
        if (cloudName.isNotBlank() && finalStatus != null) {
            val record = photoLifecycleRepository.findByUploadName(cloudName)
            if (record != null) {
                val isDone = finalStatus == "done"
                photoLifecycleRepository.update(record.copy(
                    printedTime = if (isDone) System.currentTimeMillis() else record.printedTime,
                    printedCount = if (isDone) record.requestedCount else record.printedCount,
                    status = if (isDone) PhotoLifecycleStatus.PRINTED else PhotoLifecycleStatus.FAILED,
                ))
                _lifecycleRecords.value = photoLifecycleRepository.getAll().toList()
            }
        }
        // 只有最后一个轮询任务结束时才弹提示，避免多任务提示互相覆盖
        val noOtherJobs = cloudPrintPollJobs.isEmpty()
        // Per-photo results go only to camera photo tasks. Album tasks, which have no photoId, get
        // a log line for failed or skipped and nothing for done.
        if (photoId.isNotBlank() && finalStatus != null) {
            when (finalStatus) {
                "skipped" -> {
                    emitCloudPrintResult(CloudPrintResult(photoId, printCount, false, errorMsg ?: "任务已取消或被电脑端跳过"))
                    addLog("⏭️ 云端打印任务#$taskId 已取消/跳过：${errorMsg ?: "无原因"}", LogType.WARNING)
                    if (noOtherJobs) {
                        _toastMessage.value = "云打印已取消：${errorMsg ?: "任务被取消或跳过"}（照片已保留，可重试）"
                    }
                }
                "done" -> {
                    emitCloudPrintResult(CloudPrintResult(photoId, printCount, true))
                    val progress = cloudPrintProgress.value.firstOrNull { it.uploadId == uploadId }
                    val fileName = progress?.fileName ?: ""
                    // A thumbnail path is passed to the animation only if its file still exists.
                    val thumbPath = progress?.thumbPath?.takeIf { File(it).exists() }
                    emitPrintAnimation(fileName, printCount, thumbPath)
                    if (noOtherJobs) {
                        _toastMessage.value = "云端打印完成（$printCount 张）"
                    }
                }
                "failed" -> {
                    emitCloudPrintResult(CloudPrintResult(photoId, printCount, false, errorMsg))
                    addLog("❌ 云端打印任务#$taskId 失败：${errorMsg ?: "未知原因"}", LogType.ERROR)
                    if (noOtherJobs) {
                        _toastMessage.value = "云打印失败：${errorMsg ?: "未知原因"}（照片已保留，可重试）"
                    }
                }
            }
        } else if (finalStatus == "failed" || finalStatus == "skipped") {
            val message = if (finalStatus == "failed") {
                "❌ 云端打印任务#$taskId 失败：${errorMsg ?: "未知原因"}"
            } else {
                "⏭️ 云端打印任务#$taskId 已取消/跳过：${errorMsg ?: "无原因"}"
            }
            addLog(message, LogType.WARNING)
        }
        // done/skipped 3 秒后自动关闭进度条；失败进度条保留
        if (finalStatus != "done" && finalStatus != "skipped") return@launch
        delay(3000)
        dismissCloudPrintProgress(uploadId)
    }
    // Stored after launch so later calls for the same uploadId, and the submission failure paths,
    // can cancel this job.
    cloudPrintPollJobs[uploadId] = job
}

/** 对已提交的云端打印任务发起重打，并重新开始轮询。 */
fun MainViewModel.retryCloudPrintTask(uploadId: Long) {
    val p = cloudPrintProgress.value.firstOrNull { it.uploadId == uploadId } ?: return
    // A taskId of zero or below means the first submission never returned a task, so there is
    // nothing to reprint.
    if (p.taskId <= 0L) {
        _toastMessage.value = "任务还没提交成功，请重新点一次打印"
        return
    }
    val taskId = p.taskId
    val retryCount = p.printCount.coerceIn(1, 20)
    // The same uploadId and progress entry are reused. Only the taskId changes, once the reprint
    // returns.
    updateCloudPrintProgress(uploadId) {
        it.copy(status = "submitted", progress = 100, errorMsg = null)
    }
    addLog("♻️ 云端打印失败重试: 原任务#$taskId", LogType.INFO)
    viewModelScope.launch {
        try {
            val token = localStorage.getAuthToken() ?: return@launch
            val resp = PhotoLiveApi.api.reprintPrintTask(
                "Bearer $token",
                taskId,
                ReprintPrintTaskRequest(retryCount),
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.code == 0) {
                val newTaskId = body.data?.id ?: throw Exception("服务端未返回任务 id")
                updateCloudPrintProgress(uploadId) { it.copy(taskId = newTaskId) }
                addLog("✅ 重试任务已提交: 任务#$newTaskId", LogType.SUCCESS)
                // Polling restarts with the stored cloud name and local photo id, so the lifecycle
                // record and per-photo result still point at the original photo.
                trackCloudPrintTask(uploadId, newTaskId, retryCount, p.cloudName, p.localPhotoId)
            } else {
                // The message falls back the same way as in printAlbumPhoto: body msg, then error
                // body msg, then the HTTP code.
                val msg = body?.msg ?: httpErrorMessage(resp) ?: "重试失败(${resp.code()})"
                throw Exception(msg)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            addLog("❌ 重试提交失败: ${e.message}", LogType.ERROR)
            updateCloudPrintProgress(uploadId) {
                it.copy(status = "failed", errorMsg = "重试失败：${e.message}")
            }
        }
    }
}
