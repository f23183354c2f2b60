/*
 * Scrolls a thumbnail strip to the photo on the current full-screen page, jumping the first time
 * and animating afterward, with a shared flag telling the two cases apart.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal class StripScrollSync(
    private val stripPhotos: List<com.torvotra.instantprint.data.model.CameraPhoto>,
    private val currentPage: Int,
    private val stripIndexById: Map<String, Int>,
    private val stripState: LazyListState,
    private val pages: androidx.compose.runtime.snapshots.SnapshotStateList<com.torvotra.instantprint.data.model.CameraPhoto>,
    private val didInitialStripScroll: MutableState<Boolean>
) {
    suspend fun sync() {
        if (stripPhotos.size > 600) return
        // A missing page, id or strip index ends the sync without any scroll.
        val photo = fullScreenPageAt(pages, currentPage) ?: return
        val id = photo.id ?: return
        val index = stripIndexById[id] ?: return
        withFrameNanos { }
        if (didInitialStripScroll.value) {
            stripState.animateScrollToItem(index)
        } else {
            // The flag is set before the jump, so every later sync animates.
            didInitialStripScroll.value = true
            stripState.scrollToItem(index)
        }
    }
}
