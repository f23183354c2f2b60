/*
 * Matches candidate photos against pending-original placeholders in the selected album. Candidates
 * are dropped if a real item already uses their filename or any item uses their id. Each survivor
 * either takes over a placeholder's slot or is prepended as a new entry. The merged list is
 * written to _items, and every candidate used is returned.
 */
package com.torvotra.instantprint.ui

internal suspend fun PhotoLiveViewModel.placeholderCandidates(
    albumId: Int,
    candidates: List<PhotoLiveItem>
): List<PhotoLiveItem> {
    if (_selectedAlbumId.value != albumId) return emptyList()

    dropStalePendingPreviewsLocked()
    val current = _items.value
    val real = current.filterNot { it.pendingOriginal }
    val usedFilenames = real.mapTo(hashSetOf()) { it.filename }
    val usedIds = current.mapTo(hashSetOf()) { it.id }
    // A candidate whose filename matches only a placeholder still passes, because usedFilenames is
    // built from real items alone.
    val available = candidates.filter { it.filename !in usedFilenames && it.id !in usedIds }
    if (available.isEmpty()) return emptyList()

    val availableByFilename = available.associateBy { it.filename }
    val usedPlaceholderFilenames = hashSetOf<String>()
    val takenPlaceholders = mutableListOf<PhotoLiveItem>()

    val next = current.map { item ->
        if (!item.pendingOriginal) {
            item
        } else {
            // Fall back to a unique candidate with the same base name when no exact filename matches.
            val snapshot = availableByFilename[item.filename]
                ?: available
                    .filter { photoBaseName(it.filename) == photoBaseName(item.filename) }
                    .takeIf { it.size == 1 }
                    ?.first()
                ?: return@map item

            val merged = snapshot.copy(
                placeholderUri = snapshot.placeholderUri ?: item.placeholderUri,
                pendingPreview = false,
                pendingSince = 0L,
            )
            usedPlaceholderFilenames.add(snapshot.filename)
            takenPlaceholders.add(merged)
            merged
        }
    }

    // Merged candidates are left out here, so none is prepended as well as swapped into a
    // placeholder's slot.
    val remainingPlaceholders = available.filter { it.filename !in usedPlaceholderFilenames }
    _items.value = remainingPlaceholders + next

    return remainingPlaceholders + takenPlaceholders
}
