package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.ApiResult
import com.torvotra.instantprint.data.remote.ConfirmFailedItem
import com.torvotra.instantprint.data.remote.ConfirmPhotoItem
import com.torvotra.instantprint.data.remote.RetrofitClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    private val localStorage           = LocalStorage(application)

    private val _albums          = MutableStateFlow<List<AlbumItem>>(emptyList())

    private val _selectedAlbumId = MutableStateFlow<Int?>(localStorage.selectedAlbumId)

    private val _items           = MutableStateFlow<List<PhotoLiveItem>>(emptyList())

    private val _itemsByAlbum    = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())

    private val _isUploading     = MutableStateFlow(false)

    private val _uploadFailed    = MutableStateFlow(0)

    private val _uploadToRetouch = MutableStateFlow(
        localStorage.selectedAlbumId?.let { localStorage.isPhotoUploadToRetouch(it) } ?: false
    )

    private val _manualRetouchForced = MutableStateFlow(false)

    // Rebuilds an item from a recovered pending-confirm record: skipped, failed or confirmed.
    private fun recoveredConfirmItem(
        item: PhotoLiveItem,
        failed: ConfirmFailedItem?,
        skipped: Boolean,
        remotePhotoId: Long,
        confirmed: ConfirmPhotoItem?,
        record: PhotoPendingConfirmStore.Record,
    ): PhotoLiveItem {
        // A skipped record counts as no failure, even if a failed entry exists for it.
        val kind = if (failed != null && !skipped) classifyFailure(failed.reason) else UploadFailureKind.NONE
        val awaitingRetouch = record.retouchStatus == "original"
        val updated = item.copy(
            status = when {
                skipped -> PhotoLiveUploadStatus.SKIPPED
                failed != null -> PhotoLiveUploadStatus.FAILED
                else -> PhotoLiveUploadStatus.SUCCESS
            },
            remotePhotoId = if (remotePhotoId > 0L) remotePhotoId else item.remotePhotoId,
            progress = if (failed != null && !skipped) item.progress else 100,
            remoteHidden = if (confirmed != null) confirmed.status == "hidden" else item.remoteHidden,
            retouchPending = awaitingRetouch,
            failureReason = if (!skipped && failed != null) failed.reason else null,
            phase = when {
                skipped -> UploadPhase.DISPLAYED
                failed != null -> UploadPhase.FAILED
                awaitingRetouch -> UploadPhase.SERVER_PROCESSING
                else -> UploadPhase.DISPLAYED
            },
            uploadFailureKind = kind,
            retryable = isRetryableFailure(kind) && item.retryCount < 5,
        )
        // Cloud state is applied only when there is a confirmation and no failure.
        return if (failed == null && confirmed != null) withCloudState(updated, cloudReceipt(confirmed)) else updated
    }

    private fun syncUploadToRetouchForAlbum(albumId: Int?) {
        // While an upload runs, the retouch flags keep their values.
        if (_isUploading.value) return
        val forced = albumId != null &&
            _albums.value.firstOrNull { it.id == albumId }?.manualRetouchEnabled == 1
        _manualRetouchForced.value = forced
        // An album with manual retouch enabled (value 1) forces retouch upload whatever the stored
        // per-album preference says.
        _uploadToRetouch.value = forced || albumId?.let { localStorage.isPhotoUploadToRetouch(it) } == true
    }

    // ── Category: selected category + cached category list ──────────────────
    private val _categories = MutableStateFlow<List<AlbumCategory>>(emptyList())
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)

    private val categoryPrefs = application.getSharedPreferences("photo_category", android.content.Context.MODE_PRIVATE)
    // Per-album cache: albumId → (fetchedAtMillis, list).
    private val categoriesCache = mutableMapOf<Int, Pair<Long, List<AlbumCategory>>>()
    private val categoryEnabledCache = mutableMapOf<Int, Pair<Long, Boolean>>()
    private val CATEGORY_CACHE_TTL_MS = 120_000L

    /**
     * Fetch the category list for the currently selected album when the category
     * feature is enabled. Fresh per-album cache entries are applied directly.
     * Pass force=true to bypass the cache.
     */
    fun loadCategories(force: Boolean = false) {
        // Nothing is loaded without a selected album and a token, and the current category state
        // is left as it is.
        val albumId = _selectedAlbumId.value ?: return
        val token = authToken ?: return
        val now = System.currentTimeMillis()
        // Serve from cache if the data is still fresh and a refresh wasn't forced.
        val cachedCats = categoriesCache[albumId]
        val cachedEnabled = categoryEnabledCache[albumId]
        // The cache is used only when both the enabled flag and the list are younger than the TTL.
        // For example, a list fetched at t=0 and a flag fetched at t=100 000 ms stop counting as
        // fresh at t=120 000 ms.
        if (!force && cachedCats != null && cachedEnabled != null &&
            now - cachedCats.first < CATEGORY_CACHE_TTL_MS &&
            now - cachedEnabled.first < CATEGORY_CACHE_TTL_MS) {
            applyCategories(cachedCats.second, cachedEnabled.second, albumId)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // 先拿启用状态，关闭时不再请求分类列表。
            val enabledState = when (val resp = RetrofitClient.client.getCategoryEnabled(token = token, albumId = albumId)) {
                is ApiResult.Success -> {
                    categoryEnabledCache[albumId] = Pair(System.currentTimeMillis(), resp.data.categoryEnabled)
                    resp.data.categoryEnabled
                }
                else -> when (val prev = cachedEnabled) {
                    // 刷新失败时如果还有旧值，继续按旧值走。
                    null -> return@launch
                    else -> prev.second
                }
            }
            val cats = if (enabledState) {
                when (val list = RetrofitClient.client.getAlbumCategories(token = token, albumId = albumId)) {
                    is ApiResult.Success -> {
                        categoriesCache[albumId] = Pair(System.currentTimeMillis(), list.data.items)
                        list.data.items
                    }
                    else -> categoriesCache[albumId]?.second ?: emptyList()
                }
            } else emptyList()
            applyCategories(cats, enabledState, albumId)
        }
    }

    private fun applyCategories(cats: List<AlbumCategory>, enabledState: Boolean, albumId: Int) {
        _categories.value = cats
        // Restore locked category for this album; fall back to first category.
        val saved = categoryPrefs.getInt("category_id_$albumId", -1)
        val selected = cats.firstOrNull { it.id == saved }?.id
        _selectedCategoryId.value = selected
        // A saved id missing from the list clears the selection. Only an enabled feature with a
        // non-empty list then falls back to the first category.
        if (enabledState && selected == null && cats.isNotEmpty()) {
            _selectedCategoryId.value = cats.first().id
        }
    }

    /** Changes the target category and remembers it for the selected album. */
    fun setSelectedCategory(id: Int?) {
        // 只在分类真正变化时才改写失败项的分类。
        if (_selectedCategoryId.value != id) {
            // Failed items take over the new category.
            val items = _items.value.map { item ->
                // 等确认阶段的图条保持原分类。
                if (item.status == PhotoLiveUploadStatus.FAILED && item.phase != UploadPhase.AWAITING_CONFIRMATION)
                    item.copy(categoryId = id, categoryUseAll = true)
                else item
            }
            _items.value = items
            saveItemsToFile()
        }
        _selectedCategoryId.value = id
        // 分类按相册记住，避免切回来又回默认值。
        _selectedAlbumId.value?.let { categoryPrefs.edit().putInt("category_id_$it", id ?: -1).apply() }
    }

    /** Name of the user's locked target category. Reads the synced category list. */
    fun selectedCategoryName(): String {
        val id = _selectedCategoryId.value ?: return "未分类"
        return _categories.value.firstOrNull { it.id == id }?.name ?: "未分类"
    }

    // Folder holding an album's phone-imported files.
    internal fun phoneImportFolder(albumId: Int) =
        File(getApplication<Application>().filesDir, "album_imports/$albumId")

    /**
     * Phone storage used per album by camera import: albumId → (fileCount, bytes).
     */
    internal fun phoneImportUsage(): Map<Int, Pair<Int, Long>> {
        // Album folder 0 is used only to reach the shared album_imports parent directory.
        val root = phoneImportFolder(0).parentFile ?: return emptyMap()
        return (root.listFiles() ?: emptyArray())
            .mapNotNull { dir ->
                val albumId = dir.name.toIntOrNull() ?: return@mapNotNull null
                // Files ending in ".part" are never counted. Folders with non-numeric names, or
                // with no remaining files, are left out.
                val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
                    ?: emptyList()
                if (files.isEmpty()) return@mapNotNull null
                albumId to (files.size to files.sumOf { it.length() })
            }
            .toMap()
    }

    /**
     * Deletes this album's phone-stored local photos (only those of [selectedIds]
     * when given) together with their print-pool entries.
     *
     * 还在上传 / 排队 / 待补传 / 待确认的图条一律保留。被清掉文件的图条会同时
     * 从内存里的 `_itemsByAlbum` 中剔除并持久化。
     * 返回实际清掉的路径数；读取待确认记录失败时返回 0。
     */
    internal fun clearAlbumLocalPhotos(
        albumId: Int,
        mainViewModel: MainViewModel,
        selectedIds: Set<String>? = null,
    ): Int {
        val isSelectedAlbum = _selectedAlbumId.value == albumId
        val records = if (isSelectedAlbum) _items.value
        else _itemsByAlbum.value[albumId].orEmpty()
        val poolKey = PhotoPool.albumKey(albumId)
        val previews = mainViewModel.cameraPhotos.value.filter { it.poolKey == poolKey }
        // If the pending-confirm records can't be read, nothing is deleted and the function
        // returns 0.
        val pendingRecords = runCatching {
            PhotoPendingConfirmStore.records(getApplication<Application>(), albumId)
        }.getOrElse { return 0 }
        val pendingIds = pendingRecords.mapTo(mutableSetOf()) { it.itemId }

        fun locked(record: PhotoLiveItem): Boolean = record.status == PhotoLiveUploadStatus.UPLOADING
            || record.status == PhotoLiveUploadStatus.QUEUED
            || record.pendingOriginal
            || record.pendingPreview
            || record.id in pendingIds
            || record.phase == UploadPhase.AWAITING_CONFIRMATION
            // 未指定选择范围时，受保护的记录也保留。
            || (selectedIds == null && record.isProtected)

        // Only file-scheme values yield a path, so records referenced by other URI schemes never
        // free a file.
        fun pathsFor(record: PhotoLiveItem): Set<String> = listOf(record.id, record.uri)
            .mapNotNull { value -> Uri.parse(value).takeIf { it.scheme == "file" }?.path }
            .toSet()

        // 锁定的和未选中的图条都保留。
        val lockedRecords = records.filter { locked(it) || (selectedIds != null && it.id !in selectedIds) }
        val lockedPaths = lockedRecords.flatMapTo(mutableSetOf(), ::pathsFor)
        val candidateRecords = records.filterNot(lockedRecords::contains)
        // A path shared with a kept record is removed from the candidates, so a file is deleted
        // only when no kept record still points to it.
        val selectedCandidatePaths = candidateRecords.flatMapTo(mutableSetOf(), ::pathsFor) - lockedPaths
        // Previews without an original path are never touched.
        val affectedPreviews = previews.filter { preview ->
            val path = preview.originalPath ?: return@filter false
            path !in lockedPaths && (selectedIds == null || path in selectedCandidatePaths)
        }
        val affectedPreviewIds = affectedPreviews.mapTo(mutableSetOf()) { it.id }
        if (affectedPreviewIds.isNotEmpty()) {
            deletePrintPoolPhotos(mainViewModel, affectedPreviewIds)
        }

        val folder = phoneImportFolder(albumId)
        // Only files belonging to a deletable candidate record are removed, so untracked files in
        // the folder stay. A file counts as deleted only when delete() returns true.
        val deletedFiles = (folder.listFiles() ?: emptyArray())
            .filter { file ->
                file.isFile &&
                    !file.name.endsWith(".part") &&
                    file.path !in lockedPaths &&
                    (selectedIds == null || file.path in selectedCandidatePaths) &&
                    file.path in selectedCandidatePaths
            }
            .filter { file ->
                file.delete()
            }
        val removedPaths = deletedFiles.mapTo(mutableSetOf()) { file -> file.path }
        // Preview paths whose file no longer exists also count as removed, even when this call did
        // not delete them.
        removedPaths += affectedPreviews.mapNotNull { preview ->
            preview.originalPath?.takeUnless { path -> File(path).exists() }
        }

        // 只剔除文件已被清掉、且未上传成功也未跳过的候选图条。
        val remaining = records.filter { record ->
            val isCandidate = record in candidateRecords
            // Successful and skipped records stay in the list even after their local file is gone.
            val removable = isCandidate && pathsFor(record).any { it in removedPaths } &&
                record.status != PhotoLiveUploadStatus.SUCCESS &&
                record.status != PhotoLiveUploadStatus.SKIPPED
            !removable
        }
        val changed = remaining.size != records.size
        if (changed) {
            _itemsByAlbum.value = _itemsByAlbum.value + (albumId to remaining)
            if (isSelectedAlbum) {
                _items.value = remaining
                // The failed count is recomputed from the remaining items only for the album on
                // screen.
                _uploadFailed.value = remaining.count { it.status == PhotoLiveUploadStatus.FAILED }
            }
            saveItemsToFile(albumId)
        }
        // The count is of distinct paths, not of records or files.
        return removedPaths.size
    }

    companion object
}
