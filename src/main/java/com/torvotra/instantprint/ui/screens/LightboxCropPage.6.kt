package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Subtracting half the handle side from the centre gives the top-left, so the handle sits centred
 * on the corner point.
 */
private fun frameCornerHandleOffset(centerX: Float, half: Float, centerY: Float, density: Density): IntOffset {
    with(density) {
        return IntOffset((centerX - half).roundToInt(), (centerY - half).roundToInt())
    }
}

/**
 * A long-bar drag handle sitting on one edge of the crop frame. It owns its own
 * drag gesture and consumes every drag change it reports.
 */
@Composable
private fun FrameEdgeHandle(
    centerX: Float,
    centerY: Float,
    widthPx: Float,
    heightPx: Float,
    onDrag: (dragAmount: Offset) -> Unit,
) {
    // A zero or negative size draws no handle and installs no gesture.
    if (widthPx <= 0f || heightPx <= 0f) return
    val density = LocalDensity.current
    val widthDp = with(density) { widthPx.toDp() }
    val heightDp = with(density) { heightPx.toDp() }
    // The gesture is keyed on Unit, so it reads the latest callback through this state.
    val currentOnDrag by rememberUpdatedState(onDrag)
    Box(
        modifier = Modifier
            .offset(
                remember<Density.() -> IntOffset>(centerX, centerY, widthPx, heightPx) {
                    { frameEdgeHandleOffset(centerX, widthPx, centerY, heightPx, this) }
                }
            )
            .size(widthDp, heightDp)
            .pointerInput(Unit) {
                // The delta passed on is the change's own position step. Consuming the change
                // keeps other pointer handlers from reacting to the same drag.
                detectDragGestures(
                    onDrag = { change, _ ->
                        val dx = change.position.x - change.previousPosition.x
                        val dy = change.position.y - change.previousPosition.y
                        currentOnDrag(Offset(dx, dy))
                        change.consume()
                    }
                )
            }
    )
}

private fun frameEdgeHandleOffset(
    centerX: Float,
    handleWidth: Float,
    centerY: Float,
    handleHeight: Float,
    density: Density,
): IntOffset {
    with(density) {
        // Subtracting half of each dimension centres the bar on the edge's midpoint.
        return IntOffset(
            (centerX - handleWidth / 2f).roundToInt(),
            (centerY - handleHeight / 2f).roundToInt(),
        )
    }
}

// -------------------------------------------------------------------------------------------------
// Pure frame/geometry helpers working in container pixel coordinates.
// -------------------------------------------------------------------------------------------------

/** The sub-rect of the container where the photo actually renders under ContentScale.Fit. */
private fun displayedImageRect(container: Size, bitmap: Bitmap?): RectF {
    val bw = bitmap?.width ?: 0
    val bh = bitmap?.height ?: 0
    if (bw <= 0 || bh <= 0 || container.width <= 0f || container.height <= 0f) return RectF()
    // Fit scales by the smaller axis factor and centres the result. Example: a 1000x800 container
    // and a 4000x2000 bitmap give scale 0.25, a 1000x500 draw, and top = 150.
    val scale = min(container.width / bw.toFloat(), container.height / bh.toFloat())
    val drawW = bw * scale
    val drawH = bh * scale
    val left = (container.width - drawW) / 2f
    val top = (container.height - drawH) / 2f
    return RectF(left, top, left + drawW, top + drawH)
}

/** Largest frame of the given aspect ratio (null = image bounds) that fits inside the displayed image, centered. */
private fun maxCenteredFrame(imageRect: RectF, ratio: Float?): RectF {
    if (imageRect.width() <= 0f || imageRect.height() <= 0f) return RectF()
    if (ratio == null || ratio <= 0f) return RectF(imageRect)
    val imageRatio = imageRect.width() / imageRect.height()
    // Example: a 400x200 image with ratio 1 gives a 200x200 frame starting 100 px in from the
    // image's left.
    val (frameW, frameH) = if (imageRatio > ratio) {
        // Image is wider than the target: height-bound.
        imageRect.height() * ratio to imageRect.height()
    } else {
        // Image is taller than / equal to the target: width-bound.
        imageRect.width() to imageRect.width() / ratio
    }
    val left = imageRect.centerX() - frameW / 2f
    val top = imageRect.centerY() - frameH / 2f
    return RectF(left, top, left + frameW, top + frameH)
}

