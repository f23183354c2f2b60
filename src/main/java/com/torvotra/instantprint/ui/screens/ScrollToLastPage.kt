/*
 * Jumps the pager, without animation, to the index of the last photo in the list.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvotra.instantprint.data.model.CameraPhoto

private suspend fun scrollToLastPage(fullPagerState: PagerState, pages: SnapshotStateList<CameraPhoto>) {
    fullPagerState.scrollToPage(pages.size - 1)
}
