/*
 * Draws one row of a lazy list of time buckets, taking the bucket at index from items. A divider
 * and date heading come first when the previous bucketKeys entry is null or on another day. Then
 * TimeBucketItem gets the label, the count from bucketMap, the selection state and a toggling
 * click handler.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TimeBucketItemContent(
    private val items: List<Long>,
    private val bucketKeys: List<Long?>,
    private val bucketMap: Map<Long, Int>,
    private val timeBucketFilter: Long?,
    private val onTimeBucketFilterChange: (Long?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val now = items[index]
        // Index 0 has no previous key, so the first row always gets a heading; a null entry in
        // bucketKeys does the same.
        val prevBucketDay = if (index > 0) bucketKeys[index - 1] else null

        // Day header is shown for the first bucket of each day
        if (prevBucketDay == null || !isSameBucketDay(now, prevBucketDay)) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp),
                thickness = 1.dp,
                color = Color(0xFFD8DBE0)
            )
            Text(
                text = formatBucketDate(now),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.Black,
                maxLines = 1,
                modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp)
            )
        }

        val label = formatBucketLabel(now)
        // A bucket absent from bucketMap shows 0.
        val count = bucketMap[now] ?: 0
        val isSelected = timeBucketFilter != null && timeBucketFilter == now
        // The keys make the lambda see the current filter: with filter 5, tapping bucket 5 sends
        // null; with no filter it sends 5.
        val onClick = remember(onTimeBucketFilterChange, timeBucketFilter, now) {
            {
                // Tapping the selected bucket clears the filter
                onTimeBucketFilterChange(if (timeBucketFilter == now) null else now)
            }
        }
        TimeBucketItem(label, count, isSelected, onClick)
    }
}
