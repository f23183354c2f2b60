/*
 * Keeps a revision counter per album so that only the most recently reserved write runs: callers
 * reserve a revision, then pass it to writeIfLatest.
 */
package com.torvotra.instantprint.data.local

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class LatestUploadSnapshot {
    private val slots = ConcurrentHashMap<Int, Slot>()
    fun reserve(albumId: Int?): Long = slot(albumId).revision.incrementAndGet()
    fun writeIfLatest(albumId: Int?, revision: Long, write: () -> Unit): Boolean {
        val slot = slot(albumId)
        synchronized(slot.lock) {
            // A later reserve for the same album makes this revision stale, so the write is
            // skipped.
            if (revision != slot.revision.get()) return false
            write()
            return true
        }
    }
    private fun slot(albumId: Int?): Slot {
        // Uploads without an album share the -1 slot.
        val key = albumId ?: -1
        // When threads race, putIfAbsent keeps one Slot per key and the losing thread's Slot is
        // discarded.
        return slots[key] ?: Slot().let { created -> slots.putIfAbsent(key, created) ?: created }
    }

    private class Slot {
        val revision = AtomicLong()
        val lock = Any()
    }
}
