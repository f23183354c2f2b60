package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val durableStore: PhotoLiveDurableStore = PhotoLiveDurableStore(application)
    private var uploadConcurrency: Int = 0
    private val waitingQueueIds: MutableList<String> = mutableListOf()
    private val _selectedAlbumId = MutableStateFlow<Int?>(null)
    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    val items: StateFlow<List<PhotoLiveItem>> = _items.asStateFlow()
    private val uploadEngine: PhotoLiveUploadEngine = PhotoLiveUploadEngine()
    private val _isUploading = MutableStateFlow(false)
    private val _uploadCurrent = MutableStateFlow(0)
    private val _uploadSuccess = MutableStateFlow(0)
    private val _uploadSkipped = MutableStateFlow(0)
    private val _uploadFailed = MutableStateFlow(0)
    private val _shareUrl = MutableStateFlow<String?>(null)
    private val _toastMessage = MutableStateFlow<String?>(null)

    // Known cloud CRC64 values, grouped by upload dimension.
    private val cloudCrcsByDimension: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private val _shareVisibilityPrompt = MutableStateFlow<PhotoLiveItem?>(null)
    val shareVisibilityPrompt: StateFlow<PhotoLiveItem?> = _shareVisibilityPrompt.asStateFlow()

    private suspend fun loadCloudCrcs(albumId: Int, token: String) {
        runCatching {
            val response = PhotoLiveApi.api.photoCrcs("Bearer $token", albumId)
            val body = response.body()
            if (response.isSuccessful && body != null && body.code == 0) {
                val byDimension = LinkedHashMap<String, MutableSet<String>>()
                body.data?.items?.forEach { item ->
                    if (item.crc64.isNotBlank()) {
                        byDimension.getOrPut(item.dimension) { LinkedHashSet() }.add(item.crc64)
                    }
                }
                // The cached map is replaced only after a successful response with code 0. An
                // exception, HTTP error or non-zero code leaves the previous map untouched,
                // because runCatching swallows the failure.
                cloudCrcsByDimension.clear()
                cloudCrcsByDimension.putAll(byDimension)
            }
        }
    }

    private fun rememberCloudCrc(crc: String?, awaitingRetouch: Boolean) {
        // Null or blank CRCs are ignored, so no empty key is ever added.
        if (crc.isNullOrBlank()) return
        // Photos awaiting retouch are stored under the "original" dimension.
        val dimension = if (awaitingRetouch) "original" else "normal"
        cloudCrcsByDimension.getOrPut(dimension) { LinkedHashSet() }.add(crc)
    }

    fun forceUpload(item: PhotoLiveItem) {
        updateItem(item.id) {
            it.copy(
                status = PhotoLiveUploadStatus.PENDING,
                retryCount = 0,
                errorMessage = null,
                phase = UploadPhase.CACHED,
                failureKind = UploadFailureKind.NONE,
                retryable = true,
                forceUpload = true,
            )
        }
        // The item state is persisted before the forced upload starts.
        saveItemsToFile()
        startUpload(item.id, force = true)
    }

    fun resumeQueuedUploads() {
        // This does nothing while an upload is running, so a second loop is never started from
        // here.
        if (_isUploading.value) return
        val albumId = _selectedAlbumId.value
        if (albumId == null) {
            _toastMessage.value = "\u8bf7\u5148\u9009\u62e9\u76f4\u64ad\u76f8\u518c"
            return
        }
        val token = authToken
        if (token == null) {
            _toastMessage.value = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
            return
        }
        // The loop restarts only if something is QUEUED. Concurrency is read from the engine again
        // each time, before the loop starts.
        if (_items.value.any { it.status == PhotoLiveUploadStatus.QUEUED }) {
            uploadConcurrency = uploadEngine.concurrency()
            ensureUploadLoop(albumId, token)
            _toastMessage.value = "\u7ee7\u7eed\u4e0a\u4f20\u7b49\u5f85\u4e2d\u7684\u7167\u7247"
            return
        }
        _toastMessage.value = "\u6ca1\u6709\u7b49\u5f85\u4e0a\u4f20\u7684\u7167\u7247"
    }

    fun toggleProtected(itemId: String) {
        updateItem(itemId) { it.copy(isProtected = !it.isProtected) }
        saveItemsToFile()
    }

    fun markCorrupted(itemId: String) {
        updateItem(itemId) { it.copy(isCorrupted = true) }
        saveItemsToFile()
    }

    fun retryFailedItems() {
        // Items awaiting confirmation and corrupted items are left out, so a retry never re-sends
        // them.
        val failedItems = _items.value.filter {
            it.status == PhotoLiveUploadStatus.FAILED &&
                it.phase != UploadPhase.AWAITING_CONFIRMATION &&
                !it.isCorrupted
        }
        if (failedItems.isEmpty()) {
            _toastMessage.value = "\u5931\u8d25\u961f\u5217\u4e3a\u7a7a"
            return
        }
        val ids = failedItems.map { it.id }.toSet()
        _items.value = _items.value.map { item ->
            if (item.id in ids) {
                item.copy(
                    status = PhotoLiveUploadStatus.PENDING,
                    retryCount = 0,
                    errorMessage = null,
                    phase = UploadPhase.CACHED,
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                    autoRetryCount = 0,
                )
            } else {
                item
            }
        }
        // Counters and the share URL are reset only when no upload is running, so a batch in
        // progress keeps its totals.
        if (!_isUploading.value) {
            _uploadSuccess.value = 0
            _uploadSkipped.value = 0
            _uploadFailed.value = 0
            _uploadCurrent.value = 0
            _shareUrl.value = null
        }
        saveItemsToFile()
        startUpload(ids = ids)
    }

    fun repairByReconcile(albumId: Int) {
        reconcileServerState(albumId)
        _toastMessage.value = "\u6b63\u5728\u4e0e\u4e91\u7aef\u91cd\u65b0\u5bf9\u8d26\u2026"
    }

    fun clearUploadCache(albumId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { durableStore.clearAlbumUploadCache(albumId) }
        }
        // The toast is set at once, before the clear has run. Any failure to clear is swallowed.
        _toastMessage.value = "\u5df2\u6e05\u7406\u4e0a\u4f20\u7f13\u5b58\uff0c\u7167\u7247\u6587\u4ef6\u672a\u5220\u9664"
    }

    fun resetUnfinishedUploads(albumId: Int) {
        // Resetting is refused during an upload, because items still in flight would be rewritten
        // under it.
        if (_isUploading.value) {
            _toastMessage.value = "\u8bf7\u5148\u505c\u6b62\u5f53\u524d\u4e0a\u4f20\uff0c\u518d\u91cd\u7f6e\u672a\u5b8c\u6210\u9879"
            return
        }
        var resetCount = 0
        // Only QUEUED, UPLOADING and FAILED items are reset. Unlike a retry, this also clears
        // forceUpload.
        _items.value = _items.value.map { item ->
            if (item.status == PhotoLiveUploadStatus.QUEUED ||
                item.status == PhotoLiveUploadStatus.UPLOADING ||
                item.status == PhotoLiveUploadStatus.FAILED
            ) {
                resetCount++
                item.copy(
                    status = PhotoLiveUploadStatus.PENDING,
                    retryCount = 0,
                    errorMessage = null,
                    phase = UploadPhase.CACHED,
                    failureKind = UploadFailureKind.NONE,
                    retryable = true,
                    autoRetryCount = 0,
                    forceUpload = false,
                )
            } else {
                item
            }
        }
        // When nothing was reset, the cache is not cleared and nothing is saved.
        if (resetCount == 0) {
            _toastMessage.value = "\u6ca1\u6709\u9700\u8981\u91cd\u7f6e\u7684\u672a\u5b8c\u6210\u9879"
            return
        }
        waitingQueueIds.clear()
        publishWaitingQueue()
        // The album cache is cleared before the items are saved, in order, on the IO dispatcher. A
        // failure to clear is swallowed and the save still runs.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { durableStore.clearAlbumUploadCache(albumId) }
            saveItemsNow(albumId)
        }
        _toastMessage.value = "\u5df2\u91cd\u7f6e $resetCount \u5f20\u672a\u5b8c\u6210\u7167\u7247\u4e3a\u5f85\u4e0a\u4f20"
    }

    fun hideItems(items: List<PhotoLiveItem>, onDone: (Int?, Int?, String?) -> Unit) {
        // Hiding passes true as the new visibility flag.
        setItemsVisibility(items, true, onDone)
    }

    fun requestShareVisibility(item: PhotoLiveItem) {
        // The prompt is shown only when the visibility may be flipped to the opposite of
        // remoteHidden.
        if (canChangeShareVisibility(item, !item.remoteHidden)) {
            _shareVisibilityPrompt.value = item
        }
    }

    fun dismissShareVisibilityPrompt() {
        _shareVisibilityPrompt.value = null
    }
}
