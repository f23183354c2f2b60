package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.ImageCompressor
import com.torvotra.instantprint.util.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 合影大图(PhotoLive) ViewModel：
 * - 按相册隔离存储照片列表
 * - 记录当前分享码 & 上传统计
 */
class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    private val localStorage = LocalStorage(application)
    private val durableStore = PhotoLiveDurableStore(application)

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    // 当前选中相册的照片列表
    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())

    // 按相册隔离存储：albumId -> 该相册的照片列表
    private val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())

    private val _isUploading = MutableStateFlow(false)
    private val _uploadSuccess = MutableStateFlow(0)
    private val _uploadSkipped = MutableStateFlow(0)
    private val _uploadFailed = MutableStateFlow(0)

    // ========== 分享码 ==========
    private val _shareUrl = MutableStateFlow<String?>(null)

    // ========== 上传模式 ==========
    private val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.AUTOMATIC)

    // ========== 压缩质量档位（level 字符串）==========
    private val _compressLevel =
        MutableStateFlow(localStorage.getPhotoCompressLevel() ?: defaultCompressLevel)

    // 待确认条目的 id
    private var pendingConfirmIds: Set<String> = emptySet()

    /** 选择压缩质量档位：即刻生效并保存到本地；已选相册时同步写入该相册的上传配置。 */
    fun setCompressLevel(level: String) {
        _compressLevel.value = level
        localStorage.savePhotoCompressLevel(level)
        // The level is saved locally even when no album is selected. The per-album upload config
        // is only written once an album is selected.
        val album = _selectedAlbumId.value ?: return
        // A negative edge from maxEdgeFor is stored as 0. Album, level and mode are captured now,
        // so later changes do not alter this write.
        val maxEdge = ImageCompressor.maxEdgeFor(level).coerceAtLeast(0)
        val autoUpload = _uploadMode.value == PhotoLiveUploadMode.AUTOMATIC
        viewModelScope.launch(Dispatchers.IO) {
            // 使用调用时捕获的相册与档位快照；写入失败时忽略
            runCatching { durableStore.saveUploadConfig(album, level, maxEdge, autoUpload) }
        }
    }

    /**
     * 配额已满时把档位改为 [nextLevel]，并将 [ids] 对应条目重新排到等待队列队首。
     * 档位已经是 [nextLevel] 或未选中相册时不做任何处理。
     */
    private fun downgradeToNextLevel(ids: List<String>, nextLevel: String) {
        val albumId = _selectedAlbumId.value ?: return
        // Repeat quota failures at the same level return here, so the toast, the re-queue and the
        // config write happen once per downgrade.
        if (_compressLevel.value == nextLevel) return
        _compressLevel.value = nextLevel
        localStorage.savePhotoCompressLevel(nextLevel)
        val autoUpload = _uploadMode.value == PhotoLiveUploadMode.AUTOMATIC
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                durableStore.saveUploadConfig(
                    albumId, nextLevel,
                    ImageCompressor.maxEdgeFor(nextLevel).coerceAtLeast(0),
                    autoUpload,
                )
            }
        }
        val idSet = ids.toSet()
        _items.value = _items.value.map { item ->
            if (item.id in idSet) {
                item.copy(
                    status = PhotoLiveUploadStatus.QUEUED, progress = 0, error = null,
                    phase = UploadPhase.QUEUED, failureKind = UploadFailureKind.NONE, retryable = true,
                )
            } else {
                item
            }
        }
        // Items are reset to QUEUED with a clean error state first, so their status matches the
        // waiting queue they rejoin.
        enqueueWaiting(ids, true)
        saveItemsToFile()
        _toastMessage.value = "「高清合影大图」配额已满，已自动改用超高清继续上传"
        AppLogger.w("高清合影大图配额满：相册 $albumId 档位自动改为 $nextLevel，${ids.size} 张重新入队")
    }

    // ========== 仅上传至后期精修(相册级别开关，持久化到本地存储)==========
    private val _uploadToRetouch = MutableStateFlow(false)
    // 相册强制后期精修时为 true：不允许手动修改。
    private val _manualRetouchForced = MutableStateFlow(false)
    /**
     * 待 UI 展示的 Toast 文案（如配额已满自动降档、照片损坏无法重试）。
     */
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * 应用相册级手动后期开关（上传中不生效）。强制时只展示 ON，不覆盖用户上次选择；
     * 未强制时恢复当前相册保存的设置。仅刷新当前状态，不写入相册配置。
     */
    fun applyAlbumManualRetouch(enabled: Boolean) {
        if (_isUploading.value) return
        _manualRetouchForced.value = enabled
        val albumOverride = _selectedAlbumId.value
        // When not forced, the album's saved choice is restored. With no album selected, this
        // falls back to false.
        _uploadToRetouch.value = if (enabled) true else albumOverride?.let { localStorage.isPhotoUploadToRetouch(it) } ?: false
    }

    /** 手动切换“仅上传至后期精修”(按相册维度持久化)。强制时不允许手改。*/
    fun setUploadToRetouch(
        enabled: Boolean,
    ) {
        // While forced, any requested value is replaced by ON, and nothing is persisted.
        if (_manualRetouchForced.value) {
            // 强制：保持 ON，不允许改成 false
            _uploadToRetouch.value = true
            return
        }
        _uploadToRetouch.value = enabled
        // 未选中相册时不落盘
        val albumOverride = _selectedAlbumId.value
        if (albumOverride != null) {
            localStorage.savePhotoUploadToRetouch(enabled, albumOverride)
        }
    }

    /**
     * 移除单张图片（上传中/排队中的条目不可移除）
     */
    // 维护 _uploadSuccess / _uploadSkipped / _uploadFailed 计数器一致性
    fun removeItem(item: PhotoLiveItem) {
        // In-flight items are ignored, so the counters only change for finished items.
        if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED) return
        _items.value = _items.value.filter { it.id != item.id }

        // Each counter is decremented for its own status and floored at 0, so it never goes
        // negative.
        when (item.status) {
            PhotoLiveUploadStatus.SUCCESS -> {
                _uploadSuccess.value = (_uploadSuccess.value - 1).coerceAtLeast(0)
                // 已上传照片被移除：相册照片数同步减一
                val albumId = _selectedAlbumId.value
                // Only a removed SUCCESS item lowers the album photo count, by exactly one.
                if (albumId != null) refreshAlbumPhotoCount(albumId, delta = -1)
            }
            PhotoLiveUploadStatus.SKIPPED -> _uploadSkipped.value = (_uploadSkipped.value - 1).coerceAtLeast(0)
            PhotoLiveUploadStatus.FAILED -> _uploadFailed.value = (_uploadFailed.value - 1).coerceAtLeast(0)
            else -> {} // 其他状态：计数器未累加，跳过
        }
        // The share link is kept only while at least one successful item remains.
        if (_items.value.none { it.status == PhotoLiveUploadStatus.SUCCESS }) {
            _shareUrl.value = null
        }
        saveItemsToFile()
    }

    /**
     * 清空所有任务
     */
    fun clearItems() {
        // 上传中不允许清空，避免丢失在途条目
        if (_isUploading.value) return
        _items.value = emptyList()
        // The counters are zeroed together with the list, so the stats match the empty state.
        _uploadSuccess.value = 0
        _uploadSkipped.value = 0
        _uploadFailed.value = 0
        _shareUrl.value = null
        saveItemsToFile()
    }

    /**
     * 剔除本地文件已不存在的条目。
     * 上传中/排队中/已成功的条目以及 content:// 条目不会被剔除。
     *
     * @param restrictToPaths 只检查这些文件路径(null=检查全部)
     * @return 被剔除条目数量
     */
    fun purgeMissingFiles(restrictToPaths: Set<String>? = null): Int {
        // Nothing is purged while uploading; the result is 0.
        if (_isUploading.value) return 0

        val albumId = _selectedAlbumId.value

        // 识别缺失的磁盘文件
        val stale = mutableListOf<PhotoLiveItem>()
        val remaining = mutableListOf<PhotoLiveItem>()
        for (item in _items.value) {
            // 上传中/排队中条目绝不剔除
            if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED) {
                remaining.add(item)
            } else if (item.status == PhotoLiveUploadStatus.SUCCESS) {
                remaining.add(item)
            } else if (shouldDrop(restrictToPaths, item)) {
                stale.add(item)
            } else {
                remaining.add(item)
            }
        }

        // With nothing stale, the list and the file are left untouched.
        if (stale.isEmpty()) return 0

        // 维护统计计数器
        for (item in stale) {
            when (item.status) {
                PhotoLiveUploadStatus.SKIPPED -> _uploadSkipped.value = (_uploadSkipped.value - 1).coerceAtLeast(0)
                PhotoLiveUploadStatus.FAILED  -> _uploadFailed.value  = (_uploadFailed.value - 1).coerceAtLeast(0)
                else -> {} // 其他状态：计数器未累加，跳过
            }
        }

        _items.value = remaining
        if (albumId != null) {
            // The per-album map gets the same trimmed list, so switching albums does not bring
            // back purged items.
            _itemsByAlbum.value = _itemsByAlbum.value + (albumId to remaining)
        }
        saveItemsToFile()
        return stale.size
    }

    // 判断条目是否因本地文件缺失而应剔除
    private fun shouldDrop(restrictToPaths: Set<String>?, item: PhotoLiveItem): Boolean {
        // shouldDrop repeats the status guard, so it also holds when called on its own.
        if (item.status == PhotoLiveUploadStatus.UPLOADING || item.status == PhotoLiveUploadStatus.QUEUED || item.status == PhotoLiveUploadStatus.SUCCESS) return false
        // URIs with any other scheme are never dropped.
        val filePath = when {
            // localFile 模式：去掉 file:// 前缀
            item.uri.startsWith("file://") -> item.uri.removePrefix("file://")
            // content:// 不按文件路径判断，跳过
            item.uri.startsWith("content://") -> return false
            item.uri.startsWith("/") -> item.uri
            else -> return false
        }
        // 限定了路径集合时，只检查集合内的路径；最终以磁盘文件是否存在为准
        if (restrictToPaths != null && filePath !in restrictToPaths) return false
        return !File(filePath).exists()
    }

    /**
     * 清除已成功/已跳过的记录（其余条目保留）
     */
    fun clearCompletedItems() {
        // 同 clearItems():防止上传中误伤在途条目
        if (_isUploading.value) return
        _items.value = _items.value.filter { item ->
            item.status != PhotoLiveUploadStatus.SUCCESS && item.status != PhotoLiveUploadStatus.SKIPPED
        }
        saveItemsToFile()
    }

    /**
     * 重试单张图片。
     * 特殊：待确认条目的重试语义不是"重新上传",而是交给 replayPendingConfirms 重放。
     */
    fun retryItem(item: PhotoLiveItem) {
        // A pending-confirm item is recognised by its phase or by its id in pendingConfirmIds.
        // With no album selected, nothing is replayed, and the item is still not re-uploaded.
        if (item.phase == UploadPhase.AWAITING_CONFIRMATION || item.id in pendingConfirmIds) {
            _selectedAlbumId.value?.let { replayPendingConfirms(it) }
            return
        }
        // Corrupted items only get a toast, and their state is left untouched.
        if (item.isCorrupted) {
            _toastMessage.value = "该照片文件已损坏，无法重试上传"
            return
        }
        // retryCount restarts at 0 and the phase goes back to CACHED, so the retry starts with a
        // fresh attempt budget.
        updateItem(item.id) {
            it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, error = null,
                phase = UploadPhase.CACHED, failureKind = UploadFailureKind.NONE, retryable = true,
                retryCount = 0)
        }
        saveItemsToFile()
        startUpload(item.id, isRetry = true)
    }

    companion object
}