/** Maps a frame in container coords to a normalized (0..1) crop rect over the displayed image. */
private fun normalizedCropRect(frame: RectF, imageRect: RectF): RectF {
    // Degenerate input maps to the full rect, which isFullCrop reads as no crop.
    if (frame.width() <= 0f || frame.height() <= 0f || imageRect.width() <= 0f || imageRect.height() <= 0f) {
        return RectF(0f, 0f, 1f, 1f)
    }
    // Values are clamped so a frame lying partly outside the image still yields 0..1 coordinates.
    return RectF(
        ((frame.left - imageRect.left) / imageRect.width()).coerceIn(0f, 1f),
        ((frame.top - imageRect.top) / imageRect.height()).coerceIn(0f, 1f),
        ((frame.right - imageRect.left) / imageRect.width()).coerceIn(0f, 1f),
        ((frame.bottom - imageRect.top) / imageRect.height()).coerceIn(0f, 1f),
    )
}

/** True when the frame still spans (essentially) the whole image — i.e. no crop is applied. */
private fun isFullCrop(norm: RectF): Boolean =
    norm.left <= 0.002f && norm.top <= 0.002f && norm.right >= 0.998f && norm.bottom >= 0.998f

/** Translates the frame by a drag delta, clamped to keep it fully inside the displayed image. */
private fun moveFrame(frame: RectF, delta: Offset, imageRect: RectF): RectF {
    if (frame.width() <= 0f || frame.height() <= 0f || imageRect.width() <= 0f || imageRect.height() <= 0f) {
        return frame
    }
    // max() keeps maxLeft at or above imageRect.left when the frame is wider than the image.
    // Otherwise coerceIn would get an inverted range.
    val maxLeft = max(imageRect.left, imageRect.right - frame.width())
    val maxTop = max(imageRect.top, imageRect.bottom - frame.height())
    val newLeft = (frame.left + delta.x).coerceIn(imageRect.left, maxLeft)
    val newTop = (frame.top + delta.y).coerceIn(imageRect.top, maxTop)
    return RectF(newLeft, newTop, newLeft + frame.width(), newTop + frame.height())
}

/**
 * Keeps the frame's edges inside [bounds] and each side at least [minSize]
 * (capped at the bounds' size). An empty frame becomes the whole bounds.
 */
private fun clampFrameTo(frame: RectF, bounds: RectF, minSize: Float): RectF {
    // Without usable bounds there is nothing to clamp against, so the frame is kept.
    if (bounds.width() <= 0f || bounds.height() <= 0f) return frame
    if (frame.width() <= 0f || frame.height() <= 0f) return RectF(bounds)
    val minW = minOf(minSize, bounds.width())
    val minH = minOf(minSize, bounds.height())
    // Left and top are clamped first and bound the right and bottom clamps. With minW capped at
    // the bounds' width, every range here stays valid.
    val left = frame.left.coerceIn(bounds.left, bounds.right - minW)
    val top = frame.top.coerceIn(bounds.top, bounds.bottom - minH)
    val right = frame.right.coerceIn(left + minW, bounds.right)
    val bottom = frame.bottom.coerceIn(top + minH, bounds.bottom)
    return RectF(left, top, right, bottom)
}

/**
 * Moves one active edge only. A free frame keeps its inactive sides fixed and can
 * reshape. A ratio-locked frame keeps the opposite edge fixed and recenters the
 * other axis on the old centre, so dragging one edge preserves the aspect ratio.
 */
