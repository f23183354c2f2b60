/*
 * Renders one time-bucket row of a lazy list. It draws a divider and date header when the day
 * differs from the previous bucket, then the bucket's label, photo count and selection state. Its
 * click handler is built over the shared timeBucketFilter.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary

class AlbumPhotoTimeBucketItem(
    private val items: List<Long>,
    private val bucketKeys: List<Long>,
    private val bucketMap: Map<Long, Int>,
    private val timeBucketFilter: MutableState<Long?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val bucketKey = items[index]
        // A date header is only drawn when the day changes from the previous bucket.
        val sameDayAsPrevious = index > 0 && isSameBucketDay(bucketKey, bucketKeys[index - 1])
        if (!sameDayAsPrevious) {
            val dateStr = formatBucketDate(bucketKey)
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp),
                color = Color(0xFFD8DBE0),
                thickness = 1.dp,
            )
            Text(
                text = dateStr,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                color = primary,
                maxLines = 1,
                modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp),
            )
        }
        val label = formatBucketLabel(bucketKey)
        // A bucket that is missing from bucketMap shows a count of 0.
        val count = bucketMap[bucketKey] ?: 0
        // Reading the filter in composition makes each row recompose when it changes, so the
        // highlight moves.
        val filterValue = timeBucketFilter.value
        // A null filter matches no row, because bucketKey is never null.
        val selected = filterValue == bucketKey
        // Remembered per bucketKey, so the handler is reused across recompositions until this
        // row's key changes.
        val onClick =
            remember(bucketKey) { SelectTimeBucketAction(bucketKey, timeBucketFilter) }
        TimeBucketItem(label, count, selected, onClick)
    }
}
