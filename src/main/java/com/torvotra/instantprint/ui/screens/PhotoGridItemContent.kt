/*
 * Adds a square, rounded thumbnail cell for each photo to a lazy grid, captioned with the photo
 * code. A tap writes the viewer's start index and photo list into two state holders owned by the
 * caller, and together they open the viewer.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.remote.PrintPoolPhoto

/** Thumbnail cells of the computer pool photo grid; a tap opens the viewer on [filtered]. */
internal fun LazyGridScope.photoGridItems(
    items: List<PrintPoolPhoto>,
    filtered: List<PrintPoolPhoto>,
    viewerIndexState: MutableIntState,
    viewerPhotosState: MutableState<List<PrintPoolPhoto>?>
) {
    // The cells come from items, but the tap looks up its position in filtered, so the two lists
    // may differ.
    items(items) { photo ->
        PoolThumbCell(
            thumbUrl = photo.thumbUrl,
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                .clickable {
                    // indexOf compares with equals and gives the first matching position in
                    // filtered, or -1 if the tapped photo is absent; with filtered [A, B, C],
                    // tapping B sets 1.
                    viewerIndexState.intValue = filtered.indexOf(photo)
                    // The viewer gets the whole filtered list, not items, so it pages through the
                    // filtered photos.
                    viewerPhotosState.value = filtered
                },
            actions = {
                Text(
                    text = photo.code,
                    fontSize = 9.sp,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
