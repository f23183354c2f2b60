package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary

// This file holds one section of the crop page: the handlers for dragging and resizing
// the crop frame, the rotate and flip toggles, the angle and reset controls, and the
// helper that decodes the preview bitmap. The helpers used here are declared elsewhere:
//   private fun frameOf(state: MutableState<RectF>): RectF
//   private fun setFrame(state: MutableState<RectF>, frame: RectF)
//   private fun setCanvasSize(state: MutableState<Size>, size: Size)
//   private fun rotationOf(state: MutableState<Int>): Int
//   private fun setRotation(state: MutableState<Int>, rotation: Int)
//   private fun flippedHorizontally(state: MutableState<Boolean>): Boolean
//   private fun setFlippedHorizontally(state: MutableState<Boolean>, flipped: Boolean)
//   private fun flippedVertically(state: MutableState<Boolean>): Boolean
//   private fun setFlippedVertically(state: MutableState<Boolean>, flipped: Boolean)
//   private fun angleOf(state: MutableState<Float>): Float
//   private fun setAngle(state: MutableState<Float>, angle: Float)
//   private fun isDefaultCrop(state: MutableState<Boolean>): Boolean
//   private fun setResetVisible(state: MutableState<Boolean>, visible: Boolean)
//   private fun selectRatio(f: RectF, f1: RectF, f2: Float, state: MutableState<CropRatio>, state1: MutableState<RectF>, ratio: CropRatio)
//   private fun moveFrame(frame: RectF, delta: Offset, bounds: RectF): RectF
//   private fun clampFrameTo(frame: RectF, bounds: RectF, minSize: Float): RectF
//   private fun resizeEdge(frame: RectF, edge: CropEdge, delta: Offset, bounds: RectF, ratio: Float?, minSize: Float): RectF
//   private fun resizeFrame(frame: RectF, corner: CropCorner, delta: Offset, bounds: RectF, ratio: Float?, minSize: Float): RectF
//   @Composable private fun FlipVerticalIcon(modifier: Modifier, color: Color)
//   @Composable private fun MirrorIcon(modifier: Modifier, color: Color)
//   CropCanvas is declared elsewhere and is called by name.
private object CropRotation {
    // Number of quarter-turn rotation steps.
    const val COUNT = 4
}

private fun onFrameMoveDrag(
    canvasSize: RectF,
    frameState: MutableState<RectF>,
    delta: Offset,
) {
    // Moves are ignored until the frame has a positive width.
    if (frameOf(frameState).width() <= 0f) return
    setFrame(frameState, moveFrame(frameOf(frameState), delta, canvasSize))
}

private fun clampFrameChange(
    minCropSize: Float,
    canvasSize: RectF,
    frameState: MutableState<RectF>,
    nextFrame: RectF,
) {
    // A proposed frame is never stored as is. It is first kept inside the canvas and at least
    // minCropSize.
    setFrame(frameState, clampFrameTo(nextFrame, canvasSize, minCropSize))
}

private fun onCornerDragResize(
    minCropSize: Float,
    canvasSize: RectF,
    ratio: Float?,
    frameState: MutableState<RectF>,
    corner: CropCorner,
    delta: Offset,
) {
    // A frame with zero or negative width has not been set up yet, so drags are ignored until it
    // has.
    if (frameOf(frameState).width() <= 0f) return
    // The resize is skipped when the canvas is not larger than minCropSize on both axes, because
    // no frame of the minimum size could fit.
    if (canvasSize.width() <= minCropSize || canvasSize.height() <= minCropSize) return
    setFrame(frameState, resizeFrame(frameOf(frameState), corner, delta, canvasSize, ratio, minCropSize))
}

private fun onEdgeDragResize(
    minCropSize: Float,
    canvasSize: RectF,
    ratio: Float?,
    frameState: MutableState<RectF>,
    edge: CropEdge,
    delta: Offset,
) {
    if (frameOf(frameState).width() <= 0f) return
    // Same rule as corner resizing: the canvas must exceed minCropSize on both axes.
    if (canvasSize.width() <= minCropSize || canvasSize.height() <= minCropSize) return
    setFrame(frameState, resizeEdge(frameOf(frameState), edge, delta, canvasSize, ratio, minCropSize))
}

private fun onCanvasSizeChanged(
    canvasSizeState: MutableState<Size>,
    size: Size,
) {
    setCanvasSize(canvasSizeState, size)
}

private fun toggleMirror(flippedHorizontallyState: MutableState<Boolean>) {
    setFlippedHorizontally(flippedHorizontallyState, !flippedHorizontally(flippedHorizontallyState))
}

