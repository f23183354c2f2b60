package com.torvotra.instantprint.ui

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * Un worker par item : envoie l'item via le pipeline, le marque FAILED en cas
 * d'erreur, puis libère son entrée de registre, son claim et sa place active.
 */
internal suspend fun PhotoLiveViewModel.runUploadWorker(
    next: PhotoLiveItem,
    albumId: Int,
    token: String,
    claimedIds: MutableSet<String>,
    activeCount: Ref.IntRef,
    wake: Channel<Unit>
) {
    try {
        // The inner try handles the failure; the outer finally cleans up even on cancellation.
        try {
            uploadPipeline.processBatch(listOf(next), albumId, token)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            updateItemStatus(next.id, PhotoLiveUploadStatus.FAILED)
            _uploadFailed.value += 1
            // A failed item still advances the current counter alongside the failure count.
            _uploadCurrent.value += 1
        }
    } finally {
        // Removed only if the entry is still this job, so a newer worker for the same id is kept.
        if (uploadWorkers.get(next.id) === coroutineContext[Job]) {
            uploadWorkers.remove(next.id)
        }
        // Libère le claim de l'id en même temps que l'entrée du registre des workers.
        claimedIds.remove(next.id)
        // Frees the slot before waking; trySend never suspends inside finally.
        activeCount.element--
        wake.trySend(Unit)
    }
}
