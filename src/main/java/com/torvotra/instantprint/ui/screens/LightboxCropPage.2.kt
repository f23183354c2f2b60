package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RotateLeft
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.CoroutineScope

/**
 * All state is hoisted into MutableState parameters. The click handlers mutate it in place, and
 * this body recomposes from the values it reads.
 */
@Suppress("MagicNumber")
@Composable
private fun lightboxCropPageBody(
    lockedAspectRatio: Float?,
    imageBounds: RectF,
    activeMinCropSizePx: Float,
    bitmapState: MutableState<Bitmap?>,
    cropRectState: MutableState<RectF>,
    previewSizeState: MutableState<Size>,
    firstToolState: MutableState<Boolean>,
    secondToolState: MutableState<Boolean>,
    rotationState: MutableState<Int>,
    angleState: MutableState<Float>,
    ratioBounds: RectF,
    ratioState: MutableState<CropRatio>,
    context: Context,
    sourceRect: RectF,
    scope: CoroutineScope,
    onCropComplete: (Any?) -> Unit,
    isCroppingState: MutableState<Boolean>,
    showState: MutableState<Boolean>,
    canApplyCrop: Boolean,
    statusState: MutableState<String?>,
) {
    val view = LocalView.current
    // The hosting dialog window, if this page is shown inside a dialog
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // Keyed on Unit, so this runs once when the page enters composition, not on every
    // recomposition. dialogWindow is passed as is and is null when the page is not hosted in a
    // dialog.
    LaunchedEffect(Unit) {
        lightboxCropPageWindowEffect(dialogWindow)
    }
    Column(Modifier.fillMaxSize().background(Color.Black), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The preview takes weight(1f): the control rows below keep their natural height, and the
        // preview fills whatever height is left. Each callback closes over this call's
        // imageBounds, activeMinCropSizePx and lockedAspectRatio. Drag edits are written straight
        // into cropRectState.
        CropPreviewArea(
            bitmapState.value,
            cropRectState.value,
            lockedAspectRatio,
            { dragAmount: Offset -> onCropMove(imageBounds, cropRectState, dragAmount) },
            { rect: RectF -> onCropResize(imageBounds, activeMinCropSizePx, cropRectState, rect) },
            { corner: CropCorner, dragAmount: Offset -> onCornerDrag(imageBounds, activeMinCropSizePx, lockedAspectRatio, cropRectState, corner, dragAmount) },
            { edge: CropEdge, dragAmount: Offset -> onEdgeDrag(imageBounds, activeMinCropSizePx, lockedAspectRatio, cropRectState, edge, dragAmount) },
            { nextSize: Size -> onPreviewMeasured(previewSizeState, nextSize) },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
        Column(modifier = Modifier.fillMaxWidth().background(Color.Black), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onFirstToolClick(firstToolState) }, modifier = Modifier.size(46.dp)) {
                    firstToolIcon(firstToolState)
                }
                IconButton(onClick = { onSecondToolClick(secondToolState) }, modifier = Modifier.size(46.dp)) {
                    secondToolIcon(secondToolState)
                }
                IconButton(onClick = { onThirdToolClick(rotationState) }, modifier = Modifier.size(46.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.RotateLeft,
                        contentDescription = "向左旋转",
                        tint = Color.White,
                    )
                }
                IconButton(onClick = { onFourthToolClick(rotationState) }, modifier = Modifier.size(46.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.RotateRight,
                        contentDescription = "向右旋转",
                        tint = Color.White,
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onFifthToolClick(angleState) }, modifier = Modifier.size(36.dp)) {
                    fifthToolIcon(angleState)
                }
                // Takes the remaining row width after the fixed 36.dp button beside it. Wheel
                // changes go through onAngleChange rather than writing angleState directly.
                CropAngleWheel(
                    angleState.value,
                    { degrees: Float -> onAngleChange(angleState, degrees) },
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                )
            }
            // Scrolls horizontally so every ratio stays reachable when the cells are wider than
            // the screen. Cells follow CropRatio declaration order.
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                CropRatio.entries.forEach { ratio ->
                    val selected = ratioState.value == ratio
                    // ratioBounds is passed alongside imageBounds, so selecting a ratio can size
                    // the rect from one bound set and limit it by the other.
                    CropRatioCell(ratio, selected, { onRatioSelected(ratio, ratioBounds, imageBounds, activeMinCropSizePx, ratioState, cropRectState) })
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth().height(54.dp).background(Color(0xFF1A1A1A)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onDismissClick(isCroppingState, showState) }) {
                Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "重置裁切", tint = Color.White)
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Enabled only when canApplyCrop holds and no crop is in progress. The label
                // receives the same two inputs, so it can reflect both conditions.
                TextButton(onClick = { resetCrop(imageBounds, cropRectState, ratioState, rotationState, firstToolState, secondToolState, angleState) }, enabled = canApplyCrop && !isCroppingState.value) {
                    resetButtonLabel(canApplyCrop, isCroppingState)
                }
            }
            // Disabled while isCroppingState is true, so taps during an in-progress crop are
            // ignored. Unlike the middle button, it does not depend on canApplyCrop.
            IconButton(onClick = {
                saveCrop(
                    context,
                    sourceRect,
                    scope,
                    isCroppingState,
                    statusState,
                    rotationState,
                    firstToolState,
                    secondToolState,
                    angleState,
                    onCropComplete,
                )
            }, enabled = !isCroppingState.value) {
                Icon(imageVector = Icons.Rounded.Check, contentDescription = "应用裁切", tint = Color.White)
            }
        }
    }
}
