package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.CloudPhotoState
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

public class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    private val _items = MutableStateFlow<List<PhotoLiveItem>>(emptyList())
    private var photoStateRevisions: Map<List<Long>, String> = emptyMap()

    private var retouchPollingJob: Job? = null

    private var cloudReadSequence = 0L
    private var cloudWriteEpoch = 0L
    private var lastAppliedCloudRead = 0L

    /**
     * Start polling cloud photo states for the album every 15s, or every 8s
     * while any item is awaiting retouch.
     */
    fun startRetouchPolling(albumId: Int) {
        stopRetouchPolling()
        retouchPollingJob = viewModelScope.launch {
            if (!isActive) return@launch
            if (_selectedAlbumId.value != albumId) return@launch
            syncCloudPhotoStates(albumId)
            while (true) {
                // Chosen again each round from the current items.
                val pollIntervalMillis = if (_items.value.any { it.awaitingRetouch }) {
                    8_000L
                } else {
                    15_000L
                }
                delay(pollIntervalMillis)
                if (!isActive) return@launch
                if (_selectedAlbumId.value != albumId) return@launch
                syncCloudPhotoStates(albumId)
            }
        }
    }

    /**
     * Stop retouch polling.
     */
    fun stopRetouchPolling() {
        retouchPollingJob?.cancel()
        retouchPollingJob = null
        // Each new start begins with full chunk fetches.
        photoStateRevisions = emptyMap()
    }

    /**
     * No previous revisions means every chunk must come back complete; the new revisions are
     * dropped.
     */
    private suspend fun fetchCloudPhotoStates(
        token: String,
        albumId: Int,
        ids: List<Long>,
    ): Map<Long, CloudPhotoState> = fetchPhotoStateChanges(token, albumId, ids, emptyMap()).first

    private suspend fun fetchPhotoStateChanges(
        token: String,
        albumId: Int,
        ids: List<Long>,
        previous: Map<List<Long>, String>,
    ): Pair<Map<Long, CloudPhotoState>, Map<List<Long>, String>> {
        val byId = mutableMapOf<Long, CloudPhotoState>()
        val revisions = mutableMapOf<List<Long>, String>()
        // Ids are deduplicated and sorted so the same set always yields the same chunk keys and
        // last poll's revisions can match; e.g. 650 ids give chunks of 300, 300 and 50.
        ids.distinct().sorted().chunked(300).forEach { chunk ->
            val chunkKey = chunk
            // Null when this chunk had no revision last time, which requires a full answer below.
            val expectedRevision = previous[chunkKey]
            val response = PhotoLiveApi.api.albumPhotoStates(
                "Bearer $token",
                albumId,
                chunk.joinToString(","),
                expectedRevision,
            )
            val body = response.body()
            val data = body?.data
            if (!response.isSuccessful || body == null || body.code != 0 || data == null) {
                throw IllegalStateException("\u65e0\u6cd5\u540c\u6b65\u4e91\u7aef\u7167\u7247\u72b6\u6001")
            }
            val responseById = data.items.associateBy { it.lookupId }
            // With a known revision on both sides the server may return only part of the chunk.
            val revisionCanBeReused = expectedRevision != null && data.revision != null
            // Every returned id must have been requested; without a reusable revision every
            // requested id must also come back.
            val isCompleteChunk = chunk.containsAll(responseById.keys) &&
                (revisionCanBeReused || responseById.size == chunk.size)
            if (!isCompleteChunk) {
                throw IllegalStateException("\u4e91\u7aef\u7167\u7247\u72b6\u6001\u8fd4\u56de\u4e0d\u5b8c\u6574")
            }
            byId.putAll(responseById)
            // A chunk whose response has no revision gets no entry, so the next poll sends none
            // for it.
            data.revision?.let { revisions[chunkKey] = it }
        }
        return byId to revisions
    }

    private suspend fun syncCloudPhotoStates(albumId: Int): Boolean {
        val token = getAuthToken() ?: return false
        if (_selectedAlbumId.value != albumId) return false
        // The write epoch and a new read number are taken before the suspending request, so the
        // result check can see what changed meanwhile.
        val epochBeforeRequest = cloudWriteEpoch
        val requestSequence = cloudReadSequence + 1L
        cloudReadSequence = requestSequence
        val trackedRemoteIds = _items.value
            .filter {
                it.status == PhotoLiveUploadStatus.SUCCESS ||
                    it.status == PhotoLiveUploadStatus.SKIPPED
            }
            .map { it.remotePhotoId }
            .filter { it > 0L }
        if (trackedRemoteIds.isEmpty()) return true
        try {
            val (byId, revisions) = fetchPhotoStateChanges(
                token = token,
                albumId = albumId,
                ids = trackedRemoteIds,
                previous = photoStateRevisions,
            )
            // Drop results outdated by an album or account switch, a local write, or a newer read.
            if (
                _selectedAlbumId.value != albumId ||
                getAuthToken() != token ||
                epochBeforeRequest != cloudWriteEpoch ||
                requestSequence < lastAppliedCloudRead
            ) return false
            // The revision map is replaced whole, so chunks absent from this read lose their old
            // revision.
            lastAppliedCloudRead = requestSequence
            photoStateRevisions = revisions
            val current = _items.value
            val updated = current.map { item ->
                val cloudState = byId[item.remotePhotoId]
                // Only changed or stale items are rebuilt, so an unchanged poll keeps the list
                // equal and skips the file write.
                if (
                    cloudState != null &&
                    (
                        item.status == PhotoLiveUploadStatus.SUCCESS ||
                            item.status == PhotoLiveUploadStatus.SKIPPED
                        ) &&
                    (item.cloudState != cloudState || item.cloudStatusStale)
                ) {
                    item.withCloudState(cloudState)
                } else {
                    item
                }
            }
            if (updated != current) {
                _items.value = updated
                saveItemsToFile(albumId)
            }
            return true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stopping polling is not handled as a failed sync.
            throw e
        } catch (e: Exception) {
            if (
                _selectedAlbumId.value != albumId ||
                epochBeforeRequest != cloudWriteEpoch ||
                requestSequence < lastAppliedCloudRead
            ) return false
            // A failure still marks this read as newest, so an older read finishing later is
            // dropped.
            lastAppliedCloudRead = requestSequence
            // Next poll asks for full chunks, and stale items get rewritten even when their state
            // is equal.
            photoStateRevisions = emptyMap()
            _items.value = _items.value.map { item ->
                if (item.remotePhotoId in trackedRemoteIds && !item.cloudStatusStale) {
                    item.copy(cloudStatusStale = true)
                } else {
                    item
                }
            }
            return false
        }
    }

}
