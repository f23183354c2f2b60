package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// State accessors and canvas drawing for the image crop overlay, the edge and corner drag
// callbacks, and the draggable frame corner handle.

private fun cropCanvasSize(state: MutableState<Size>): Size {
    return state.value
}

private fun setCropCanvasSize(state: MutableState<Size>, value: Size) {
    state.value = value
}

private fun cropCanvasFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCropCanvasFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cropTopLeftDrag(action: (CropCorner, Offset) -> Unit, drag: Offset) {
    action(CropCorner.TOP_LEFT, drag)
}

private fun cropTopRightDrag(action: (CropCorner, Offset) -> Unit, drag: Offset) {
    action(CropCorner.TOP_RIGHT, drag)
}

private fun cropBottomLeftDrag(action: (CropCorner, Offset) -> Unit, drag: Offset) {
    action(CropCorner.BOTTOM_LEFT, drag)
}

private fun cropBottomRightDrag(action: (CropCorner, Offset) -> Unit, drag: Offset) {
    action(CropCorner.BOTTOM_RIGHT, drag)
}

private fun cropTopEdgeDrag(action: (CropEdge, Offset) -> Unit, drag: Offset) {
    action(CropEdge.TOP, drag)
}

private fun cropBottomEdgeDrag(action: (CropEdge, Offset) -> Unit, drag: Offset) {
    action(CropEdge.BOTTOM, drag)
}

private fun cropLeftEdgeDrag(action: (CropEdge, Offset) -> Unit, drag: Offset) {
    action(CropEdge.LEFT, drag)
}

private fun cropRightEdgeDrag(action: (CropEdge, Offset) -> Unit, drag: Offset) {
    action(CropEdge.RIGHT, drag)
}

@Composable
private fun FrameCornerHandle(
    x: Float,
    y: Float,
    radiusPx: Float,
    onDrag: (Offset) -> Unit
) {
    val density = LocalDensity.current
    // The handle is a square with side twice the radius, turned from pixels to dp. For example, a
    // radius of 24 px at density 2 gives a 24 dp box.
    val handleSize = with(density) { (2f * radiusPx).toDp() }
    // pointerInput(Unit) never restarts, so the gesture reads the latest onDrag through this state
    // instead of the lambda from the first composition.
    val currentOnDrag by rememberUpdatedState(onDrag)
    // The lambda form of offset is read at placement, so a corner move only re-places the box. The
    // lambda is rebuilt only when x, y or radiusPx change.
    val cornerOffset: Density.() -> IntOffset = remember(x, y, radiusPx) {
        { frameCornerOffset(x, radiusPx, y, this) }
    }
    Box(
        modifier = Modifier
            .offset(cornerOffset)
            .size(handleSize)
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    val deltaX = change.position.x - change.previousPosition.x
                    val deltaY = change.position.y - change.previousPosition.y
                    currentOnDrag(Offset(deltaX, deltaY))
                    // Consuming the change keeps parent gesture detectors from also acting on this
                    // drag.
                    change.consume()
                }
            }
    )
}

private fun onCropCanvasSized(
    onCanvasSized: (Size) -> Unit,
    canvasSize: MutableState<Size>,
    size: IntSize
) {
    // The canvas size is stored before the callback runs, so the callback sees the state already
    // updated.
    val newSize = Size(size.width.toFloat(), size.height.toFloat())
    setCropCanvasSize(canvasSize, newSize)
    onCanvasSized(newSize)
}

private fun drawCropCanvas(
    bitmap: Bitmap,
    frame: RectF,
    scope: DrawScope
) {
    val density = scope.size.width
    val density2 = scope.size.height
    // A canvas with no area, as before the first layout, draws nothing at all.
    if (density <= 0f) return
    if (density2 <= 0f) return
    val displayRect = displayedImageRect(scope.size, bitmap)
    // The full bitmap is scaled into the rounded display rect.
    scope.drawImage(
        image = bitmap.asImageBitmap(),
        srcOffset = IntOffset.Zero,
        dstOffset = IntOffset(displayRect.left.roundToInt(), displayRect.top.roundToInt()),
        dstSize = IntSize(displayRect.width().roundToInt(), displayRect.height().roundToInt())
    )
    // With an empty frame the image is still drawn, but no overlay is.
    if (frame.width() <= 0f) return
    if (frame.height() <= 0f) return
    // The frame uses the canvas pixel space, the same as scope.size.
    val left = frame.left
    val top = frame.top
    val right = frame.right
    val bottom = frame.bottom
    val shade = Color.Black.copy(alpha = 0.55f)
    // The top and bottom bands span the full width, and the side bands cover only the frame
    // height, so no area is shaded twice.
    scope.drawRect(
        color = shade,
        topLeft = Offset(0f, 0f),
        size = Size(density, top)
    )
    scope.drawRect(
        color = shade,
        topLeft = Offset(0f, bottom),
        size = Size(density, density2 - bottom)
    )
    val cropHeight = bottom - top
    scope.drawRect(
        color = shade,
        topLeft = Offset(0f, top),
        size = Size(left, cropHeight)
    )
    scope.drawRect(
        color = shade,
        topLeft = Offset(right, top),
        size = Size(density - right, cropHeight)
    )
    val gridColor = Color.White.copy(alpha = 0.32f)
    val strokeWidth = with(scope) { 1.dp.toPx() }
    // Two lines in each direction split the frame into thirds. For example, left 30 and right 330
    // give lines at x 130 and 230.
    for (index in 1..2) {
        val x = left + (right - left) * index / 3f
        scope.drawLine(
            color = gridColor,
            start = Offset(x, top),
            end = Offset(x, bottom),
            strokeWidth = strokeWidth
        )
        val y = top + cropHeight * index / 3f
        scope.drawLine(
            color = gridColor,
            start = Offset(left, y),
            end = Offset(right, y),
            strokeWidth = strokeWidth
        )
    }
    scope.drawRect(
        color = Color.White,
        topLeft = Offset(left, top),
        size = Size(right - left, cropHeight),
        style = Stroke(width = with(scope) { 1.5f.dp.toPx() })
    )
    // Each corner gets two thick 18 dp marks running inward along its two edges.
    val cornerLength = with(scope) { 18.dp.toPx() }
    val cornerStroke = with(scope) { 4.dp.toPx() }
    scope.drawLine(
        color = Color.White,
        start = Offset(left, top),
        end = Offset(left + cornerLength, top),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(left, top),
        end = Offset(left, top + cornerLength),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(right, top),
        end = Offset(right - cornerLength, top),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(right, top),
        end = Offset(right, top + cornerLength),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(left, bottom),
        end = Offset(left + cornerLength, bottom),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(left, bottom),
        end = Offset(left, bottom - cornerLength),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(right, bottom),
        end = Offset(right - cornerLength, bottom),
        strokeWidth = cornerStroke
    )
    scope.drawLine(
        color = Color.White,
        start = Offset(right, bottom),
        end = Offset(right, bottom - cornerLength),
        strokeWidth = cornerStroke
    )
}
