/*
 * Supplies the bottom film strip of the full-screen viewer: index lookups that return null instead
 * of throwing, a printed-count lookup, and a 52dp thumbnail cell. printedCountOf checks the id map
 * first, then the name map, then falls back to 0. FilmStripThumb takes that count, draws its frame
 * around ImportThumb, passes clicks to onClick and long presses to onDuplicate, and overlays a
 * green count badge.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.theme.primary

/** 全屏查看器底部胶片条的分日：同一天的照片属于同一个分组。 */
data class PhotoDayBucket(val dayStart: Long)

/** 分页里第 [index] 页的照片；越界时为 null。 */
internal fun pageAt(pages: List<CameraPhoto>, index: Int): CameraPhoto? = pages.getOrNull(index)

/**
 * Delegates to pageAt, so an index past the end or below zero gives null, e.g. index 5 of a 3-page
 * list.
 */
internal fun fullScreenPageAt(pages: List<CameraPhoto>, index: Int): CameraPhoto? = pageAt(pages, index)

/** 已打印次数：先按 id，再按文件名，查不到为 0。 */
internal fun printedCountOf(byId: Map<String, Int>, byName: Map<String, Int>, photo: CameraPhoto): Int =
    byId[photo.id] ?: byName[photo.name] ?: 0

/** 胶片条上的一格：当前页描边，首张选中加底色，右上角为已打印次数；长按跳到该页。 */
@Composable
internal fun FilmStripThumb(
    photo: CameraPhoto,
    selected: Boolean,
    firstSelected: Boolean,
    printedCount: Int,
    previewRef: String?,
    printOutputBitmap: Bitmap?,
    onClick: () -> Unit,
    onDuplicate: () -> Unit,
) {
    // One shape for both fill and stroke, so the tint and the border share the same rounded
    // outline.
    val shape = RoundedCornerShape(4.dp)
    // 48dp thumbnail plus 2dp padding per side gives the 52dp cell; when not selected the border
    // width is 0 and its colour is transparent.
    Box(
        Modifier.size(52.dp)
            .background(if (firstSelected) primary.copy(alpha = 0.2f) else Color.Transparent, shape)
            .border(if (selected) 2.dp else 0.dp, if (selected) primary else Color.Transparent, shape)
            .padding(2.dp),
    ) {
        ImportThumb(
            photo = photo,
            size = 48.dp,
            onClick = onClick,
            cornerRadius = 3.dp,
            onLongClick = onDuplicate,
            remoteImageBase64 = previewRef,
            remoteBitmap = printOutputBitmap,
        )
        // Zero or negative counts draw no badge.
        if (printedCount > 0) {
            Text(
                "$printedCount",
                color = Color.White,
                fontSize = 9.sp,
                modifier = Modifier.align(Alignment.TopEnd).background(Color(0xFF22A35A), RoundedCornerShape(6.dp)).padding(horizontal = 3.dp),
            )
        }
    }
}
