/*
 * Renders one row of a lazy list of print-album time buckets. The row reads its bucket start from
 * items, may first draw a divider and a date header, and then shows a TimeBucketItem. That item
 * gets the bucket's label, its count from bucketMap (0 when the start is not a key) and a selected
 * flag from comparing the start against selectedBucket.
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

import java.util.TreeMap

/**
 * The scope argument is unused, and bucketKeys must hold at least index entries because the
 * previous key is read at index - 1.
 */
fun PrintAlbumItemsIndexedItem(
    items: List<Long>,
    bucketKeys: List<Long?>,
    bucketMap: TreeMap<Long, Int>,
    selectedBucket: MutableState<Long?>,
): @Composable (scope: LazyItemScope, index: Int) -> Unit =
    { _: LazyItemScope, index: Int ->
        val bucketStart = items[index]
        val prev = if (index > 0) bucketKeys[index - 1] else null
        // Day header before the first bucket of each day
        if (prev == null || !isSamePrintBucketDay(bucketStart, prev)) {
            // Index 0 has no previous key, so the first row always gets this divider and header.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp),
                thickness = 1.dp,
                color = Color(0xFFD8DBE0)
            )
            Text(
                text = formatPrintBucketDate(bucketStart),
                modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp),
                fontSize = 9.5.sp,
                color = Color.Black,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
        val label = formatPrintBucketLabel(bucketStart)
        val count = bucketMap[bucketStart] ?: 0
        val isSelected = printAlbumPhotoGridSelectedBucket(selectedBucket) == bucketStart
        val onClick = remember(bucketStart) { { printAlbumBucketClick(bucketStart, selectedBucket) } }
        TimeBucketItem(label, count, isSelected, onClick)
    }
