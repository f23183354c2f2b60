package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    internal val _albumsState = MutableStateFlow("")
    internal val _selectedAlbumId = MutableStateFlow<Int?>(null)
    internal val _categories = MutableStateFlow<List<AlbumCategory>>(emptyList())
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    private val _isCategoryEnabled = MutableStateFlow(false)
    internal val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    internal val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())
    private val _isUploading = MutableStateFlow(false)
    private val _shareUrl = MutableStateFlow<String?>(null)
    internal val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.MANUAL)
    private val _uploadScope = MutableStateFlow(UploadQuickScope.ALL)
    private val _backgroundUpload = MutableStateFlow(false)

    private var loadedToken: String? = null

    internal fun autoResumeAfterNetworkRecovery() {
        val albumId = _selectedAlbumId.value ?: return
        if (getAuthToken() == null) return

        // 未在上传时，只有存在排队中的照片才需要恢复
        if (!_backgroundUpload.value && !_isUploading.value) {
            if (_items.value.none { it.status == PhotoLiveUploadStatus.QUEUED }) return
        }

        // 30 秒内不重复自动恢复
        val now = System.currentTimeMillis()
        if (now - lastAutoResumeAt < 30_000L) return

        replayPendingConfirms(albumId)

        val mode = _uploadMode.value
        val retryIds = _items.value.filter {
            it.status == PhotoLiveUploadStatus.FAILED &&
                    it.retryable &&
                    it.failureKind == UploadFailureKind.NETWORK &&
                    (mode != PhotoLiveUploadMode.STARRED || it.starRating in 1..5)
        }.map { it.id }.toSet()

        // 因网络失败的照片重新置为待上传
        if (retryIds.isNotEmpty()) {
            _items.update { items ->
                items.map {
                    if (it.id in retryIds) {
                        it.copy(
                            status = PhotoLiveUploadStatus.PENDING,
                            progress = 0,
                            failureKind = null,
                            uploadPhase = UploadPhase.CACHED
                        )
                    } else {
                        it
                    }
                }
            }
            saveItemsToFile()
        }

        // null means every eligible item is uploaded (AUTOMATIC). MANUAL only re-sends the network
        // failures reset above, and STARRED sends pending starred photos.
        val uploadIds: Set<String>? = when (mode) {
            PhotoLiveUploadMode.MANUAL -> retryIds
            PhotoLiveUploadMode.AUTOMATIC -> null
            PhotoLiveUploadMode.STARRED -> pendingStarredPhotoIds()
        }

        // When no explicit id set exists, the count covers pending or queued items whose original
        // is available.
        val count = uploadIds?.size ?: _items.value.count {
            !it.pendingOriginal &&
                    (it.status == PhotoLiveUploadStatus.PENDING || it.status == PhotoLiveUploadStatus.QUEUED)
        }

        if (count != 0) {
            // The throttle timestamp is set only when something is actually resumed. A resume that
            // finds nothing to do does not block the next attempt for 30 seconds.
            lastAutoResumeAt = now
            startUpload(photoIds = uploadIds, mode = mode)
            _toastMessage.value = "网络已恢复，继续上传 $count 张"
        }
    }

    fun loadAlbums(force: Boolean = false) {
        val token = getAuthToken() ?: return

        // This is true only when a previous token exists and differs, so a switched account forces
        // a reload.
        val changed = loadedToken != null && loadedToken != token

        if (!force && _albumsState.value == "loaded" && !changed) return

        loadedToken = token
        _albumsState.value = "loading"

        viewModelScope.launch { loadAlbumsTask(token = token, vm = this@PhotoLiveViewModel) }
    }
    fun selectAlbum(id: Int?) {
        // Any selection is refused while uploading, including reselecting the same album.
        if (_isUploading.value) {
            _toastMessage.value = "其他相册正在上传，暂不支持多相册同时上传"
            return
        }

        val prevAlbumId = _selectedAlbumId.value

        // 切换相册时关闭分享可见性提示
        if (id != prevAlbumId) {
            dismissShareVisibilityPrompt()
        }

        if (prevAlbumId != null) {
            // The outgoing album's items are stored back into the per-album map before _items is
            // replaced, so its progress is kept.
            _itemsByAlbum.value = _itemsByAlbum.value + (prevAlbumId to _items.value)
            saveItemsToFile()
        }

        // Bumping the epoch invalidates delayed resume tasks launched by earlier selections. The
        // pending-confirm set is cleared because it belongs to the previous album.
        uploadRequestEpoch += 1
        pendingConfirmIds = emptySet()

        // 只有切换相册才清空分类
        if (id != prevAlbumId) {
            _albumCloudRetouch.value = null
            // A missing cache entry leaves categories disabled.
            val categoryEnabled = id != null && (categoryEnabledCache[id]?.second == true)
            _isCategoryEnabled.value = categoryEnabled

            if (id == null) {
                _categories.value = emptyList()
                _selectedCategoryId.value = null
            } else {
                applyCategories(categoriesCache[id]?.second.orEmpty(), categoryEnabled, id)
            }
        }

        _selectedAlbumId.value = id

        val mode = id?.let { savedUploadMode(it) } ?: PhotoLiveUploadMode.MANUAL
        _uploadMode.value = mode

        val savedScope = id?.let { albumPrefs.getString("photo_upload_scope_$it", null) }
        // A missing or unrecognised saved scope falls back to ALL.
        _uploadScope.value = UploadQuickScope.entries.firstOrNull { it.name == savedScope }
            ?: UploadQuickScope.ALL

        val rawItems = id?.let { _itemsByAlbum.value[it] } ?: emptyList()

        val cleanedItems = dedupeItems(rawItems)
        _items.value = cleanedItems

        // Only persisted when deduplication removed something. For example, 12 raw items reduced
        // to 10 are written back.
        if (cleanedItems.size != rawItems.size && id != null) {
            _itemsByAlbum.value = _itemsByAlbum.value + (id to cleanedItems)
            saveItemsToFile()
        }

        if (id != null) {
            albumPrefs.edit().putInt(KEY_LAST_ALBUM_ID, id).apply()
        } else {
            albumPrefs.edit().remove(KEY_LAST_ALBUM_ID).apply()
        }

        syncUploadToRetouchForAlbum(id)

        if (id != null) {
            // The level is captured now, so the IO task uses the value current at selection time.
            val level = _compressLevel.value
            viewModelScope.launch(Dispatchers.IO) {
                applyCompressLevelTask(
                    level = level,
                    vm = this@PhotoLiveViewModel,
                    albumId = id
                )
            }
        }


        if (id != null) {
            viewModelScope.launch {
                val token = getAuthToken() ?: return@launch
                loadCloudCrcs(id, token)
            }
        }

        if (id != null) {
            replayPendingConfirms(id)
        }

        if (id != null) {
            viewModelScope.launch {
                delay(800)

                val token = getAuthToken() ?: return@launch
                // The epoch is read after the delay and compared again after
                // recoverPendingConfirms suspends. Any selectAlbum call in between bumps it, so a
                // stale resume never starts an upload loop for an album the user has left.
                val epoch = uploadRequestEpoch

                val ok = recoverPendingConfirms(id, token)
                if (!ok) return@launch

                if (
                    _selectedAlbumId.value != id ||
                    _isUploading.value ||
                    epoch != uploadRequestEpoch
                ) return@launch

                // Queued items still awaiting confirmation are excluded, so they do not count as
                // unfinished work to restart.
                val hasQueuedLeft = _items.value.any {
                    it.status == PhotoLiveUploadStatus.QUEUED &&
                            !pendingConfirmIds.contains(it.id)
                }

                if (!hasQueuedLeft) return@launch

                uploadConcurrency = uploadEngine.concurrency()
                ensureUploadLoop(id, token)

                _toastMessage.value = "检测到上次未完成上传，已继续"
            }
        }

        // There is no share link until at least one item has uploaded successfully.
        if (!_items.value.any { it.status == PhotoLiveUploadStatus.SUCCESS }) {
            _shareUrl.value = null
        }

    }
    private fun replayPendingConfirms(albumId: Int) {
        val token = getAuthToken() ?: return

        viewModelScope.launch {
            recoverPendingConfirms(albumId, token)
        }
    }
    private var pendingConfirmIds: Set<String> = emptySet()
    internal val _compressLevel = MutableStateFlow("")
    internal val albumPrefs: SharedPreferences =
        application.getSharedPreferences("album_prefs", Context.MODE_PRIVATE)
    internal val KEY_LAST_ALBUM_ID = "last_album_id"
    private val uploadEngine = PhotoLiveUploadEngine()
    internal val _toastMessage = MutableStateFlow("")

    private var lastAutoResumeAt: Long = 0L
    private var uploadRequestEpoch: Long = 0L
    private var uploadConcurrency: Int = 0

    internal val categoriesCache = mutableMapOf<Int, Pair<Long, List<AlbumCategory>>>()
    internal val categoryEnabledCache = mutableMapOf<Int, Pair<Long, Boolean>>()
    private val _albumCloudRetouch = MutableStateFlow<AlbumCloudRetouchConfig?>(null)
}
