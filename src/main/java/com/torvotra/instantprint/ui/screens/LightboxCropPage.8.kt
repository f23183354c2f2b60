package com.torvotra.instantprint.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import kotlin.math.roundToInt

/**
 * Angle ruler: a horizontal dial drawn across the full canvas. One tick per degree,
 * taller ticks every 5° and labelled ticks every 15°; a fixed center line marks the
 * current angle.
 */
private fun cropAngleWheel(range: ClosedFloatingPointRange<Float>, paint: Paint, ang: Float): DrawScope.() -> Unit = { // ang = rotation offset in degrees
    val w = size.width
    val h = size.height
    if (w > 0 && h > 0) {
        // Pixels per degree, so the whole range spans the canvas width: a -45..45 range on a 900px
        // canvas gives 10px per degree.
        val px = w / (range.endInclusive - range.start)
        paint.textSize = 9.sp.toPx()

        paint.color = android.graphics.Color.argb(200, 255, 255, 255)
        for (deg in range.start.toInt()..range.endInclusive.toInt()) {
            // The angle ang always lands on w/2, under the index line. With ang=10, px=10 and
            // w=900, the 15° tick sits at 50+450=500.
            val tx = (deg - ang) * px + w / 2f
            // The 24px margin keeps ticks whose labels may still partly show, and skips the rest.
            if (tx < -24f || tx > w + 24f) continue
            // % keeps the sign, so -15 and -30 also count as major. Every major tick is also mid,
            // so it gets the 0.9 alpha.
            val major = (deg % 15 == 0)
            val mid = (deg % 5 == 0)
            val tickH = when {
                major -> 13.dp.toPx()
                mid -> 9.dp.toPx()
                else -> 5.dp.toPx()
            }
            drawLine(
                color = Color(0xFF8A8A8A).copy(alpha = if (mid) 0.9f else 0.55f),
                start = Offset(tx, h - tickH),
                end = Offset(tx, h),
                strokeWidth = 1.dp.toPx(),
            )
            if (major) {
                // Labels are placed at tx by the paint's own textAlign, which this function never
                // sets.
                drawContext.canvas.nativeCanvas.drawText(
                    "$deg",
                    tx,
                    h - tickH - 4.dp.toPx(),
                    paint,
                )
            }
        }

        // fixed index line through the middle, spanning the full height.
        drawLine(
            color = primary,
            start = Offset(w / 2f, 0f),
            end = Offset(w / 2f, h),
            strokeWidth = 2.dp.toPx(),
        )
        // small numeric readout over the line.
        paint.color = android.graphics.Color.WHITE
        paint.textSize = 11.sp.toPx()
        drawContext.canvas.nativeCanvas.drawText(
            "${ang.roundToInt()}°",
            w / 2f,
            12.sp.toPx(),
            paint,
        )
    }
}

/**
 * One ratio cell: a rounded outline preview of the ratio, plus the ratio label
 * under it. Selected = highlighted.
 */
@Composable
private fun CropRatioCell(ratio: CropRatio, selected: Boolean, onClick: () -> Unit) {
    val cellH = 14.dp
    val wh = ratio.widthHeight  // null: no fixed ratio, frame still drawn
    // The width follows the ratio: 1.5 gives 21dp, and 0.5 gives 7dp, which is then raised to 8dp
    // below.
    val w = if (wh != null) cellH * wh else cellH * 1.4f // fallback width when there is no fixed ratio
    val shape = RoundedCornerShape(2.dp)
    val border = if (selected) primary else  Color(0xFFBBBBBB)

    // The clip comes before the background and clickable so the highlight and ripple stay rounded.
    // The padding comes after clickable so the padded area is touchable too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) primary.copy(alpha = 0.22f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier
                .width(w.coerceIn(8.dp, 22.dp))
                .height(cellH)
                .border(1.5.dp, border, shape),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            ratio.label,
            color = if (selected) primary else Color.White,
            fontSize = 9.sp,
        )
    }
}

/**
 * Mirror icon: a vertical axis with an arrow on each side pointing towards it.
 */
@Composable
private fun MirrorIcon(modifier: Modifier = Modifier, tint: Color = Color.White) {
    Canvas(modifier) {
        val line = 2.dp.toPx()
        val bold = 2.5f.dp.toPx()
        // Vertical axis in the middle.
        drawLine(tint, Offset(size.width / 2f, size.height * 0.16f), Offset(size.width / 2f, size.height * 0.84f), line)
        // Left arrow.
        drawLine(tint, Offset(size.width * 0.06f, size.height * 0.5f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        // The arrow tips stop at 0.42 and 0.58, leaving a gap on each side of the axis.
        drawLine(tint, Offset(size.width * 0.34f, size.height * 0.36f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.34f, size.height * 0.64f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        // Right arrow (mirrored).
        drawLine(tint, Offset(size.width * 0.94f, size.height * 0.5f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.66f, size.height * 0.36f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.66f, size.height * 0.64f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
    }
}
