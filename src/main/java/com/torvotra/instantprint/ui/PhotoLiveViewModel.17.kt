package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.torvotra.instantprint.data.local.AtomicUploadFile
import com.torvotra.instantprint.data.local.LatestUploadSnapshot
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    internal val _selectedAlbumId = MutableStateFlow<Int?>(null)

    internal val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    val items: StateFlow<List<PhotoLiveItem>> = _items.asStateFlow()
    internal val _itemsByAlbum = MutableStateFlow<Map<Int, List<PhotoLiveItem>>>(emptyMap())
    private val cloudStateCodec = Gson()
    internal lateinit var durableStore: PhotoLiveDurableStore

    private val snapshotWrites = LatestUploadSnapshot()

    /** Snapshots the album's items on the calling thread and writes them on a
     *  detached IO coroutine; a failed write is logged and reported by toast. */
    private fun saveItemsToFile(albumIdOverride: Int?) {
        // Items still waiting for their original are never persisted.
        val albumId = albumIdOverride ?: _selectedAlbumId.value
        // The per-album map is read only when the override names a non-selected album; the
        // selected album's live state is always _items.
        val itemsSnapshot = if (albumIdOverride != null && _selectedAlbumId.value != albumId) {
            _itemsByAlbum.value[albumId].orEmpty()
        } else {
            _items.value
        }.filterNot { it.pendingOriginal }

        val normalized = dedupeItems(itemsSnapshot)
        // The revision is reserved on the calling thread before launching, so it follows call
        // order rather than the order the IO dispatcher runs the writes.
        val revision = snapshotWrites.reserve(albumId)
        // NonCancellable lets the write finish even if viewModelScope is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) {
            try {
                writeItemsSnapshot(albumId, normalized, revision)
            } catch (e: Exception) {
                AppLogger.e("\u4fdd\u5b58\u4e0a\u4f20\u72b6\u6001\u5931\u8d25\uff1a${e.message}")
                _toastMessage.value =
                    "\u4e0a\u4f20\u72b6\u6001\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\u540e\u91cd\u8bd5"
            }
        }
    }

    internal suspend fun saveItemsNow(albumIdOverride: Int? = null) {
        val albumId = albumIdOverride ?: _selectedAlbumId.value
        // Retries with a fresh snapshot until this revision is the one written.
        while (true) {
            // With no override, albumId equals the selected album, so this reads _items.
            val itemsSnapshot = if (_selectedAlbumId.value != albumId) {
                _itemsByAlbum.value[albumId].orEmpty()
            } else {
                _items.value
            }.filterNot { it.pendingOriginal }

            val normalized = dedupeItems(itemsSnapshot)
            val revision = snapshotWrites.reserve(albumId)
            // A false result means a newer revision was reserved meanwhile; the loop re-reads
            // state instead of writing this stale snapshot.
            val written =
                withContext(Dispatchers.IO + kotlinx.coroutines.NonCancellable) { writeItemsSnapshot(albumId, normalized, revision) }
            if (written) {
                break
            }
        }
    }

    private fun writeItemsSnapshot(albumId: Int?, normalized: List<PhotoLiveItem>, revision: Long): Boolean =
        snapshotWrites.writeIfLatest(albumId, revision) {
            val arr = JSONArray().apply {
                normalized.forEach { item ->
                    put(JSONObject().apply {
                        put("id", item.id)
                        put("uri", item.uri)
                        put("filename", item.filename)
                        put("size", item.size)
                        put("contentType", item.contentType)
                        put("width", item.width)
                        put("height", item.height)
                        put("dateTaken", item.dateTaken)
                        // Absent optional fields are omitted rather than written as JSON null.
                        item.uploadCategoryId?.let { put("uploadCategoryId", it) }
                        put("uploadCategoryLocked", item.uploadCategoryLocked)
                        put("status", item.status.name)
                        put("remotePhotoId", item.remotePhotoId)
                        put("progress", item.progress)
                        put("revoked", item.revoked)
                        put("starRating", item.starRating)
                        put("isProtected", item.isProtected)
                        put("isCorrupted", item.isCorrupted)
                        put("phase", item.phase.name)
                        put("failureKind", item.failureKind.name)
                        put("retryable", item.retryable)
                        put("retryCount", item.retryCount)
                        item.crc64?.let { put("crc64", it) }
                        put("duplicateOverride", item.duplicateOverride)
                        item.failReason?.let { put("failReason", it) }
                        put("awaitingRetouch", item.awaitingRetouch)
                        put("remoteHidden", item.remoteHidden)
                        item.remoteShowUrl?.let { put("remoteShowUrl", it) }
                        item.cloudState?.let {
                            // Re-parsing the Gson output nests cloudState as an object, not an
                            // escaped string.
                            put("cloudState", JSONObject(cloudStateCodec.toJson(it)))
                        }
                    })
                }
            }
            AtomicUploadFile.write(itemsFileFor(albumId), arr.toString().toByteArray(Charsets.UTF_8))
            // The durable store is touched only for a real album id, so a null-album save works
            // before durableStore is assigned.
            if (albumId != null) durableStore.syncAlbum(albumId, normalized)
        }

    private fun dedupeItems(items: List<PhotoLiveItem>): List<PhotoLiveItem> {
        if (items.size < 2) return items
        val result = ArrayList<PhotoLiveItem>(items.size)
        // Each item adds two keys (URI or remote id, plus filename), hence twice the capacity.
        val indexByKey = HashMap<String, Int>(items.size * 2)
        items.forEach { item ->
            val uriKey = if (item.pendingOriginal) "pending:${item.id}" else if (item.remotePhotoId > 0) "remote:${item.remotePhotoId}" else "uri:${item.uri}"
            val nameKey = "name:${item.filename}"
            // A filename match merges too, so two uploads with different URIs but the same
            // filename collapse into the first one's slot.
            val existingIndex = indexByKey[uriKey] ?: indexByKey[nameKey]
            if (existingIndex == null) {
                val index = result.size
                result += item
                indexByKey[uriKey] = index
                indexByKey[nameKey] = index
            } else {
                result[existingIndex] = mergeDuplicateItems(result[existingIndex], item)
            }
        }
        // When nothing merged, the caller's list instance is returned unchanged.
        return if (result.size == items.size) items else result
    }

    private fun mergeDuplicateItems(a: PhotoLiveItem, b: PhotoLiveItem): PhotoLiveItem {
        // On equal priority the earlier item wins. Flags are ORed and counters take the maximum,
        // so merging never clears a remote id or a revoke.
        val preferred = if (statusPriority(b.status) > statusPriority(a.status)) b else a
        val fallback = if (preferred === a) b else a
        return preferred.copy(
            remotePhotoId = maxOf(preferred.remotePhotoId, fallback.remotePhotoId),
            remoteShowUrl = preferred.remoteShowUrl ?: fallback.remoteShowUrl,
            awaitingRetouch = preferred.awaitingRetouch || fallback.awaitingRetouch,
            progress = maxOf(preferred.progress, fallback.progress),
            revoked = preferred.revoked || fallback.revoked,
            starRating = maxOf(preferred.starRating, fallback.starRating),
            remoteHidden = preferred.remoteHidden || fallback.remoteHidden,
        )
    }
    private fun statusPriority(status: PhotoLiveUploadStatus): Int = when (status) {
        PhotoLiveUploadStatus.SUCCESS -> 5
        PhotoLiveUploadStatus.SKIPPED -> 4
        PhotoLiveUploadStatus.FAILED -> 3
        PhotoLiveUploadStatus.UPLOADING -> 2
        PhotoLiveUploadStatus.QUEUED -> 1
        PhotoLiveUploadStatus.PENDING -> 0
    }
}
