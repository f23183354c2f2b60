/*
 * Callable that shows one photo in a pager over a shared list, matching photos by id and launching
 * the scroll in the given scope.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 打开指定照片：已在列表中则滚动过去，否则插到最前面
private class OpenPhotoInPager(
    private val pages: SnapshotStateList<CameraPhoto>,
    private val viewerScope: CoroutineScope,
    private val item: CameraPhoto,
    private val followLocked: MutableState<Boolean>,
    private val fullPagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        followLocked.value = false // 手动打开时解除跟随锁定
        val index = pages.indexOfFirst { it.id == item.id }
        // A photo already in the list gets an animated scroll. A missing one is inserted first and
        // jumped to instantly, so this call never adds a second entry with the same id.
        if (index >= 0) viewerScope.launch { fullPagerState.animateScrollToPage(index) } else {
            pages.add(0, item)
            viewerScope.launch { fullPagerState.scrollToPage(0) }
        }
    }
}