@Composable
private fun MirrorToggleIcon(flippedHorizontallyState: MutableState<Boolean>) {
    MirrorIcon(
        modifier = Modifier.size(24.dp),
        color = if (flippedHorizontally(flippedHorizontallyState)) {
            primary
        } else {
            Color.White
        },
    )
}

private fun toggleFlipVertical(flippedVerticallyState: MutableState<Boolean>) {
    setFlippedVertically(flippedVerticallyState, !flippedVertically(flippedVerticallyState))
}

@Composable
private fun FlipVerticalToggleIcon(flippedVerticallyState: MutableState<Boolean>) {
    FlipVerticalIcon(
        modifier = Modifier.size(24.dp),
        color = if (flippedVertically(flippedVerticallyState)) {
            primary
        } else {
            Color.White
        },
    )
}

private fun rotateLeft(rotationState: MutableState<Int>) {
    val count = CropRotation.COUNT
    // Adding COUNT - 1 instead of subtracting 1 keeps the value in 0..3, because Kotlin's % keeps
    // the sign of the left operand. For example, rotation 0 becomes (0 + 4 - 1) % 4 = 3, where (0
    // - 1) % 4 would give -1.
    setRotation(rotationState, (rotationOf(rotationState) + count - 1) % count)
}

private fun rotateRight(rotationState: MutableState<Int>) {
    val count = CropRotation.COUNT
    // Wraps after the last quarter turn, so rotation 3 becomes (3 + 1) % 4 = 0.
    setRotation(rotationState, (rotationOf(rotationState) + 1) % count)
}

private fun resetAngle(angleState: MutableState<Float>) {
    setAngle(angleState, 0f)
}

@Composable
private fun ZeroAngleLabel(angleDegressState: MutableState<Float>) {
    Text(
        text = "0°",
        color = if (angleOf(angleDegressState) == 0f) {
            Color(0xFF6B6B6B)
        } else {
            Color.White
        },
        fontSize = 11.sp,
    )
}

private fun onAngleChange(
    angleState: MutableState<Float>,
    value: Float,
) {
    setAngle(angleState, value)
}

private fun onRatioSelected(
    canvasSize: RectF,
    imageCropRect: RectF,
    minCropSize: Float,
    selectedRatioState: MutableState<CropRatio>,
    cropFrameState: MutableState<RectF>,
    ratio: CropRatio,
) {
    selectRatio(canvasSize, imageCropRect, minCropSize, selectedRatioState, cropFrameState, ratio)
}

private fun onResetRequested(
    isDefaultCropState: MutableState<Boolean>,
    showResetConfirmDialogState: MutableState<Boolean>,
) {
    // Nothing is reset while the crop is still the default, so no dialog is shown.
    if (isDefaultCrop(isDefaultCropState)) return
    setResetVisible(showResetConfirmDialogState, true)
}

@Composable
private fun RowScope.ResetLabel(
    isEnabled: Boolean,
    isDefaultCropState: MutableState<Boolean>,
) {
    Text(
        text = "重置",
        color = if (isEnabled && !isDefaultCrop(isDefaultCropState)) Color.White else Color(0xFF6B6B6B),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

private fun decodeCropSource(
    context: Context,
    imageUri: String,
    sourceUriString: String?,
): Bitmap? {
    // A URI that fails to parse becomes null and is treated like a failed decode, so the fallback
    // is still tried.
    val uri = runCatching { Uri.parse(imageUri) }.getOrNull()
    val fromImageUri = uri?.let { decodeBitmapFromUri(context, it) }
    if (fromImageUri != null) return fromImageUri

    // The fallback is tried only when it is present and differs from imageUri, so the same URI is
    // never decoded twice. When both fail, the result is null.
    if (!sourceUriString.isNullOrBlank() && sourceUriString != imageUri) {
        val fallbackUri = runCatching { Uri.parse(sourceUriString) }.getOrNull()
        return fallbackUri?.let { decodeBitmapFromUri(context, it) }
    }
    return null
}

@Composable
private fun CropPreviewArea(
    previewBitmap: Bitmap?,
    frame: RectF,
    ratio: Float?,
    onFrameMove: (Offset) -> Unit,
    onFrameChange: (RectF) -> Unit,
    onCornerDrag: (CropCorner, Offset) -> Unit,
    onEdgeDrag: (CropEdge, Offset) -> Unit,
    onCanvasSizeChange: (Size) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color(0xFF0E0E0E)),
        contentAlignment = Alignment.Center,
    ) {
        // Without a bitmap no canvas is drawn, so the frame, drag and size callbacks never fire.
        if (previewBitmap != null) {
            CropCanvas(
                previewBitmap,
                frame,
                ratio,
                onFrameMove,
                onFrameChange,
                onCornerDrag,
                onEdgeDrag,
                onCanvasSizeChange,
                Modifier.fillMaxSize(),
            )
        }
    }
}
