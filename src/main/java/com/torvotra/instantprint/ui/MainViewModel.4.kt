package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraCheckpointStore
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import java.io.DataInputStream
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _selectedPhotos = MutableStateFlow<Set<String>>(emptySet())
    private val _currentPhotoIndex = MutableStateFlow<Int?>(null)
    private val _lastCapturedPhoto = MutableStateFlow<CameraPhoto?>(null)
    private val _cameraPhotos = MutableStateFlow<List<CameraPhoto>>(emptyList())
    /** 直播：相机照片应落入的相册 id（对应 pool 为 [PhotoPool.albumKey]）；无直播时为 null。 */
    private val _liveCaptureAlbumId = MutableStateFlow<Int?>(null)
    /** 此刻接收新照片的相册 pool，默认 print。 */
    private val _activePoolKey = MutableStateFlow("print")
    /** 为 true 时 print 池不接收相机照片（未选择打印方式）。 */
    private val _printPoolIngestPaused = MutableStateFlow(false)

    companion object

    internal fun onPhotoReceived(photo: CameraPhoto, fromUsb: Boolean = false) {
        // A photo's own pool key is used only for USB input that names a valid pool other than
        // print. Everything else goes to the active pool.
        val photoPoolKey =
            photo.poolKey
                .takeIf { fromUsb && it != "print" && PhotoPool.isValidKey(it) }
                ?: _activePoolKey.value
        addLog(
            "相机照片归池: ${photo.name} → 池=$photoPoolKey（直播相册Id=${_liveCaptureAlbumId.value}）",
            LogType.INFO
        )
        val liveAlbumId = _liveCaptureAlbumId.value
        if (liveAlbumId != null) {
            val expectedPoolKey = PhotoPool.albumKey(liveAlbumId)
            if (expectedPoolKey != photoPoolKey) {
                addLog(
                    "⚠ 归池不一致：直播相册=$liveAlbumId 期望池=$expectedPoolKey 实际池=$photoPoolKey（照片会落到「$photoPoolKey」，新相册里看不到）",
                    LogType.WARNING
                )
            }
        }
        // A paused print pool drops the photo before any file is moved or logged as a duplicate.
        if (photoPoolKey == "print" && _printPoolIngestPaused.value) {
            addLog("未选择打印方式，已忽略相机照片：${photo.name}", LogType.INFO)
            return
        }
        val poolDir = PhotoPool.dirFor(getApplication(), photoPoolKey)
        val sourceFile = photo.originalPath?.takeIf { it.isNotBlank() }?.let { File(it) }
        // Byte-level dedup runs only for USB photos bound for a non-print pool whose full file is
        // on disk. Print-pool input and thumbnails skip it.
        if (photoPoolKey != "print" &&
            fromUsb &&
            photo.isDownloaded &&
            sourceFile != null &&
            sourceFile.isFile
        ) {
            // Only entries in the same pool with the same recorded size are read, so most
            // candidates are ruled out without opening a file.
            val duplicate =
                _cameraPhotos.value
                    .asSequence()
                    .filter { existing ->
                        existing.poolKey == photoPoolKey &&
                            existing.isDownloaded &&
                            existing.size == photo.size
                    }
                    .mapNotNull { it.originalPath?.let(::File) }
                    .firstOrNull { existingFile -> sameCameraPhotoContent(sourceFile, existingFile) }
            if (duplicate != null) {
                getPhotoDedupLedger().note(
                    photoPoolKey,
                    photo.name,
                    photo.size,
                    duplicate.path,
                    photo.dateTaken,
                )
                // Only a temporary MTP import file directly under cacheDir is deleted. A file that
                // is itself the matched duplicate is kept.
                val cacheImport =
                    sourceFile.parentFile == getApplication<Application>().cacheDir &&
                        sourceFile.name.startsWith("mtp-import-")
                if (cacheImport && sourceFile != duplicate) {
                    sourceFile.delete()
                }
                addLog("跳过已导入的相机照片：${photo.name}", LogType.INFO)
                return
            }
        }
        // A file already at photo_pool/<pool> is relabelled in place rather than moved again.
        val looksPooled =
            sourceFile?.parentFile?.name == poolDir.name &&
                sourceFile?.parentFile?.parentFile?.name == "photo_pool"
        val pooledPhoto = if (sourceFile != null && sourceFile.exists()) {
            if (looksPooled) {
                photo.copy(poolKey = photoPoolKey)
            } else {
                val newFile =
                    PhotoPool.moveIntoPool(getApplication(), sourceFile, photoPoolKey, photo.name)
                // A failure to update the checkpoint path is ignored, so ingestion still goes
                // ahead.
                runCatching {
                    CameraCheckpointStore.get(getApplication<Application>())
                        .relocateLocalPath(sourceFile.absolutePath, newFile.absolutePath)
                }
                // 字段按磁盘上实际落到的池来标，不按目标池。
                val actualPoolKey = if (newFile.parentFile?.name != poolDir.name) {
                    addLog(
                        "⚠ 照片归池搬移未生效（目标池=$photoPoolKey，实际落点=${newFile.parentFile?.name}）：字段按磁盘实际位置标记，避免与目录分叉",
                        LogType.WARNING,
                    )
                    // The parent directory name is trusted only when it sits directly under
                    // photo_pool and is a valid key. Otherwise the target key stays.
                    val parentKey = newFile.parentFile?.name.orEmpty()
                    val inLocationTree = newFile.parentFile?.parentFile?.name == "photo_pool"
                    if (inLocationTree && PhotoPool.isValidKey(parentKey)) parentKey else photoPoolKey
                } else {
                    photoPoolKey
                }
                photo.copy(originalPath = newFile.absolutePath, poolKey = actualPoolKey)
            }
        } else {
            // With no file on disk, such as a thumbnail, the path is left unchanged and only the
            // pool is set.
            photo.copy(poolKey = photoPoolKey)
        }
        onPhotoReceivedInternal(pooledPhoto)
    }

    private fun sameCameraPhotoContent(left: File, right: File): Boolean {
        // Empty files never match, and files of different lengths are never read. The same path
        // counts as equal without any I/O.
        if (!right.isFile || left.length() == 0L || left.length() != right.length()) return false
        if (left == right) return true
        return runCatching {
            fun compare(first: File, second: File): Boolean =
                DataInputStream(first.inputStream().buffered()).use { firstStream ->
                    DataInputStream(second.inputStream().buffered()).use { secondStream ->
                        val firstBuffer = ByteArray(65_536)
                        val secondBuffer = ByteArray(65_536)
                        var remaining = first.length()
                        while (remaining > 0L) {
                            // A 150,000-byte file is read in chunks of 65,536, 65,536 and 18,928
                            // bytes. Comparing whole buffers is sound because the unused tail
                            // bytes of both buffers come from earlier chunks that already matched.
                            val count = minOf(remaining, firstBuffer.size.toLong()).toInt()
                            firstStream.readFully(firstBuffer, 0, count)
                            secondStream.readFully(secondBuffer, 0, count)
                            if (!firstBuffer.contentEquals(secondBuffer)) return false
                            remaining -= count
                        }
                        // Either file growing after the length check makes this false. A short
                        // read throws, and getOrDefault turns that into false.
                        firstStream.read() == -1 && secondStream.read() == -1
                    }
                }
            // 逐块比较全文件，并要求两个流同时读到末尾；readFully 才保证读满指定长度。
            compare(left, right)
        }.getOrDefault(false)
    }

    private fun onPhotoReceivedInternal(photo: CameraPhoto) {
        var idDuplicate = false
        val updatedInPlace = updateCameraPhotos { list ->
            val idx = if (photo.id.isNotBlank()) {
                list.indexOfFirst { it.id == photo.id }
            } else {
                -1
            }
            when {
                idx >= 0 -> {
                    val existing = list[idx]
                    // Replacement happens only when a downloaded photo upgrades a thumbnail entry.
                    if (photo.isDownloaded && !existing.isDownloaded) {
                        list.toMutableList().apply { set(idx, photo) }
                    } else {
                        // A repeated id that is not an upgrade is rejected, because duplicate ids
                        // would collide as list keys.
                        idDuplicate = true
                        null
                    }
                }
                else -> {
                    val idx2 = list.indexOfFirst {
                        it.name == photo.name && it.poolKey == photo.poolKey &&
                            (it.dateTaken <= 0L || photo.dateTaken <= 0L || it.dateTaken == photo.dateTaken)
                    }
                    if (idx2 < 0) {
                        null
                    } else {
                        val existing = list[idx2]
                        if (photo.isDownloaded && !existing.isDownloaded) {
                            list.toMutableList().apply { set(idx2, photo) }
                        } else {
                            null
                        }
                    }
                }
            }
        }
        if (idDuplicate) {
            addLog(
                "跳过重复照片 id: ${photo.name}（列表内已存在相同 id，避免列表 key 冲突闪退）",
                LogType.WARNING
            )
            return
        }
        if (updatedInPlace != null) {
            _lastCapturedPhoto.value = photo
            scheduleCameraPhotosCacheSave()
            addLog("完整照片已就绪: ${photo.name}（${photo.size / 1024}KB）", LogType.SUCCESS)
            return
        }
        // 同名、同池且拍摄时间相符的照片已在列表中时，不重复加入。
        val dupInPool = _cameraPhotos.value.any {
            it.name == photo.name && it.poolKey == photo.poolKey &&
                (it.dateTaken <= 0L || photo.dateTaken <= 0L || it.dateTaken == photo.dateTaken)
        }
        if (dupInPool) return
        // 同池内同一照片（name+size+dateTaken）24 小时内不重复接收。
        if (getPhotoDedupLedger().isDuplicate(photo.poolKey, photo.name, photo.size, photo.dateTaken)) {
            addLog("跳过重复照片: ${photo.name}（${photo.size / 1024}KB，本池 24 小时内已处理过）", LogType.WARNING)
            return
        } else {
            // Only downloaded photos are recorded in the ledger, so a thumbnail does not block its
            // full file later.
            if (photo.isDownloaded) {
                getPhotoDedupLedger().note(
                    photo.poolKey,
                    photo.name,
                    photo.size,
                    photo.originalPath,
                    photo.dateTaken,
                )
            }
        }
        _lastCapturedPhoto.value = photo
        val updatedPhotos = updateCameraPhotos { list ->
            list + photo
        }
        updatedPhotos?.size?.let { newSize ->
            markPhotoPending(photo.id)
            // The new photo is appended last. For example, a new size of 3 selects index 2.
            _currentPhotoIndex.value = newSize - 1
            _selectedPhotos.value = setOf(photo.id)
            autoDetectPhotoSource()
            scheduleCameraPhotosCacheSave()
            if (photo.isDownloaded) {
                addLog("已接收照片: ${photo.name}（请选择打印张数后点击上传）", LogType.SUCCESS)
            } else {
                addLog("已接收缩略图: ${photo.name}（完整照片下载中...）", LogType.INFO)
            }
            if (photo.isDownloaded) {
                fetchFaceCountFromServer(photo)
            }
        }
    }

}