private fun resizeEdge(
    frame: RectF,
    edge: CropEdge,
    delta: Offset,
    imageRect: RectF,
    ratio: Float?,
    minSize: Float,
): RectF {
    if (imageRect.width() <= 0f || imageRect.height() <= 0f) return frame

    // The minimum is also capped at the current frame size, so each clamp range keeps its lower
    // bound at or below its upper bound. Without this, coerceIn would throw when the frame is
    // already smaller than minSize.
    val minW = minOf(minSize, minOf(frame.width(), imageRect.width()))
    val minH = minOf(minSize, minOf(frame.height(), imageRect.height()))

    if (ratio == null) {
        var left = frame.left
        var top = frame.top
        var right = frame.right
        var bottom = frame.bottom
        when (edge) {
            CropEdge.TOP -> top = (frame.top + delta.y).coerceIn(imageRect.top, frame.bottom - minH)
            CropEdge.BOTTOM -> bottom = (frame.bottom + delta.y).coerceIn(frame.top + minH, imageRect.bottom)
            CropEdge.LEFT -> left = (frame.left + delta.x).coerceIn(imageRect.left, frame.right - minW)
            CropEdge.RIGHT -> right = (frame.right + delta.x).coerceIn(frame.left + minW, imageRect.right)
        }
        return RectF(left, top, right, bottom)
    }

    // A zero or negative ratio would divide by zero or flip the frame, so the frame is returned
    // unchanged.
    if (ratio <= 0f) return frame
    var width = frame.width()
    var height = frame.height()
    val centerX = frame.centerX()
    val centerY = frame.centerY()

    when (edge) {
        // A positive delta.y moves the top edge down, which shrinks the height, hence the
        // subtraction.
        CropEdge.TOP -> height = (height - delta.y).coerceAtLeast(minH)
        CropEdge.BOTTOM -> height = (height + delta.y).coerceAtLeast(minH)
        CropEdge.LEFT -> width = (width - delta.x).coerceAtLeast(minW)
        CropEdge.RIGHT -> width = (width + delta.x).coerceAtLeast(minW)
    }

    when (edge) {
        CropEdge.LEFT, CropEdge.RIGHT -> {
            // The opposite axis is derived first so the later cap can shrink both together and
            // keep the ratio.
            height = width / ratio
            val oppositeRoom = if (edge == CropEdge.LEFT) {
                frame.right - imageRect.left
            } else {
                imageRect.right - frame.left
            }
            // The width is limited by the room between the fixed edge and the far image border,
            // and by the width whose height still fits the image. Example: ratio 1.5, image
            // 300x200 at x=0, fixed right edge at 250. Then maxWidth = min(250, 300) = 250 and
            // height = 166.7.
            val maxWidth = minOf(oppositeRoom, imageRect.height() * ratio)
            // The fixed edge sits on or past the far image border, so there is no valid size and
            // the frame is left as it was.
            if (maxWidth <= 0f) return frame
            width = width.coerceAtMost(maxWidth)
            height = width / ratio
            val left = if (edge == CropEdge.LEFT) frame.right - width else frame.left
            val maxTop = (imageRect.bottom - height).coerceAtLeast(imageRect.top)
            // The free axis is recentred on the old centre, then pushed back inside the image. The
            // maxTop floor keeps the clamp range from inverting.
            val top = (centerY - height / 2f).coerceIn(imageRect.top, maxTop)
            return RectF(left, top, left + width, top + height)
        }
        else -> {
            width = height * ratio
            val oppositeRoom = if (edge == CropEdge.TOP) {
                frame.bottom - imageRect.top
            } else {
                imageRect.bottom - frame.top
            }
            val maxHeight = minOf(oppositeRoom, imageRect.width() / ratio)
            if (maxHeight <= 0f) return frame
            height = height.coerceAtMost(maxHeight)
            width = height * ratio
            val top = if (edge == CropEdge.TOP) frame.bottom - height else frame.top
            val maxLeft = (imageRect.right - width).coerceAtLeast(imageRect.left)
            val left = (centerX - width / 2f).coerceIn(imageRect.left, maxLeft)
            return RectF(left, top, left + width, top + height)
        }
    }
}

/**
 * Resizes the frame by dragging one corner while the opposite corner stays fixed;
 * when [ratio] is set the result is handed to [lockFrameRatio].
 */
private fun resizeFrame(
    frame: RectF,
    corner: CropCorner,
    delta: Offset,
    imageRect: RectF,
    ratio: Float?,
    minSize: Float,
): RectF {
    if (imageRect.width() <= 0f || imageRect.height() <= 0f) return frame
    // Cap the minimum at the current frame size so clamp bounds never invert.
    val minW = minOf(minSize, minOf(frame.width(), imageRect.width()))
    val minH = minOf(minSize, minOf(frame.height(), imageRect.height()))

    var left = frame.left
    var top = frame.top
    var right = frame.right
    var bottom = frame.bottom

    // Only the dragged corner's two edges move; the opposite corner stays put.
    when (corner) {
        CropCorner.TOP_LEFT -> {
            left = (left + delta.x).coerceIn(imageRect.left, right - minW)
            top = (top + delta.y).coerceIn(imageRect.top, bottom - minH)
        }
        CropCorner.TOP_RIGHT -> {
            right = (right + delta.x).coerceIn(left + minW, imageRect.right)
            top = (top + delta.y).coerceIn(imageRect.top, bottom - minH)
        }
        CropCorner.BOTTOM_LEFT -> {
            left = (left + delta.x).coerceIn(imageRect.left, right - minW)
            bottom = (bottom + delta.y).coerceIn(top + minH, imageRect.bottom)
        }
        CropCorner.BOTTOM_RIGHT -> {
            right = (right + delta.x).coerceIn(left + minW, imageRect.right)
            bottom = (bottom + delta.y).coerceIn(top + minH, imageRect.bottom)
        }
    }

    val freeformed = RectF(left, top, right, bottom)
    // Without a ratio, the clamped freeform rect is the result.
    if (ratio == null) return freeformed

    // The freeform result is passed on together with the dragged corner.
    return lockFrameRatio(freeformed, ratio, corner, imageRect, minSize)
}
