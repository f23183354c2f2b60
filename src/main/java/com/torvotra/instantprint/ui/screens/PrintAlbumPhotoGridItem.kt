/*
 * Renders one square lazy-grid cell for the photo at index in items, stacking a thumbnail, an
 * optional selection overlay, a name strip and a printed-count badge inside a Box. Selection lives
 * in the caller's multiSelect and selectedPhotoIds states, which taps and long presses write
 * directly, so the parent sees changes on its next recomposition. Only COMPUTER-sourced photos
 * take their thumbnail from the base64 and bitmap lookups, together with a callback ImportThumb
 * can use to request one. With multi-select off, a tap hands the photo and visiblePhotos to
 * onPhotoClick.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.theme.primary

/**
 * One cell of the album photo grid: thumbnail, multi-select overlay,
 * file name footer and printed-count badge.
 */
@Composable
fun LazyGridItemScope.PrintAlbumPhotoGridItem(
    items: List<CameraPhoto>,
    index: Int,
    printedCounts: Map<String, Int>,
    multiSelect: MutableState<Boolean>,
    onPhotoClick: (CameraPhoto, List<CameraPhoto>) -> Unit,
    visiblePhotos: List<CameraPhoto>,
    computerThumbBase64: (CameraPhoto) -> String?,
    computerThumbBitmap: (CameraPhoto) -> Bitmap?,
    onNeedComputerThumb: (CameraPhoto) -> Unit,
    selectedPhotoIds: MutableState<Set<String>>
) {
    // index must be a valid position in items, because the list is indexed directly.
    val photo = items[index]
    // A photo missing from printedCounts counts as 0, which hides the badge further down.
    val count = printedCounts[photo.id] ?: 0
    Box(modifier = Modifier.aspectRatio(1f)) {
        val isSelected = selectedPhotoIds.value.contains(photo.id)
        // The lambda captures isSelected, so it is rebuilt whenever this photo's selection
        // changes; multiSelect is read when the tap happens, not when the lambda is built. For
        // example, in multi-select a tap on unselected "b" turns {"a"} into {"a","b"}, and a
        // second tap returns it to {"a"}.
        val onClick = remember(multiSelect, isSelected, photo, onPhotoClick, visiblePhotos) {
            {
                if (multiSelect.value) {
                    selectedPhotoIds.value =
                        if (isSelected) selectedPhotoIds.value - photo.id else selectedPhotoIds.value + photo.id
                } else {
                    onPhotoClick(photo, visiblePhotos)
                }
            }
        }
        // A long press always switches multi-select on, then toggles by checking the set as it
        // stands at press time rather than using the captured isSelected, so only multiSelect and
        // photo are keys. From an empty set, a long press on "p1" leaves multiSelect true and the
        // set {"p1"}.
        val onToggle = remember(multiSelect, photo) {
            {
                multiSelect.value = true
                selectedPhotoIds.value =
                    if (photo.id in selectedPhotoIds.value) selectedPhotoIds.value - photo.id
                    else selectedPhotoIds.value + photo.id
            }
        }
        // Other sources pass null for both thumbnail inputs and for the request callback.
        val thumbB64 = if (photo.source == PhotoSource.COMPUTER) computerThumbBase64(photo) else null
        val thumbBitmap = if (photo.source == PhotoSource.COMPUTER) computerThumbBitmap(photo) else null
        // The request lambda is remembered per photo and callback, so ImportThumb gets the same
        // instance across recompositions.
        val onNeedThumb: (() -> Unit)? = if (photo.source == PhotoSource.COMPUTER) remember(onNeedComputerThumb, photo) {
            { onNeedComputerThumb(photo) }
        } else null
        ImportThumb(
            photo = photo,
            cornerRadius = 0.dp,
            onClick = onClick,
            // 0.dp makes the thumbnail fill the square cell.
            size = 0.dp,
            onLongClick = onToggle,
            remoteImageBase64 = thumbB64,
            remoteBitmap = thumbBitmap,
            onNeedRemote = onNeedThumb
        )
        // The overlay only appears in multi-select mode: selected cells get a 30% primary tint and
        // others a faint 6% black wash.
        if (multiSelect.value) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) primary.copy(alpha = 0.30f) else Color.Black.copy(alpha = 0.06f))
            ) {
                // The 18 dp circle in the top-start corner turns solid primary and shows a check
                // only when the photo is selected.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) primary else Color.Black.copy(alpha = 0.28f))
                        .border(1.dp, Color.White.copy(alpha = 0.90f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (isSelected) {
                        Icon(Icons.Filled.Check, contentDescription = "已选中", modifier = Modifier.size(12.dp), tint = Color.White)
                    }
                }
            }
        }
        // Blank names skip the footer, and the gradient darkens toward the bottom so the one-line
        // white name stays legible.
        if (photo.name.isNotBlank()) {
            Text(
                text = photo.name,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.62f))))
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The badge sits at the top-end corner, so it does not collide with the top-start
        // selection circle.
        if (count > 0) {
            Text(
                text = "$count 张",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(primary)
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
