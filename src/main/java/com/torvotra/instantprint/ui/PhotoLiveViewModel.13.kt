package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    // --- StateFlow for the items belonging to the CURRENTLY SELECTED album (shown on screen) ---
    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    val items: StateFlow<List<PhotoLiveItem>> = _items

    // --- Per-album cache: albumId -> items ---
    private val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())

    // --- Batched progress updates: itemId -> latest progress, flushed periodically ---
    private val pendingProgressUpdates = mutableMapOf<String, Int>()
    private var progressFlushJob: Job? = null

    // Status changes are reported via markSessionOutcome while a session is active
    private var sessionActive = false

    // --- Upload counters of the selected album ---
    private val _uploadSuccess = MutableStateFlow(0)
    private val _uploadSkipped = MutableStateFlow(0)

    // --- Toast message ---
    internal val _toastMessage = MutableStateFlow("")

    /**
     * Replaces an item's image URI, clears its thumbnail URI and persists the items.
     */
    fun replaceItemImage(id: String, newUri: String) {
        updateItem(id) { it.copy(imageUri = newUri, thumbnailUri = null) }
        saveItemsToFile()
    }

    fun deleteItems(
        items: List<PhotoLiveItem>,
        mainViewModel: MainViewModel,
        onDone: ((Int, Int, String?) -> Unit)?
    ) {
        val cloudItems = items.filter {
            (it.status == PhotoLiveUploadStatus.SUCCESS || it.status == PhotoLiveUploadStatus.SKIPPED) &&
                it.remotePhotoId > 0
        }
        if (cloudItems.isEmpty()) {
            val reason = "选中的照片没有可移入云端回收站的照片"
            _toastMessage.value = reason
            onDone?.invoke(0, 0, reason)
            return
        }

        // With no token or no selected album this returns without calling onDone.
        val token = getAuthToken() ?: return
        val targetAlbumId = _selectedAlbumId.value ?: return

        viewModelScope.launch {
            try {
                val cloudIdsById = currentCloudPhotoIds(token, targetAlbumId, cloudItems)
                // Several local items can share one remote photo ID, so each ID is sent only once.
                val idsToDeleteFromServer = cloudIdsById.values.distinct()
                val deletedRemoteIds = moveToRecycleBin(token, targetAlbumId, idsToDeleteFromServer)
                // An item counts as deleted only when the server confirmed its remote ID.
                val deletedItemIds = cloudIdsById.filterValues { it in deletedRemoteIds }.keys

                if (deletedRemoteIds.isNotEmpty()) {
                    // The selection can change during the network calls, so it is checked again to
                    // decide whether the on-screen list or the cache is updated.
                    val isSelected = _selectedAlbumId.value == targetAlbumId
                    val currentItems = if (isSelected) _items.value else (_itemsByAlbum.value[targetAlbumId] ?: emptyList())
                    // Items still uploading or queued stay in the list even when their remote
                    // photo was deleted.
                    val itemsToClearLocally = currentItems.filter {
                        it.id in deletedItemIds &&
                            it.status != PhotoLiveUploadStatus.UPLOADING &&
                            it.status != PhotoLiveUploadStatus.QUEUED
                    }
                    clearAlbumLocalPhotos(
                        targetAlbumId,
                        mainViewModel,
                        itemsToClearLocally.map { it.id }.toSet()
                    )
                    val updated = currentItems - itemsToClearLocally.toSet()
                    _itemsByAlbum.value = _itemsByAlbum.value + (targetAlbumId to updated)
                    if (isSelected) {
                        _items.value = updated
                        _uploadSuccess.value = updated.count { it.status == PhotoLiveUploadStatus.SUCCESS }
                        _uploadSkipped.value = updated.count { it.status == PhotoLiveUploadStatus.SKIPPED }
                    }
                    // Only cleared SUCCESS items lower the album count; SKIPPED ones do not.
                    refreshAlbumPhotoCount(
                        targetAlbumId,
                        -itemsToClearLocally.count { it.status == PhotoLiveUploadStatus.SUCCESS }
                    )
                    saveItemsToFile(targetAlbumId)
                }

                // For example, 5 cloud items with 3 confirmed gives 2 unconfirmed, which is added
                // to the message.
                val unresolved = cloudItems.size - deletedItemIds.size
                val message = buildString {
                    append("已移入回收站 ")
                    append(deletedRemoteIds.size)
                    append(" 张")
                    if (unresolved > 0) append("，$unresolved 张未确认，请刷新后重试")
                }
                _toastMessage.value = message
                // The message is passed on only when some items stayed unconfirmed; otherwise the
                // third argument is null.
                onDone?.invoke(deletedRemoteIds.size, 0, message.takeIf { unresolved > 0 })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = "删除失败：${friendlyNetworkError(e)}"
                _toastMessage.value = message
                onDone?.invoke(0, 0, message)
            }
        }
    }

    // --- Private helpers ---

    private fun updateItem(id: String, transform: (PhotoLiveItem) -> PhotoLiveItem) {
        _items.value = _items.value.map { item ->
            if (item.id == id) {
                val updated = transform(item)
                // A session outcome is reported only when the status actually changes.
                if (sessionActive && updated.status != item.status) {
                    markSessionOutcome(id, updated)
                }
                updated
            } else item
        }
    }

    private fun updateUploadProgress(itemId: String, progress: Int) {
        // Batch progress updates: accumulate and apply in batch every 150ms.
        pendingProgressUpdates[itemId] = progress
        // While a flush is pending, later calls only overwrite the stored value, so the latest
        // progress per item wins.
        if (progressFlushJob?.isActive == true) return // already scheduled
        progressFlushJob = viewModelScope.launch {
            delay(150)
            if (pendingProgressUpdates.isNotEmpty()) {
                // The pending map is copied before it is cleared, and the copy is what gets
                // applied.
                val updates = pendingProgressUpdates.toMap()
                pendingProgressUpdates.clear()
                _items.update { current ->
                    var changed = false
                    val mapped = current.map { item ->
                        val newProgress = updates[item.id]
                        // Progress only moves forward; equal or lower values are ignored.
                        if (newProgress != null && newProgress > item.progress) {
                            changed = true
                            item.copy(progress = newProgress)
                        } else item
                    }
                    if (changed) mapped else current
                }
            }
        }
    }
}
