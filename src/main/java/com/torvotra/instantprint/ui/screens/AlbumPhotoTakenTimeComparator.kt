package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.remote.AlbumPhoto

class AlbumPhotoTakenTimeComparator<T>(
    private val takenTimeById: Map<Long, Long>,
) : Comparator<T> {
    // Newest taken time first; photos without a known time count as 0.
    override fun compare(
        a: T?,
        b: T?,
    ): Int {
        // Each element must be a non-null AlbumPhoto, or the cast throws.
        val bTime = takenTimeById[(b as AlbumPhoto).id] ?: 0L
        val aTime = takenTimeById[(a as AlbumPhoto).id] ?: 0L
        return compareValues(bTime, aTime)
    }
}
