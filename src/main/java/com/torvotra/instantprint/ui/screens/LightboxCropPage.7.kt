package com.torvotra.instantprint.ui.screens

import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.math.roundToInt

// Fits the dragged frame to the ratio while keeping the corner opposite the dragged one in place.
private fun lockFrameRatio(
    candidate: RectF,
    ratio: Float,
    corner: CropCorner,
    bitmapRect: RectF,
    minSize: Float,
): RectF {
    // Degenerate frames and non-positive ratios come back unchanged rather than dividing by zero.
    if (candidate.width() <= 0f || candidate.height() <= 0f || ratio <= 0f) return candidate
    // The anchored corner is the one opposite the dragged corner, so dragging TOP_LEFT keeps the
    // right and bottom edges fixed.
    val fixedX = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.BOTTOM_LEFT) {
        candidate.right
    } else {
        candidate.left
    }
    val fixedY = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.TOP_RIGHT) {
        candidate.bottom
    } else {
        candidate.top
    }
    val desiredWidth: Float
    val desiredHeight: Float
    // Shrinks the side that is too long instead of growing the other one, so the fitted frame
    // always lies inside the candidate. Example: a 300x100 candidate at ratio 1.5 becomes 150x100.
    if (candidate.width() / candidate.height() > ratio) {
        desiredWidth = candidate.height() * ratio
        desiredHeight = candidate.height()
    } else {
        desiredWidth = candidate.width()
        desiredHeight = candidate.width() / ratio
    }
    // This is the room between the anchored corner and the bitmap edge in the direction the frame
    // grows.
    val maxWidth = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.BOTTOM_LEFT) {
        fixedX - bitmapRect.left
    } else {
        bitmapRect.right - fixedX
    }
    val maxHeight = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.TOP_RIGHT) {
        fixedY - bitmapRect.top
    } else {
        bitmapRect.bottom - fixedY
    }
    if (maxWidth <= 0f || maxHeight <= 0f) return candidate
    // Capping the scale at 1 lets the bitmap only shrink the frame, never enlarge it.
    val containScale = minOf(
        maxWidth / desiredWidth,
        maxHeight / desiredHeight,
        1f,
    )
    var finalWidth = desiredWidth * containScale
    var finalHeight = desiredHeight * containScale
    // Growth toward minSize is still clamped to the available room, and the ratio is fitted again
    // afterwards. When the bitmap leaves too little space, the result can stay below minSize.
    if (finalWidth < minSize || finalHeight < minSize) {
        val expansion = maxOf(minSize / finalWidth, minSize / finalHeight)
        finalWidth = minOf(finalWidth * expansion, maxWidth)
        finalHeight = minOf(finalHeight * expansion, maxHeight)
        if (finalWidth <= 0f || finalHeight <= 0f) return candidate
        if (finalWidth / finalHeight > ratio) {
            finalWidth = finalHeight * ratio
        } else {
            finalHeight = finalWidth / ratio
        }
    }
    val left = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.BOTTOM_LEFT) {
        fixedX - finalWidth
    } else {
        fixedX
    }
    val top = if (corner == CropCorner.TOP_LEFT || corner == CropCorner.TOP_RIGHT) {
        fixedY - finalHeight
    } else {
        fixedY
    }
    return RectF(left, top, left + finalWidth, top + finalHeight)
}

// Reshapes the frame to the ratio around its center and keeps it inside the bitmap.
private fun frameWithRatio(
    frame: RectF,
    ratio: Float,
    bitmapRect: RectF,
    minSize: Float,
): RectF {
    if (bitmapRect.width() <= 0f || bitmapRect.height() <= 0f || ratio <= 0f) return frame
    val center = PointF(
        frame.centerX().coerceIn(bitmapRect.left, bitmapRect.right),
        frame.centerY().coerceIn(bitmapRect.top, bitmapRect.bottom),
    )
    var width = frame.width().coerceAtLeast(minSize)
    var height = frame.height().coerceAtLeast(minSize)
    if (width / height > ratio) {
        width = height * ratio
    } else {
        height = width / ratio
    }
    // Capping the width at height times ratio keeps the derived height within the bitmap too.
    // Example: a 400x300 bitmap at ratio 16/9 gives at most 400x225.
    val maxWidth = minOf(bitmapRect.width(), bitmapRect.height() * ratio)
    if (width > maxWidth) {
        width = maxWidth
        height = width / ratio
    }
    // The bounds above guarantee that width and height never exceed the bitmap's size, so these
    // coerceIn ranges are never empty.
    val left = (center.x - width / 2f).coerceIn(bitmapRect.left, bitmapRect.right - width)
    val top = (center.y - height / 2f).coerceIn(bitmapRect.top, bitmapRect.bottom - height)
    return RectF(left, top, left + width, top + height)
}

