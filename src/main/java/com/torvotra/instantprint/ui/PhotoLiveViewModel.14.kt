package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Drives album selection, the photo item list and the upload queue; items change status from
 * PENDING to QUEUED here before uploading starts.
 */
class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    private val _albums = MutableStateFlow<List<AlbumItem>>(emptyList())

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())

    private val _uploadMode = MutableStateFlow(PhotoLiveUploadMode.IDLE)

    // 手动模式的快捷上传范围。
    private val _uploadScope = MutableStateFlow(UploadQuickScope.NEW_ONLY)

    fun startUpload(
        onlyItemId: String? = null,
        onlyItemIds: Set<String>? = null,
        insertAtHead: Boolean = false,
        // Non-null = this entry was triggered automatically; after the async re-confirmation the upload
        // only proceeds if the current mode still equals it. null = explicitly triggered by the user,
        // so no re-check is needed.
        automaticMode: PhotoLiveUploadMode? = null,
    ) {
        // With no token or no selected album, only a toast is set; no coroutine is launched and no
        // item changes.
        val token = authToken ?: run {
            _toastMessage.value = "未登录，请先登录"
            return
        }
        val albumId = _selectedAlbumId.value ?: run {
            _toastMessage.value = "请先选择直播相册"
            return
        }
        // Snapshot the request epoch at entry; it is re-checked after the suspended recovery so nothing
        // is queued under stale state.
        val epoch = uploadRequestEpoch
        AppLogger.i("▶ 上传入口 album=$albumId onlyItem=$onlyItemId onlyItems=${onlyItemIds?.size ?: 0} 总项=${_items.value.size} 待传=${_items.value.count { it.status == PhotoLiveUploadStatus.PENDING }}")
        viewModelScope.launch {
            // 先尝试恢复未完成的上传确认。
            val ok = recoverPendingConfirms(albumId, token)
            if (!ok) {
                // The album is checked first, then the token; if both are unchanged, the
                // confirmation is taken to be still outstanding.
                val reason = when {
                    _selectedAlbumId.value != albumId -> "已切换相册，本次上传已取消"
                    authToken != token -> "登录状态已变化，请重新登录后再传"
                    else -> "上次的上传确认尚未完成，请稍后重试"
                }
                AppLogger.w("上传入口中止：$reason（album=$albumId）")
                _toastMessage.value = reason
                return@launch
            }
            // 等待确认期间相册、登录或请求批次发生变化时放弃本次上传。
            if (_selectedAlbumId.value != albumId || authToken != token || uploadRequestEpoch != epoch) {
                AppLogger.w("上传入口中止：等待确认期间状态已变化（album=$albumId，当前=${_selectedAlbumId.value}）")
                _toastMessage.value = "已切换相册或账号，本次上传已取消"
                return@launch
            }
            // automaticMode 非空表示本次为自动触发，需与当前模式一致。
            if (automaticMode != null && _uploadMode.value != automaticMode) return@launch
            enqueueUpload(token, albumId, onlyItemId, onlyItemIds, insertAtHead)
        }
    }
    /**
     * 校验分类与候选照片后入队，并启动上传循环。
     */
    private fun enqueueUpload(
        token: String,
        albumId: Int,
        onlyItemId: String?,
        onlyItemIds: Set<String>?,
        insertAtHead: Boolean,
    ) {
        val album = _albums.value.find { it.id == albumId }
        // 开启了「照片分类」却没选分类：拒绝入队。
        if (_isCategoryEnabled.value && _selectedCategoryId.value == null) {
            _toastMessage.value = if (_categories.value.isEmpty()) {
                "该相册已开启照片分类，但还没有任何分类，请先在网页端相册管理里创建分类"
            } else {
                "该相册已开启照片分类，请先选择上传分类（可点页面上方「上传到分类」那条设置）"
            }
            return
        }

        val hadExplicitSelection = onlyItemId != null || onlyItemIds != null
        // Items awaiting confirmation or still fetching their original or preview never qualify.
        // With an explicit selection, onlyItemIds takes precedence over onlyItemId and the quick
        // scope is ignored.
        val candidates = _items.value.filter { item ->
            item.id !in pendingConfirmIds &&
            item.phase != UploadPhase.AWAITING_CONFIRMATION &&
                !item.pendingOriginal &&
                !item.pendingPreview &&
                item.status == PhotoLiveUploadStatus.PENDING &&
                if (hadExplicitSelection) {
                    when {
                        onlyItemIds != null -> item.id in onlyItemIds
                        onlyItemId != null -> item.id == onlyItemId
                        else -> true
                    }
                } else {
                    matchesQuickScope(item, _uploadScope.value)
                }
        }

        // 显式选中的照片还在下载原图时，提示稍候。
        if (hadExplicitSelection && candidates.isEmpty() && _items.value.any {
                it.pendingOriginal && ((onlyItemIds != null && it.id in onlyItemIds) || it.id == onlyItemId)
            }) {
            _toastMessage.value = "原图下载中，请稍候"
            return
        }

        // Skip corrupt photos.
        val corruptCount = candidates.count { it.isCorrupted() }
        if (corruptCount > 0) {
            _toastMessage.value = "已跳过 $corruptCount 张损坏照片"
        }
        val toUpload = candidates.filterNot { it.isCorrupted() }
        // With an explicit selection, the generic "nothing to upload" toast is not shown; if
        // photos were corrupt, the count toast set above is replaced by this one.
        if (toUpload.isEmpty() && hadExplicitSelection) {
            if (corruptCount > 0) {
                _toastMessage.value = "选中的照片已损坏，无法上传"
            }
            AppLogger.w("上传跳过：显式选中的照片均不可传（候选=${candidates.size} 损坏=$corruptCount）")
            return
        }
        if (toUpload.isEmpty()) {
            _toastMessage.value = when {
                corruptCount > 0 -> "没有可上传的照片（损坏文件已跳过）"
                pendingConfirmIds.isNotEmpty() -> "正在等待上传确认，请稍后重试"
                else -> "没有待上传的照片"
            }
            AppLogger.w("上传跳过：无可传项（总项=${_items.value.size} 待传候选=${candidates.size} 损坏=$corruptCount 等确认=${pendingConfirmIds.size} 范围=${_uploadScope.value}）")
            return
        }

        // A non-null result is a user-facing message. It blocks the whole batch after the local
        // checks have passed.
        val effectivePhotoMode = uploadEngine.preflight(albumId)
        if (effectivePhotoMode != null) {
            AppLogger.w("上传被预检拦截：$effectivePhotoMode（album=$albumId）")
            _toastMessage.value = effectivePhotoMode
            return
        }

        AppLogger.i("上传入队：${toUpload.size} 张（album=$albumId）")
        // Ids are recorded as passed in, not only those that survived the filters.
        if (onlyItemId != null) prioritizedUploadIds.add(onlyItemId)
        if (onlyItemIds != null) {
            prioritizedUploadIds.addAll(onlyItemIds)
        }
        val inQueueIds = toUpload.map { it.id }.toSet()
        val coordinatesManualRetouch = album?.manualRetouchEnabled == 1
        _items.value = _items.value.map { item ->
            if (item.id in inQueueIds) {
                item.copy(
                    status = PhotoLiveUploadStatus.QUEUED,
                    phase = UploadPhase.QUEUED,
                    failureKind = UploadFailureKind.NONE,
                    uploadProgress = 0,
                    uploadCategoryId = if (item.uploadCategoryLocked) item.uploadCategoryId else _selectedCategoryId.value,
                    uploadCategoryLocked = true,
                    uploadSessionOwned = true,
                    awaitingRetouch = item.awaitingRetouch || coordinatesManualRetouch,
                )
            } else {
                item
            }
        }
        // Saved before the ids enter the waiting queue, so the stored QUEUED state matches what
        // the loop will process.
        saveItemsToFile()
        enqueueWaiting(toUpload.map { it.id }, atHead = insertAtHead)
        // 后台处理本次入队的照片。
        viewModelScope.launch {
            recover(toUpload, scopeId = albumId)
        }
        // Read on every enqueue so the loop started or woken below uses the engine's current
        // setting.
        uploadConcurrency = uploadEngine.concurrency()
        ensureUploadLoop(albumId, token)
        // 唤醒等待中的上传循环。
        uploadWakeSignal?.trySend(Unit)
    }

}
