/*
 * Tracks photo ids across four upload-state sets and reports changes to a callback in batches.
 * Each mark call goes through transition, which swaps in a new CameraPhotoStates under stateLock,
 * rewrites the persisted uploaded and failed sets when a final state is entered or left, and then
 * queues the id. The first queued change posts a flush on the main looper after batchWindowMs;
 * later ones join it, and the flush hands one full snapshot to onBatch. clear and
 * restoreFinalStates call onBatch directly instead.
 */
package com.torvotra.instantprint.data.camera

import android.os.Handler
import android.os.Looper
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CameraPhotoStateStore(
    private val batchWindowMs: Long = 300L,
    private val persistence: CameraPhotoStatePersistence? = null,
    private val onBatch: (states: CameraPhotoStates) -> Unit
) {
    private val stateLock = ReentrantLock()
    private val batchLock = ReentrantLock()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the uploaded and failed sets are loaded from persistence; pending and uploading always
     * start empty.
     */
    private var states: CameraPhotoStates = run {
        if (persistence != null) {
            CameraPhotoStates(
                uploaded = persistence.readIds("uploaded_ids"),
                failed = persistence.readIds("failed_ids")
            )
        } else {
            CameraPhotoStates()
        }
    }
    private val dirtyIds = linkedSetOf<String>()
    private var flushScheduled = false

    private val flushRunnable = Runnable {
        flushNow()
    }

    fun markPending(id: String): Boolean = transition(id, CameraPhotoUploadState.PENDING)

    fun markUploading(id: String): Boolean = transition(id, CameraPhotoUploadState.UPLOADING)

    fun markUploaded(id: String): Boolean = transition(id, CameraPhotoUploadState.UPLOADED)

    fun markFailed(id: String): Boolean = transition(id, CameraPhotoUploadState.FAILED)

    fun remove(id: String) {
        var wasFinal = false
        // wasFinal is read under the lock before removal, so the persisted final sets are
        // rewritten only when the id left uploaded or failed.
        val changed = stateLock.withLock {
            wasFinal = states.uploaded.contains(id) || states.failed.contains(id)
            removeLocked(id)
        }
        if (changed) {
            if (wasFinal) persistFinalStates()
            scheduleBatch(id)
        }
    }

    /**
     * This class only ever replaces states as a whole, so the returned object reflects one moment.
     */
    fun snapshot(): CameraPhotoStates = stateLock.withLock { states }

    fun idsIn(state: CameraPhotoUploadState): Set<String> = stateLock.withLock {
        when (state) {
            CameraPhotoUploadState.PENDING -> states.pending
            CameraPhotoUploadState.UPLOADING -> states.uploading
            CameraPhotoUploadState.UPLOADED -> states.uploaded
            CameraPhotoUploadState.FAILED -> states.failed
        }
    }

    /**
     * Also wipes persistence and cancels a queued flush; with notify, empty states are reported at
     * once on the calling thread.
     */
    fun clear(notify: Boolean = true) {
        stateLock.withLock {
            states = CameraPhotoStates()
        }
        persistence?.clearAll()
        batchLock.withLock {
            dirtyIds.clear()
            handler.removeCallbacks(flushRunnable)
            flushScheduled = false
        }
        if (notify) {
            onBatch(CameraPhotoStates())
        }
    }

    /**
     * Drops a queued flush so no onBatch call stays pending on the main looper; states and
     * persistence are kept.
     */
    fun release() {
        batchLock.withLock {
            handler.removeCallbacks(flushRunnable)
            flushScheduled = false
            dirtyIds.clear()
        }
    }

    /**
     * Removes id from all four sets and adds it to target, keeping the sets disjoint; a blank id
     * or one already in target returns false and nothing is persisted or batched.
     */
    private fun transition(id: String, target: CameraPhotoUploadState): Boolean {
        if (id.isBlank()) return false
        var wasFinal = false
        val changed = stateLock.withLock {
            val current = states
            val currentlyInTarget = when (target) {
                CameraPhotoUploadState.PENDING -> current.pending.contains(id)
                CameraPhotoUploadState.UPLOADING -> current.uploading.contains(id)
                CameraPhotoUploadState.UPLOADED -> current.uploaded.contains(id)
                CameraPhotoUploadState.FAILED -> current.failed.contains(id)
            }
            if (currentlyInTarget) return@withLock false
            wasFinal = current.uploaded.contains(id) || current.failed.contains(id)
            val newPending = if (current.pending.contains(id)) current.pending - id else current.pending
            val newUploading = if (current.uploading.contains(id)) current.uploading - id else current.uploading
            val newUploaded = if (current.uploaded.contains(id)) current.uploaded - id else current.uploaded
            val newFailed = if (current.failed.contains(id)) current.failed - id else current.failed
            // E.g. "a" in failed and markUploading("a"): failed loses "a", uploading gains "a",
            // wasFinal is true, so persistence is rewritten without "a".
            states = when (target) {
                CameraPhotoUploadState.PENDING -> current.copy(
                    pending = newPending + id, uploading = newUploading,
                    uploaded = newUploaded, failed = newFailed
                )
                CameraPhotoUploadState.UPLOADING -> current.copy(
                    pending = newPending, uploading = newUploading + id,
                    uploaded = newUploaded, failed = newFailed
                )
                CameraPhotoUploadState.UPLOADED -> current.copy(
                    pending = newPending, uploading = newUploading,
                    uploaded = newUploaded + id, failed = newFailed
                )
                CameraPhotoUploadState.FAILED -> current.copy(
                    pending = newPending, uploading = newUploading,
                    uploaded = newUploaded, failed = newFailed + id
                )
            }
            true
        }
        if (changed) {
            // 只有终态需要持久化
            if (wasFinal || target == CameraPhotoUploadState.UPLOADED || target == CameraPhotoUploadState.FAILED) {
                persistFinalStates()
            }
            scheduleBatch(id)
        }
        return changed
    }

    /**
     * Replaces uploaded and failed with the persisted sets, leaving pending and uploading as they
     * are, and notifies only when the result differs.
     */
    fun restoreFinalStates() {
        val p = persistence ?: return
        val restoredUploaded = p.readIds("uploaded_ids")
        val restoredFailed = p.readIds("failed_ids")
        val changed = stateLock.withLock {
            val next = states.copy(uploaded = restoredUploaded, failed = restoredFailed)
            if (states == next) false
            else {
                states = next
                true
            }
        }
        if (changed) {
            onBatch(snapshot())
        }
    }

    private fun persistFinalStates() {
        val p = persistence ?: return
        // Both sets are written under stateLock so they come from one snapshot; the nested
        // snapshot call works because ReentrantLock lets the holding thread re-enter.
        stateLock.withLock {
            val s = snapshot()
            p.writeIds("uploaded_ids", s.uploaded)
            p.writeIds("failed_ids", s.failed)
        }
    }

    private fun removeLocked(id: String): Boolean {
        val current = states
        val newPending = if (current.pending.contains(id)) current.pending - id else current.pending
        val newUploading = if (current.uploading.contains(id)) current.uploading - id else current.uploading
        val newUploaded = if (current.uploaded.contains(id)) current.uploaded - id else current.uploaded
        val newFailed = if (current.failed.contains(id)) current.failed - id else current.failed
        // Caller holds stateLock; sets without the id stay the same instance, so identity
        // comparison tells whether any set lost it.
        val changed = !(newPending === current.pending && newUploading === current.uploading &&
            newUploaded === current.uploaded && newFailed === current.failed)
        if (changed) {
            states = CameraPhotoStates(
                pending = newPending, uploading = newUploading,
                uploaded = newUploaded, failed = newFailed
            )
        }
        return changed
    }

    /** 把变更合并到 [batchWindowMs] 窗口内，窗口结束时统一回调一次 [onBatch]。 */
    private fun scheduleBatch(id: String) {
        batchLock.withLock {
            dirtyIds += id
            // Later changes within the window only join dirtyIds and reuse the flush already
            // posted.
            if (flushScheduled) return
            flushScheduled = true
            // E.g. with 300 ms, changes at 0, 100 and 250 ms give one onBatch at about 300 ms.
            handler.postDelayed(flushRunnable, batchWindowMs)
        }
    }

    /**
     * Batch state is reset before onBatch so changes made inside the callback open a new window;
     * onBatch gets the states as of the flush.
     */
    private fun flushNow() {
        batchLock.withLock {
            dirtyIds.clear()
            flushScheduled = false
        }
        onBatch(snapshot())
    }
}
