/*
 * Draws one film-strip cell of the full-screen print viewer: a FilmStripThumb for items[index],
 * with a thin white divider in front when its stripBuckets entry differs from the one before it.
 * The pager state and the pages list are read during composition, so the active and selected flags
 * follow the current page and the head of pages. A tap goes to viewModel.onPhotoClicked, and the
 * duplicate action scrolls the shared pager to the matching page.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FullScreenPrintViewerItemContent(
    private val items: List<CameraPhoto>,
    private val stripIndexById: Map<String, Int>,
    private val stripBuckets: List<PhotoDayBucket>,
    private val fullPagerState: PagerState,
    private val pages: androidx.compose.runtime.snapshots.SnapshotStateList<CameraPhoto>,
    private val viewerPhotos: List<CameraPhoto>,
    private val previewCacheVersion: Long,
    private val previewCacheManager: PreviewCacheManager,
    private val reprintBitmaps: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Bitmap>,
    private val viewModel: MainViewModel,
    private val viewerScope: CoroutineScope,
    private val printedCountsById: Map<String, Int>,
    private val printedCountsByName: Map<String, Int>,
    private val reprintBitmapFlow: androidx.compose.runtime.State<Map<String, Bitmap>>,
    private val followLocked: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(_lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            val photo = items[index]
            // Photos missing from stripIndexById fall back to index 0, which never draws a
            // divider.
            val bucketIndex = stripIndexById[photo.id] ?: 0
            // Example: index 3 draws a divider when stripBuckets[3] != stripBuckets[2]. An index
            // past the end reads null through getOrNull, so it draws a divider whenever the entry
            // before it exists.
            val showDivider = bucketIndex > 0 && stripBuckets.getOrNull(bucketIndex) != stripBuckets.getOrNull(bucketIndex - 1)
            // Active means this photo is the one pageAt returns for the pager's current page.
            val stripActive = photo.id == pageAt(pages, fullPagerState.currentPage)?.id
            // Falls back to the first viewer photo when pages is empty.
            val stripSelected = photo.id == (pages.firstOrNull() ?: viewerPhotos.firstOrNull())?.id
            // Keyed on previewCacheVersion so the cache is read again when the version changes;
            // only COMPUTER photos with a non-negative index look up a preview, and a blank image
            // string counts as none.
            val thumbRef = remember(photo.id, photo.absoluteIndex, previewCacheVersion) {
                if (photo.source == PhotoSource.COMPUTER && photo.absoluteIndex >= 0) {
                    previewCacheManager.get(photo.absoluteIndex)?.image?.takeIf { it.isNotBlank() }
                } else null
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showDivider) {
                    androidx.compose.foundation.layout.Spacer(Modifier.width(1.dp))
                    androidx.compose.foundation.layout.Box(
                        Modifier
                            .width(2.dp)
                            .height(108.dp)
                            .clip(RoundedCornerShape(1.dp))
                            .background(Color.White.copy(alpha = 0.42f))
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.width(1.dp))
                }
                FilmStripThumb(
                    photo = photo,
                    selected = stripActive,
                    firstSelected = stripSelected,
                    printedCount = printedCountOf(printedCountsById, printedCountsByName, photo),
                    previewRef = thumbRef,
                    // Printed outputs ("op:" ids) show their rendered bitmap, preferring the in-memory one.
                    printOutputBitmap = if (photo.id.startsWith("op:")) {
                        // Both maps are keyed by photo.name, not id; recycled bitmaps are skipped,
                        // so the thumb gets null when neither map holds a live one.
                        reprintBitmaps[photo.name]?.takeIf { !it.isRecycled }
                            ?: reprintBitmapFlow.value[photo.name]?.takeIf { !it.isRecycled }
                    } else null,
                    onClick = { viewModel.onPhotoClicked(photo) },
                    onDuplicate = {
                        val target = pages.indexOfFirst { it.id == photo.id }
                        if (target >= 0) {
                            // The lock is set before the scroll is launched.
                            followLocked.value = true
                            // The click callback is not a coroutine, so the scroll runs in
                            // viewerScope and finishes after the callback returns.
                            viewerScope.launch { fullPagerState.animateScrollToPage(target) }
                        }
                    }
                )
            }
        }
}