@Composable
private fun FlipVerticalIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
) {
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        val stroke = 2.5.dp.toPx()
        val faintStroke = 2.dp.toPx()
        val centerY = height * 0.5f

        drawLine(tint, Offset(width * 0.16f, centerY), Offset(width * 0.84f, centerY), faintStroke)

        drawLine(tint, Offset(width * 0.5f, height * 0.06f), Offset(width * 0.5f, height * 0.42f), stroke)
        drawLine(tint, Offset(width * 0.36f, height * 0.34f), Offset(width * 0.5f, height * 0.42f), stroke)
        drawLine(tint, Offset(width * 0.64f, height * 0.34f), Offset(width * 0.5f, height * 0.42f), stroke)
        drawLine(tint, Offset(width * 0.5f, height * 0.94f), Offset(width * 0.5f, height * 0.58f), stroke)
        drawLine(tint, Offset(width * 0.36f, height * 0.66f), Offset(width * 0.5f, height * 0.58f), stroke)
        drawLine(tint, Offset(width * 0.64f, height * 0.66f), Offset(width * 0.5f, height * 0.58f), stroke)
    }
}

@Composable
private fun CropAngleWheel(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    range: ClosedFloatingPointRange<Float> = -45f..45f,
) {
    val tickPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    // The drag lambda is keyed only on range, so it reads the latest value through this state
    // instead of the value it captured when it started.
    val currentValue = rememberUpdatedState(value)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .pointerInput(range) {
                detectHorizontalDragGestures { change, dragAmount ->
                    val width = size.width
                    if (width <= 0) return@detectHorizontalDragGestures
                    // The whole range spans the wheel's width.
                    val pixelsPerDegree = width / (range.endInclusive - range.start)
                    if (pixelsPerDegree <= 0f) return@detectHorizontalDragGestures
                    // Subtracting the drag makes the scale follow the finger. Example: width 900
                    // over -45..45 gives 10 px per degree, so a 30 px drag to the right lowers the
                    // value by 3.
                    onValueChange(
                        (currentValue.value - dragAmount / pixelsPerDegree)
                            .coerceIn(range.start, range.endInclusive)
                            .roundToInt()
                            .toFloat(),
                    )
                    change.consume()
                }
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val degrees = range.endInclusive - range.start
            if (degrees <= 0f) return@Canvas

            val centerX = size.width / 2f
            val baseline = size.height * 0.70f
            val majorTick = size.height * 0.56f
            val minorTick = size.height * 0.74f
            val edgePadding = 14.dp.toPx()
            tickPaint.textSize = 11.sp.toPx()
            tickPaint.color = 0x70FFFFFF

            // Labels run one decade past the end of the range, and anything beyond the edge
            // padding is skipped when drawn.
            val firstMajorDegree = floor(range.start / 10f).toInt() * 10
            val lastMajorDegree = (floor(range.endInclusive / 10f).toInt() + 1) * 10
            for (degree in firstMajorDegree..lastMajorDegree) {
                val x = centerX + ((degree - value) / degrees) * size.width
                if (x in edgePadding..(size.width - edgePadding)) {
                    drawLine(Color.White.copy(alpha = 0.42f), Offset(x, majorTick), Offset(x, baseline), 2.dp.toPx())
                    drawContext.canvas.nativeCanvas.drawText(degree.toString(), x, baseline + 5.sp.toPx(), tickPaint)
                }
            }

            for (degree in range.start.roundToInt()..range.endInclusive.roundToInt()) {
                // Multiples of ten are left out here because the major-tick loop has already drawn
                // them.
                if (degree % 10 == 0) continue
                val x = centerX + ((degree - value) / degrees) * size.width
                if (x in edgePadding..(size.width - edgePadding)) {
                    drawLine(Color.White.copy(alpha = 0.18f), Offset(x, minorTick), Offset(x, baseline), 1.dp.toPx())
                }
            }

            drawLine(Color.White, Offset(centerX, 0f), Offset(centerX, size.height * 0.42f), 2.dp.toPx())
            val arrow = Path().apply {
                moveTo(centerX, size.height * 0.72f)
                lineTo(centerX - 7.dp.toPx(), size.height * 0.42f)
                lineTo(centerX + 7.dp.toPx(), size.height * 0.42f)
                close()
            }
            drawPath(arrow, Color.White)
        }
    }
}
