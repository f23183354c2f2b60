/*
 * Works with bucket keys made by dividing a capture time by SLOT_MS (30 minutes). Each helper
 * multiplies the key back to the bucket's start in milliseconds, then formats or compares it in
 * the device's default time zone and locale. The manage and print variants only delegate to the
 * shared helpers. The selected bucket lives in a MutableState<Long?>, where null means no filter.
 * TimeBucketItem draws one row of the index.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// 时间分组：键为拍摄时间 / SLOT_MS（30 分钟一格，同 BUCKET_MS）
private const val SLOT_MS = 1800000L

/** 两个分组键是否落在同一天（本地时区）。 */
internal fun isSameBucketDay(a: Long, b: Long): Boolean {
    // Key 1000 maps to 1,800,000,000 ms. Year and day-of-year are compared together because
    // day-of-year alone repeats every year. Buckets near midnight fall on the day given by the
    // default time zone.
    val ca = Calendar.getInstance().apply { timeInMillis = a * SLOT_MS }
    val cb = Calendar.getInstance().apply { timeInMillis = b * SLOT_MS }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
        ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** 分组所在日期，如 "03月08日"。 */
internal fun formatBucketDate(key: Long): String =
    SimpleDateFormat("MM月dd日", Locale.getDefault()).format(Date(key * SLOT_MS))

/** 分组起始时刻，如 "14:30"。 */
internal fun formatBucketLabel(key: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(key * SLOT_MS))

/**
 * Plain delegates, so every screen formats and groups with the same rules.
 */
internal fun managePhotoTimeLabel(key: Long): String = formatBucketLabel(key)

internal fun isSamePrintBucketDay(a: Long, b: Long): Boolean = isSameBucketDay(a, b)

internal fun formatPrintBucketDate(key: Long): String = formatBucketDate(key)

internal fun formatPrintBucketLabel(key: Long): String = formatBucketLabel(key)

/**
 * Null means no bucket is selected, so the grid is not filtered.
 */
internal fun printAlbumPhotoGridSelectedBucket(selectedBucket: MutableState<Long?>): Long? = selectedBucket.value

/** 点选分组；再点已选中的分组则取消筛选。 */
internal fun printAlbumBucketClick(bucketStart: Long, selectedBucket: MutableState<Long?>) {
    // With 5 selected, a tap on 5 clears the selection to null, while a tap on 6 selects 6.
    selectedBucket.value = if (selectedBucket.value == bucketStart) null else bucketStart
}

/** 时间索引栏的一行：时刻 + 张数，选中时高亮。 */
@Composable
internal fun TimeBucketItem(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // Rows are tinted only while selected. A tap anywhere in the padded row reaches onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(if (selected) primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all the remaining width, so the count always sits at the right
        // edge.
        Text(label, color = if (selected) primary else textSecondary, fontSize = 10.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Text("$count", color = textSecondary, fontSize = 8.sp)
    }
}
