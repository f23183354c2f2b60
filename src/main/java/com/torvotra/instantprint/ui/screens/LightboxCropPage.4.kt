package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

// This part of the file holds the crop canvas composable: it draws the preview
// and the crop frame, handles frame drags and corner and edge handles, and
// reports canvas size changes. The members it uses that live in other parts:
//
// drawCanvas(bitmap: Bitmap, frame: RectF, scope: DrawScope)
// FrameCornerHandle(x: Float, y: Float, radiusPx: Float, onDrag: (Offset) -> Unit)
// FrameEdgeHandle(x: Float, y: Float, width: Float, height: Float, onDrag: (Offset) -> Unit)
// maxCenteredFrame(displayed: RectF, ratio: Float?): RectF
// displayedImageRect(canvasSize: Size, bitmap: Bitmap): RectF

@Composable
private fun CropCanvas(
    preview: Bitmap,
    frame: RectF,
    ratio: Float?,
    onFrameMove: (Offset) -> Unit,
    onFrameChange: (RectF) -> Unit,
    onCornerDrag: (CropCorner, Offset) -> Unit,
    onEdgeDrag: (CropEdge, Offset) -> Unit,
    onCanvasSizeChange: (Size) -> Unit,
    modifier: Modifier = Modifier,
) {
    var size by remember { mutableStateOf(Size.Zero) }
    val density = LocalDensity.current
    val handleRadiusPx = with(density) { 22.dp.toPx() }
    // Read through updated state because pointerInput is keyed on Unit, so the gesture loop is
    // never restarted and would otherwise keep the first frame it saw.
    val latestFrame by rememberUpdatedState(frame)
    // Decided once per gesture at drag start, so a drag that begins outside the frame never moves
    // it, even if it later crosses into the frame.
    var dragStartedInsideFrame by remember { mutableStateOf(false) }

    // Once the canvas has a size, an empty frame is replaced by the largest centered one.
    LaunchedEffect(size, preview, ratio, frame.isEmpty) {
        // The effect is keyed on frame.isEmpty, not the frame itself, so moving or resizing a
        // non-empty frame never relaunches it. Size starts at zero, so no frame is built before
        // the first layout.
        if (size.width > 0f && size.height > 0f && frame.isEmpty) {
            onFrameChange(maxCenteredFrame(displayedImageRect(size, preview), ratio))
        }
    }

    Box(
        modifier = modifier.onSizeChanged {
            size = it.toSize()
            onCanvasSizeChange(size)
        },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { point ->
                            dragStartedInsideFrame = latestFrame.width() > 0f && latestFrame.height() > 0f &&
                                latestFrame.contains(point.x, point.y)
                        },
                        onDragEnd = { dragStartedInsideFrame = false },
                        onDragCancel = { dragStartedInsideFrame = false },
                    ) { change, drag ->
                        if (dragStartedInsideFrame) {
                            onFrameMove(drag)
                            // Only frame-moving drags are consumed. Drags that start outside the
                            // frame stay unconsumed.
                            change.consume()
                        }
                    }
                },
        ) {
            drawCanvas(bitmap = preview, frame = frame, scope = this)
        }

        // No handles are shown while the frame is still empty.
        if (frame.width() > 0f && frame.height() > 0f) {
            // Corner handles.
            FrameCornerHandle(frame.left, frame.top, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.TOP_LEFT, it) })
            FrameCornerHandle(frame.right, frame.top, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.TOP_RIGHT, it) })
            FrameCornerHandle(frame.left, frame.bottom, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.BOTTOM_LEFT, it) })
            FrameCornerHandle(frame.right, frame.bottom, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.BOTTOM_RIGHT, it) })

            // Edge handles, placed only on edges long enough to host them.
            val edgeInset = with(density) { 48.dp.toPx() }
            // The edge handle's thickness equals the corner handle's diameter.
            val edgeThickness = handleRadiusPx * 2f
            if (frame.width() > edgeInset * 2f) {
                // Leaves edgeInset clear at each end of the centered handle. For example, with a
                // 48 px inset, a 200 px wide frame gets a 104 px handle.
                val edgeLen = frame.width() - edgeInset * 2f
                FrameEdgeHandle(frame.centerX(), frame.top, edgeLen, edgeThickness, onDrag = { onEdgeDrag(CropEdge.TOP, it) })
                FrameEdgeHandle(frame.centerX(), frame.bottom, edgeLen, edgeThickness, onDrag = { onEdgeDrag(CropEdge.BOTTOM, it) })
            }
            if (frame.height() > edgeInset * 2f) {
                val len = frame.height() - edgeInset * 2f
                FrameEdgeHandle(frame.left, frame.centerY(), edgeThickness, len, onDrag = { onEdgeDrag(CropEdge.LEFT, it) })
                FrameEdgeHandle(frame.right, frame.centerY(), edgeThickness, len, onDrag = { onEdgeDrag(CropEdge.RIGHT, it) })
            }
        }
    }
}
