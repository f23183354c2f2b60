/*
 * Renders one cell of a lazy photo grid, given an index into items, and hands every user action
 * either to the view model or to a callback the caller supplied. The photo at that index is drawn
 * as a list row or as a thumbnail, depending on singleColumn, and both paths get the same
 * selection, lightbox and upload wiring. Each callback is wrapped in remember, keyed on the values
 * it captures, so one lambda instance is reused across recompositions until a key changes.
 * cellRects is a mutable map shared with the caller: in multi-select mode each cell writes its
 * window bounds into it and removes its entry when disposed. skipInfoItem and retouchInfoItem are
 * state holders that the info-tap callbacks set to the tapped photo.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

/**
 * Item content for the photo grid in [AlbumPhotoGridSection]: each photo is
 * rendered as a [PhotoListRow] in single-column mode and as a
 * [PhotoThumbnail] otherwise.
 *
 * In multi-select mode the on-screen bounds of every cell are tracked in
 * [cellRects].
 */
internal class AlbumPhotoGridItemContent(
    val items: List<PhotoLiveItem>,
    val multiSelectMode: Boolean,
    val cellRects: HashMap<String, Rect>,
    val singleColumn: Boolean,
    val isUploading: Boolean,
    val selectedIds: Set<String>,
    val onSelectedIdsChange: (Set<String>) -> Unit,
    val visibleItems: List<PhotoLiveItem>,
    val onLightboxOpen: (List<PhotoLiveItem>, PhotoLiveItem, Int) -> Unit,
    val viewModel: PhotoLiveViewModel,
    val queueAheadById: Map<String, Int>,
    val localContext: Context,
    val onLongPressSelect: (PhotoLiveItem) -> Unit,
    val isGridScrolling: Boolean,
    val skipInfoItem: MutableState<PhotoLiveItem?>,
    val retouchInfoItem: MutableState<PhotoLiveItem?>
) {
    /**
     * Because this is an operator extension on LazyGridItemScope, an instance can be called like a
     * function with an index from inside a grid item block.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // index must be a valid position in items, or this throws; it is not a position in
        // visibleItems.
        val photo = items[index]
        // The cleanup effect exists only while multi-select is on, which is also the only time
        // bounds are written.
        if (multiSelectMode) {
            // Keying the effect on the id means that if this slot shows a different photo, the old
            // effect is disposed and the old photo's entry is dropped.
            val photoId = photo.id
            // Forget the cell's bounds once it leaves the composition.
            DisposableEffect(photoId) {
                // Keeps cellRects from holding bounds for cells that have left the composition.
                onDispose { cellRects.remove(photo.id) }
            }
        }
        if (singleColumn) {
            PhotoListRow(
                item = photo,
                isUploading = isUploading,
                multiSelectMode = multiSelectMode,
                isSelected = selectedIds.contains(photo.id),
                onToggleSelect = remember(onSelectedIdsChange, selectedIds, photo) {
                    {
                        // The new selection is built as a copy, so the caller's selectedIds set is
                        // not mutated.
                        val mut = selectedIds.toMutableSet()
                        // add returns false when the id is already present, so the id is removed
                        // instead; with {a,b} selected, toggling b gives {a} and toggling c gives
                        // {a,b,c}.
                        if (!mut.add(photo.id)) mut.remove(photo.id)
                        onSelectedIdsChange(mut)
                    }
                },
                onTap = remember(visibleItems, onLightboxOpen, photo) {
                    {
                        // The lightbox index comes from visibleItems, not items; if the photo is
                        // missing there, indexOfFirst returns -1 and coerceAtLeast turns it into
                        // 0.
                        onLightboxOpen(
                            visibleItems,
                            photo,
                            visibleItems.indexOfFirst { it.id == photo.id }.coerceAtLeast(0)
                        )
                    }
                },
                onRetouch = remember(viewModel, photo) {
                    {
                        // Only the row path logs before asking for a retouch; the thumbnail path
                        // calls requestRetouch directly.
                        android.util.Log.d(
                            "PhotoPrint",
                            "AlbumPhotoLiveScreen: onRetouch called for ${photo.shortId}"
                        )
                        viewModel.requestRetouch(photo)
                    }
                },
                onShare = remember(viewModel, photo) { { viewModel.share(photo) } },
                onDelete = remember(viewModel, photo) { { viewModel.delete(photo) } },
                onPrint = remember(viewModel, photo) { { viewModel.requestPrint(photo) } },
                onSkipInfoTap = remember(photo) { { skipInfoItem.value = photo } },
                onRetouchInfoTap = remember(photo) { { retouchInfoItem.value = photo } },
                queueAhead = queueAheadById[photo.id],
                context = localContext,
                onStartUpload = remember(viewModel, photo) { StartUploadItem13(viewModel, photo) },
                onRetry = remember(viewModel, photo) { RetryItem14(viewModel, photo) },
                onCancelUpload = remember(viewModel, photo) { CancelItem16(viewModel, photo) },
                onToggleProtected = remember(viewModel, photo) { ToggleProtected18(viewModel, photo) },
                modifier = if (multiSelectMode) {
                    // boundsInWindow gives window coordinates and runs again on every layout
                    // change, so the map entry follows scrolling.
                    Modifier.onGloballyPositioned { coords ->
                        cellRects[photo.id] = coords.boundsInWindow()
                    }
                } else Modifier
            )
        } else {
            // Unlike the row, the thumbnail also gets best-photo selection, a long-press handler
            // and scroll state, and it reports its bounds through a callback rather than through a
            // modifier.
            PhotoThumbnail(
                item = photo,
                isUploading = isUploading,
                multiSelectMode = multiSelectMode,
                isSelected = selectedIds.contains(photo.id),
                queueAhead = queueAheadById[photo.id],
                onToggleSelect = remember(onSelectedIdsChange, selectedIds, photo) {
                    {
                        // Same toggle as in the row path: copy, add or remove the id, then report
                        // the new set.
                        val mut = selectedIds.toMutableSet()
                        if (!mut.add(photo.id)) mut.remove(photo.id)
                        onSelectedIdsChange(mut)
                    }
                },
                onTap = remember(visibleItems, onLightboxOpen, photo) {
                    {
                        // Same lookup as in the row path; a photo not found in visibleItems opens
                        // the lightbox at position 0.
                        onLightboxOpen(
                            visibleItems,
                            photo,
                            visibleItems.indexOfFirst { it.id == photo.id }.coerceAtLeast(0)
                        )
                    }
                },
                onSelectAsBest = remember(viewModel, photo) { { viewModel.selectBest(photo) } },
                onRetouch = remember(viewModel, photo) { { viewModel.requestRetouch(photo) } },
                onShare = remember(viewModel, photo) { { viewModel.share(photo) } },
                onDelete = remember(viewModel, photo) { { viewModel.delete(photo) } },
                onPrint = remember(viewModel, photo) { { viewModel.requestPrint(photo) } },
                onLongPressSelect = remember(onLongPressSelect, photo) {
                    { onLongPressSelect(photo) }
                },
                onSkipInfoTap = remember(photo) { { skipInfoItem.value = photo } },
                onRetouchInfoTap = remember(photo) { { retouchInfoItem.value = photo } },
                onBoundsChanged = if (multiSelectMode) {
                    // Builds a Rect from the four reported edges; when multi-select is off, null
                    // is passed instead, so the thumbnail writes nothing into cellRects.
                    remember(cellRects, photo) {
                        { left: Float, top: Float, right: Float, bottom: Float ->
                            cellRects[photo.id] = Rect(left, top, right, bottom)
                        }
                    }
                } else null,
                isGridScrolling = isGridScrolling,
                onStartUpload = remember(viewModel, photo) { StartUploadItem4(viewModel, photo) },
                onRetry = remember(viewModel, photo) { RetryItem5(viewModel, photo) },
                onCancelUpload = remember(viewModel, photo) { CancelItem7(viewModel, photo) },
                onToggleProtected = remember(viewModel, photo) { ToggleProtected18(viewModel, photo) },
            )
        }
    }
}
