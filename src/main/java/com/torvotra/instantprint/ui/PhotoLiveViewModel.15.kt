package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {

    private val uploadEngine: PhotoLiveUploadEngine

    private val uploadPipeline: PhotoLiveUploadPipeline

    private val _albums: MutableStateFlow<List<AlbumItem>> = MutableStateFlow(emptyList())

    private val _selectedAlbumId = MutableStateFlow<Int?>(null)

    private val _items: MutableStateFlow<List<PhotoLiveItem>> = MutableStateFlow(emptyList())

    private val _isUploading = MutableStateFlow(false)

    private val _uploadSuccess = MutableStateFlow(0)

    private val _uploadSkipped = MutableStateFlow(0)

    private val _uploadFailed = MutableStateFlow(0)

    private val _shareUrl = MutableStateFlow<String?>(null)
    val shareUrl: StateFlow<String?> = _shareUrl.asStateFlow()

    private val _uploadMode: MutableStateFlow<PhotoLiveUploadMode>

    private val _backgroundUpload: MutableStateFlow<Boolean>

    private val _toastMessage = MutableStateFlow<String?>(null)

    private val uploadWorkers = mutableMapOf<String, Job>()

    private var uploadJob: Job? = null
    private var uploadLoopId: Long = 0L

    private var uploadRequestEpoch: Long = 0L

    private var uploadWakeSignal: Channel<Unit>? = null

    private var uploadConcurrency: Int

    private val prioritizedUploadIds = mutableSetOf<String>()

    private val waitingQueueIds = mutableListOf<String>()

    private var pendingConfirmIds: Set<String> = emptySet()

    private fun ensureUploadLoop(albumId: Int, token: String) {
        if (_isUploading.value) return
        uploadLoopId += 1
        val loopId = uploadLoopId
        _isUploading.value = true
        _uploadSuccess.value = 0
        _uploadSkipped.value = 0
        _uploadFailed.value = 0
        _shareUrl.value = null
        resetUploadSession()

        // Unbounded, so trySend from a worker's finally never suspends or drops a wake-up while
        // the loop runs. After close it fails silently.
        val wakeChannel = Channel<Unit>(Channel.UNLIMITED)
        uploadWakeSignal = wakeChannel
        // uploadLoopId is captured so this loop's finally block only resets shared state if no
        // cancel or newer loop has bumped the id since.
        uploadJob = viewModelScope.launch {
            val claimedIds = mutableSetOf<String>()
            var activeSlots = 0

            // Fills free slots up to the engine's concurrency, which is re-read on every pass so a
            // change applies at the next wake-up. It stops early when nothing eligible is queued.
            suspend fun tryLaunch() {
                uploadConcurrency = uploadEngine.concurrency()
                var launched = true
                while (launched && activeSlots < uploadConcurrency) {
                    launched = false
                    val item = pickNextQueued(claimedIds) ?: break
                    claimedIds += item.id
                    prioritizedUploadIds.remove(item.id)
                    removeFromWaiting(listOf(item.id))
                    updateItem(item.id) {
                        it.copy(
                            status = PhotoLiveUploadStatus.UPLOADING,
                            progress = 5,
                            phase = UploadPhase.UPLOADING
                        )
                    }
                    activeSlots += 1

                    // Started lazily so the job is stored in uploadWorkers before its body can
                    // run. Otherwise its finally could remove the entry before it was added,
                    // leaving a stale job behind.
                    val workerJob = launch(start = CoroutineStart.LAZY) {
                        try {
                            processBatch(listOf(item), albumId, token)
                        } finally {
                            // Frees the slot and the claim, then wakes the loop to refill, whether
                            // the batch succeeded, failed or was cancelled.
                            activeSlots -= 1
                            claimedIds -= item.id
                            uploadWorkers.remove(item.id)
                            wakeChannel.trySend(Unit)
                        }
                    }
                    uploadWorkers[item.id] = workerJob
                    workerJob.start()
                    launched = true
                }
            }

            var cancelled = false
            try {
                while (true) {
                    tryLaunch()
                    // No running workers after a fill attempt means nothing is left to launch or
                    // wait for.
                    if (activeSlots == 0) break
                    wakeChannel.receive()
                }
                if (_uploadSuccess.value > 0) {
                    _shareUrl.value = PhotoLiveApi.shareUrl(albumId)
                    refreshAlbumPhotoCount(albumId, _uploadSuccess.value)
                }
                // Items skipped as claimed or awaiting confirmation can still be QUEUED here. They
                // go back to PENDING so no item stays in an active state without a loop.
                val stillActive = _items.value.any {
                    it.status == PhotoLiveUploadStatus.UPLOADING ||
                        it.status == PhotoLiveUploadStatus.QUEUED
                }
                if (stillActive) {
                    _items.value = _items.value.map {
                        if (it.status == PhotoLiveUploadStatus.UPLOADING ||
                            it.status == PhotoLiveUploadStatus.QUEUED
                        ) {
                            it.copy(
                                status = PhotoLiveUploadStatus.PENDING,
                                progress = 0,
                                phase = UploadPhase.CACHED
                            )
                        } else it
                    }
                }
                waitingQueueIds.clear()
                publishWaitingQueue()
                saveItemsToFile()
            } catch (e: CancellationException) {
                cancelled = true
                throw e
            } finally {
                wakeChannel.close()
                if (uploadLoopId == loopId) {
                    uploadWakeSignal = null
                    _isUploading.value = false
                    // Only a loop that was not cancelled finalizes the session.
                    if (!cancelled) {
                        finalizeUploadSession()
                        replayPendingConfirms(albumId)
                    }
                }
            }
        }
    }

    /**
     * Order: waiting-queue order first, then a prioritized id, then list order. Claimed ids and
     * ids awaiting confirmation are never returned.
     */
    private fun pickNextQueued(claimed: Set<String>): PhotoLiveItem? {
        syncWaitingQueue()
        val byId = _items.value.associateBy { it.id }
        waitingQueueIds.firstNotNullOfOrNull { id ->
            val item = byId[id] ?: return@firstNotNullOfOrNull null
            if (item.status == PhotoLiveUploadStatus.QUEUED &&
                id !in claimed &&
                id !in pendingConfirmIds
            ) item else null
        }?.let { return it }
        val queued = _items.value.filter {
            it.status == PhotoLiveUploadStatus.QUEUED &&
                it.id !in claimed &&
                it.id !in pendingConfirmIds
        }
        return queued.firstOrNull { it.id in prioritizedUploadIds } ?: queued.firstOrNull()
    }

    fun cancelUpload() {
        // Bumping uploadLoopId makes the cancelled loop's finally skip its reset and finalize
        // steps. That work is done here instead.
        uploadRequestEpoch += 1
        uploadLoopId += 1
        // Iterates over a copy, because each worker's finally removes itself from this map.
        uploadWorkers.values.toList().forEach { it.cancel() }
        uploadWorkers.clear()
        uploadJob?.cancel()
        uploadJob = null
        _isUploading.value = false
        _items.value = _items.value.map {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        waitingQueueIds.clear()
        publishWaitingQueue()
        saveItemsToFile()
        _toastMessage.value = "已取消上传"
    }

    fun cancelSingleItem(itemId: String) {
        // Cancelling the worker runs its finally, which frees the slot and wakes the loop to start
        // the next item.
        uploadWorkers[itemId]?.cancel()
        updateItem(itemId) {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        removeFromWaiting(listOf(itemId))
        saveItemsToFile()
    }

    fun resumePendingUploadsIfNeeded() {
        if (_isUploading.value || !_backgroundUpload.value) return
        authToken ?: return
        _selectedAlbumId.value ?: return
        val mode = _uploadMode.value
        if (mode == PhotoLiveUploadMode.MANUAL) return
        // Items still flagged pendingOriginal do not count as resumable.
        val hasPending = _items.value.any {
            !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING
        }
        if (!hasPending) return
        val retryStarredIds = if (mode == PhotoLiveUploadMode.STARRED) {
            // In STARRED mode there is nothing to resume unless some starred photo is pending.
            pendingStarredPhotoIds().takeIf { it.isNotEmpty() } ?: return
        } else {
            null
        }
        startUpload(selectedIds = retryStarredIds, mode = mode)
    }

    fun stopUploadOnBackground() {
        // The epoch is bumped even when no upload is running, before the early return.
        uploadRequestEpoch += 1
        if (!_isUploading.value) return
        uploadLoopId += 1
        uploadWorkers.values.toList().forEach { it.cancel() }
        uploadWorkers.clear()
        uploadJob?.cancel()
        uploadJob = null
        _isUploading.value = false
        _items.value = _items.value.map {
            if (it.status == PhotoLiveUploadStatus.UPLOADING || it.status == PhotoLiveUploadStatus.QUEUED) {
                it.copy(status = PhotoLiveUploadStatus.PENDING, progress = 0, phase = UploadPhase.CACHED)
            } else {
                it
            }
        }
        waitingQueueIds.clear()
        publishWaitingQueue()
        saveItemsToFile()
    }

    private fun refreshAlbumPhotoCount(albumId: Int, delta: Int) {
        if (delta == 0) return
        val index = _albums.value.indexOfFirst { it.id == albumId }
        if (index < 0) return
        val current = _albums.value[index]
        _albums.value = _albums.value.toMutableList().also { list ->
            list[index] = current.copy(photoCount = (current.photoCount + delta).coerceAtLeast(0))
        }
    }

    private suspend fun processBatch(
        batch: List<PhotoLiveItem>,
        albumId: Int,
        token: String
    ) {
        uploadPipeline.processBatch(batch, albumId, token)
    }

}
