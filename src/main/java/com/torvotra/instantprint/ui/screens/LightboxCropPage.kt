/*
 * A full-screen photo crop editor shown in a Compose dialog. It decodes the source image off the
 * main thread, keeps a downscaled copy, and rebuilds a preview whenever rotation, mirroring or
 * angle change. The user drags a crop frame over that preview in canvas pixel coordinates. All
 * editor state lives in MutableState holders created in LightboxCropEditor and handed to thin
 * handler functions, which compute each new frame with the pure geometry helpers near the end.
 * Saving maps the frame to a 0..1 rect over the displayed image, snapshots the transforms, saves
 * on an IO dispatcher and passes the resulting URI to the caller. An empty frame means "not placed
 * yet": once the canvas is measured and a preview exists it is filled with the largest centered
 * frame, and a preview size change empties it again.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.components.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.toSize
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.math.max
import kotlin.math.min
import android.graphics.Paint
import android.graphics.PointF
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.floor
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip

/**
 * Thin readers and writers over the MutableState holders that LightboxCropEditor remembers.
 * Reading .value during composition subscribes the reading composable, so every write through a
 * setter recomposes whatever read that state.
 */
private fun getFrame(state: MutableState<RectF>) = state.value

private fun getSrcBitmap(state: MutableState<Bitmap?>) = state.value

private fun getSize(state: MutableState<Size>) = state.value

private fun setSize(state: MutableState<Size>, size: Size) {
    state.value = size
}

private fun getRatio(state: MutableState<CropRatio>) = state.value

private fun getRotation(state: MutableState<Int>) = state.value

private fun setRotation(state: MutableState<Int>, rotation: Int) {
    state.value = rotation
}

private fun getMirrorH(state: MutableState<Boolean>) = state.value

private fun setMirrorH(state: MutableState<Boolean>, mirrorH: Boolean) {
    state.value = mirrorH
}

private fun getMirrorV(state: MutableState<Boolean>) = state.value

private fun setMirrorV(state: MutableState<Boolean>, mirrorV: Boolean) {
    state.value = mirrorV
}

private fun getAngle(state: MutableState<Float>) = state.value

private fun setAngle(state: MutableState<Float>, angle: Float) {
    state.value = angle
}

private fun getIsSaving(state: MutableState<Boolean>) = state.value

private fun setIsSaving(state: MutableState<Boolean>, isSaving: Boolean) {
    state.value = isSaving
}

private fun getShowDialog(state: MutableState<Boolean>) = state.value

private fun setShowDialog(state: MutableState<Boolean>, showDialog: Boolean) {
    state.value = showDialog
}

private fun getPreviewBitmap(state: MutableState<Bitmap?>) = state.value

private fun getDisplayBitmap(state: MutableState<Bitmap?>) = state.value

/**
 * Records the chosen ratio before touching the frame, so the ratio strip shows the selection even
 * when the frame cannot be reshaped yet. FREE yields null and leaves the frame as it is. ORIGINAL
 * takes its aspect from `image`, the displayed image rect, so a 1080×810 rect gives 1.333. Any
 * other entry uses its own widthHeight. The frame is refitted against `bounds`.
 */
private fun selectRatio(
    image: RectF,
    bounds: RectF,
    minSize: Float,
    ratioState: MutableState<CropRatio>,
    frameState: MutableState<RectF>,
    ratio: CropRatio
) {
    setRatio(ratioState, ratio)
    val widthHeight = when (ratio) {
        CropRatio.FREE -> null
        CropRatio.ORIGINAL -> if (image.width() > 0f && image.height() > 0f) image.width() / image.height() else null
        else -> ratio.widthHeight
    }
    // Skips the reshape while the image bounds or the frame still have zero width, for example
    // before the canvas is first measured. In that case CropCanvas later builds the frame from the
    // locked ratio on its own.
    if (widthHeight != null && bounds.width() > 0f && getFrame(frameState).width() > 0f) {
        setFrame(frameState, frameWithRatio(getFrame(frameState), widthHeight, bounds, minSize))
    }
}

/**
 * Returns every edit to its default. The frame becomes a copy of the displayed image rect, which
 * means nothing is cropped, or an empty RectF if the image is not measured yet. CropCanvas refills
 * an empty frame with the largest centered frame, and since the ratio is reset to FREE that frame
 * is the whole image.
 */
internal fun resetAll(
    image: RectF,
    frameState: MutableState<RectF>,
    ratioState: MutableState<CropRatio>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>
) {
    setFrame(frameState, if (image.width() > 0f && image.height() > 0f) RectF(image) else RectF())
    setRatio(ratioState, CropRatio.FREE)
    setRotation(rotationState, 0)
    setMirrorH(mirrorHState, false)
    setMirrorV(mirrorVState, false)
    setAngle(angleState, 0f)
}

/**
 * Starts an asynchronous save of the current crop and transforms. `frame` is the normalized 0..1
 * rect over the displayed image, not the canvas-pixel frame; the page body passes `norm` here.
 */
internal fun doSave(
    context: Context,
    frame: RectF,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    srcBitmapState: MutableState<Bitmap?>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>,
    onSave: (String) -> Unit
) {
    // Returns early if a save is already running, so repeated taps on the check button start only
    // one save.
    if (getIsSaving(isSavingState)) return
    // The full-resolution source is decoded asynchronously. Until it arrives, a short toast asks
    // the user to try again and nothing is launched.
    if (getSrcBitmap(srcBitmapState) == null) {
        Toast.makeText(context, "图片还没加载好，请稍后再试", Toast.LENGTH_SHORT).show()
        return
    }

    // The flag is set before the coroutine is launched. That disables the check button and makes
    // the early return above catch any further tap in the same frame.
    setIsSaving(isSavingState, true)
    // Everything the save needs is copied out here. Edits the user makes while the background work
    // runs therefore cannot change what gets saved. RectF(frame) makes a separate rect.
    val cropForSave = RectF(frame)
    val rotateForSave = getRotation(rotationState)
    val mirrorHForSave = getMirrorH(mirrorHState)
    val mirrorVForSave = getMirrorV(mirrorVState)
    val angleForSave = getAngle(angleState)
    // The scope comes from rememberCoroutineScope in LightboxCropEditor, so this coroutine is
    // cancelled if the editor leaves composition mid-save.
    scope.launch {
        // URI of the saved image, or null if saving failed
        val uri = withContext(Dispatchers.IO) {
            saveCroppedUri(context, cropForSave, rotateForSave, mirrorHForSave, angleForSave, mirrorVForSave, srcBitmapState)
        }
        // The flag is cleared on both outcomes, before any toast or callback runs, so the check
        // button becomes usable again whether the save worked or not.
        setIsSaving(isSavingState, false)
        // A null result is how saveCroppedUri reports failure. Only a non-null URI reaches onSave;
        // a failure shows a retry toast and keeps the editor open.
        if (uri != null) {
            Toast.makeText(context, "已替换当前照片", Toast.LENGTH_SHORT).show()
            onSave(uri)
        } else {
            Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Back presses, outside taps and the left bottom-bar button all go through here. While a save is
 * running the discard prompt is suppressed, so the editor cannot be abandoned mid-save from these
 * paths.
 */
private fun showDialogIfNotSaving(isSavingState: MutableState<Boolean>, dialogState: MutableState<Boolean>) {
    if (!getIsSaving(isSavingState)) {
        setShowDialog(dialogState, true)
    }
}

private fun hideDialog(state: MutableState<Boolean>) {
    setShowDialog(state, false)
}

@Composable
private fun CloseButton(state: MutableState<Boolean>) {
    // The state holder is remembered by the caller and never replaced, so one click lambda is
    // built once and reused. The button only hides the prompt and leaves the editor open.
    val onClick: () -> Unit = remember { { hideDialog(state) } }
    TextButton(
        onClick = onClick,
        content = { Text("取消", color = Color(0xFF555555)) },
    )
}

@Composable
private fun DismissButton(onClose: () -> Unit, state: MutableState<Boolean>) {
    // Keyed on onClose so a new close callback from the caller produces a new click handler. The
    // prompt is hidden first, then onClose runs; that runs onCancel in LightboxCropEditor and
    // drops the unsaved edits.
    val onClick: () -> Unit = remember(onClose) { { hideDialog(state); onClose() } }
    TextButton(
        onClick = onClick,
        content = { Text("不保存，关闭", color = Color(0xFFE53935)) },
    )
}

/**
 * 裁切页：解码原图（[imageUri] 失败时用 [fallbackImageUri]），预览按旋转、镜像和角度刷新，
 * ✓ 按裁切框保存原图的裁切结果并回传其 URI；返回先问是否放弃。
 */
@Composable
internal fun LightboxCropEditor(
    imageUri: String,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    fallbackImageUri: String? = null,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Three bitmaps with separate roles. srcBitmap is the full-size decode used only for saving.
    // smallBitmap is the same image with its longest side capped at 1280 pixels. previewBitmap is
    // smallBitmap after rotation, mirroring and angle are applied, and it is the only one drawn.
    val srcBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val smallBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Crop frame in canvas pixel coordinates. An empty RectF marks it as not placed yet, and
    // CropCanvas replaces it once sizes are known.
    val frame = remember { mutableStateOf(RectF()) }
    // Filled only by CropCanvas's size callback. CropCanvas is composed only once a preview
    // exists, so this stays Size.Zero and imageRect stays empty until the preview is ready.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val ratio = remember { mutableStateOf(CropRatio.FREE) }
    val rotation = remember { mutableStateOf(0) }
    val mirrorH = remember { mutableStateOf(false) }
    val mirrorV = remember { mutableStateOf(false) }
    val angle = remember { mutableStateOf(0f) }
    val isSaving = remember { mutableStateOf(false) }
    val showDialog = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // Restarts when either URI changes. Decoding runs on the IO dispatcher and scaling on the
    // Default dispatcher. If decoding yields null, both bitmaps stay null, no canvas is shown, and
    // a save attempt only shows the not-loaded toast. A null fallback URI is passed on as an empty
    // string.
    LaunchedEffect(imageUri, fallbackImageUri) {
        val src = withContext(Dispatchers.IO) { cropSourceBitmap(context, imageUri, fallbackImageUri.orEmpty()) }
        srcBitmap.value = src
        smallBitmap.value = src?.let { withContext(Dispatchers.Default) { scaleBitmapToMaxSide(it, 1280) } }
    }
    // Keyed on the downscaled bitmap and every transform. LaunchedEffect cancels the previous
    // coroutine whenever a key changes, so a refresh still running for an older rotation or angle
    // is abandoned when a newer one starts.
    LaunchedEffect(smallBitmap.value, rotation.value, mirrorH.value, mirrorV.value, angle.value) {
        refreshPreview(angle.value, smallBitmap, rotation, mirrorH, mirrorV, previewBitmap)
    }
    // 预览宽高变了（90° 旋转）裁切框重来
    LaunchedEffect(previewBitmap.value?.width, previewBitmap.value?.height) { setFrame(frame, RectF()) }
    // Recomputed on every recomposition from the measured canvas and the current preview. It is
    // empty until both exist, and that empty rect disables dragging, resizing and ratio refits.
    val imageRect = displayedImageRect(canvasSize.value, previewBitmap.value)
    // Mirrors the choice made in selectRatio, but measured on the current displayed rect. For
    // ORIGINAL the locked aspect therefore follows the preview: a 4:3 landscape preview locks
    // 1.333, and after a quarter-turn rotation it locks 0.75.
    val locked = when (ratio.value) {
        CropRatio.FREE -> null
        CropRatio.ORIGINAL -> if (imageRect.width() > 0f && imageRect.height() > 0f) imageRect.width() / imageRect.height() else null
        else -> ratio.value.widthHeight
    }
    // Maps the frame to fractions of the displayed image. An empty frame maps to the full 0..1
    // rect, which counts as no crop.
    val norm = normalizedCropRect(frame.value, imageRect)
    // True once anything differs from the defaults: a frame smaller than the whole image, a fixed
    // ratio, a rotation, a mirror, or a non-zero angle. For example, an untouched frame with the
    // angle set to 3° is still dirty. It is passed down as canApplyCrop and enables the reset text
    // button.
    val dirty = !isFullCrop(norm) || ratio.value != CropRatio.FREE || rotation.value != 0 || mirrorH.value || mirrorV.value || angle.value != 0f
    // The platform width is turned off so the page can fill the window. Back presses and outside
    // taps do not close the dialog; they go through showDialogIfNotSaving and open the
    // unsaved-changes prompt.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = { showDialogIfNotSaving(isSaving, showDialog) },
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The arguments are positional, so the order matters. imageRect goes in as both the drag
        // bounds and the ratio bounds. 48dp, converted to pixels, is the minimum crop side. norm
        // is passed as the save rect, so saving receives fractions rather than pixels. The cast
        // assumes the save callback is handed a String URI, which doSave's onSave signature gives.
        lightboxCropPageBody(
            locked, imageRect, with(LocalDensity.current) { 48.dp.toPx() }, srcBitmap, previewBitmap, frame, canvasSize,
            mirrorH, mirrorV, rotation, angle, imageRect, ratio, context, norm, scope, { onSave(it as String) },
            isSaving, showDialog, dirty, status,
        )
        // The prompt's confirm button closes the editor through DismissButton and onCancel. Its
        // dismiss button and its own dismiss request only hide the prompt.
        if (showDialog.value) {
            com.torvotra.instantprint.ui.components.AlertDialog(
                onDismissRequest = { hideDialog(showDialog) },
                confirmButton = { DismissButton(onCancel, showDialog) },
                dismissButton = { CloseButton(showDialog) },
                title = { Text("裁切未保存") },
            )
        }
        DialogMessageHost()
    }
}

@Suppress("MagicNumber")
@Composable
private fun lightboxCropPageBody(
    lockedAspectRatio: Float?,
    imageBounds: RectF,
    activeMinCropSizePx: Float,
    bitmapState: MutableState<Bitmap?>,
    previewState: MutableState<Bitmap?>,
    cropRectState: MutableState<RectF>,
    previewSizeState: MutableState<Size>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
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
    // Inside a Compose Dialog, the view's parent provides the dialog window. Outside a dialog the
    // cast yields null and the window effect does nothing.
    val view = LocalView.current
    // The hosting dialog window, if this page is shown inside a dialog
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // Runs once when the body enters composition and stretches the dialog window to match its
    // parent in both directions.
    LaunchedEffect(Unit) {
        lightboxCropPageWindowEffect(dialogWindow)
    }
    // The preview area takes all height the toolbars leave over, through weight(1f). The tool rows
    // and the bottom bar keep their natural heights below it.
    Column(Modifier.fillMaxSize().background(Color.Black), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each gesture callback closes over imageBounds and the state holders from this
        // composition and is rebuilt on each recomposition. CropCanvas and the handles read them
        // through rememberUpdatedState, so a drag in progress always clamps against the current
        // bounds.
        CropPreviewArea(
            getPreviewBitmap(previewState),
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
            // First tool row, left to right: horizontal mirror, vertical flip, rotate left a
            // quarter turn, rotate right a quarter turn. The two flip icons turn the primary color
            // while their flag is on.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onMirrorClick(mirrorHState) }, modifier = Modifier.size(46.dp)) {
                    mirrorIcon(mirrorHState)
                }
                IconButton(onClick = { onFlipVerticalClick(mirrorVState) }, modifier = Modifier.size(46.dp)) {
                    flipVerticalIcon(mirrorVState)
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
                // Resets the angle to 0. Its label is grey while the angle is already 0 and white
                // otherwise.
                IconButton(onClick = { onFifthToolClick(angleState) }, modifier = Modifier.size(36.dp)) {
                    fifthToolIcon(angleState)
                }
                // The wheel reports whole degrees and writes them straight into angleState. That
                // restarts the preview refresh effect in LightboxCropEditor.
                CropAngleWheel(
                    angleState.value,
                    { degrees: Float -> onAngleChange(angleState, degrees) },
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                )
            }
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // One cell per CropRatio entry, in declaration order, inside a horizontally
                // scrolling row. A cell is marked selected when it equals the current ratio, and
                // tapping it refits the frame through selectRatio.
                CropRatio.entries.forEach { ratio ->
                    val selected = ratioState.value == ratio
                    CropRatioCell(ratio, selected, { onRatioSelected(ratioBounds, imageBounds, activeMinCropSizePx, ratioState, cropRectState, ratio) })
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth().height(54.dp).background(Color(0xFF1A1A1A)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This left button does not reset anything itself. It opens the unsaved-changes prompt
            // unless a save is running, so tapping it can lead to closing the editor.
            IconButton(onClick = { onDismissClick(isCroppingState, showState) }) {
                Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "重置裁切", tint = Color.White)
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Enabled only when something differs from the defaults and no save is running.
                // The label is passed the saving flag as its second state, so it turns grey while
                // saving.
                TextButton(onClick = { resetCrop(imageBounds, cropRectState, ratioState, rotationState, mirrorHState, mirrorVState, angleState) }, enabled = canApplyCrop && !isCroppingState.value) {
                    resetButtonLabel(canApplyCrop, isCroppingState)
                }
            }
            // Disabled while a save runs, and doSave also guards against overlap. The check starts
            // the save with the normalized rect computed during this composition.
            IconButton(onClick = {
                saveCrop(
                    context,
                    sourceRect,
                    scope,
                    isCroppingState,
                    bitmapState,
                    rotationState,
                    mirrorHState,
                    mirrorVState,
                    angleState,
                    onCropComplete,
                )
            }, enabled = !isCroppingState.value) {
                Icon(imageVector = Icons.Rounded.Check, contentDescription = "应用裁切", tint = Color.White)
            }
        }
    }
}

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
//   private fun selectRatio(image: RectF, bounds: RectF, minSize: Float, ratioState: MutableState<CropRatio>, frameState: MutableState<RectF>, ratio: CropRatio)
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

/**
 * A width of zero means no frame has been placed yet, so early drags are ignored. moveFrame clamps
 * the move so the frame stays inside the image.
 */
private fun onFrameMoveDrag(
    canvasSize: RectF,
    frameState: MutableState<RectF>,
    delta: Offset,
) {
    if (frameOf(frameState).width() <= 0f) return
    setFrame(frameState, moveFrame(frameOf(frameState), delta, canvasSize))
}

/**
 * Handles whole-frame replacements from CropCanvas, such as the initial centered frame, and forces
 * them into the image bounds with sides of at least minCropSize.
 */
private fun clampFrameChange(
    minCropSize: Float,
    canvasSize: RectF,
    frameState: MutableState<RectF>,
    nextFrame: RectF,
) {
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
    // Both resize handlers share these two guards. A frame not yet placed is ignored. If the image
    // is no larger than the minimum side on either axis, resizing is disabled: with a 144px
    // minimum, a 120px-tall displayed image cannot be resized at all.
    if (frameOf(frameState).width() <= 0f) return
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
    // Same guards as the corner handler: no frame yet, or an image no larger than the minimum side
    // on either axis, and the drag is ignored.
    if (frameOf(frameState).width() <= 0f) return
    if (canvasSize.width() <= minCropSize || canvasSize.height() <= minCropSize) return
    setFrame(frameState, resizeEdge(frameOf(frameState), edge, delta, canvasSize, ratio, minCropSize))
}

/**
 * The measured canvas size feeds displayedImageRect in LightboxCropEditor, so every new size moves
 * the image rect that all clamping uses.
 */
private fun onCanvasSizeChanged(
    canvasSizeState: MutableState<Size>,
    size: Size,
) {
    setCanvasSize(canvasSizeState, size)
}

/**
 * Flips the horizontal mirror flag. LightboxCropEditor keys the preview refresh on it, so each
 * toggle redraws the preview.
 */
private fun toggleMirror(flippedHorizontallyState: MutableState<Boolean>) {
    setFlippedHorizontally(flippedHorizontallyState, !flippedHorizontally(flippedHorizontallyState))
}

@Composable
private fun MirrorToggleIcon(flippedHorizontallyState: MutableState<Boolean>) {
    MirrorIcon(
        modifier = Modifier.size(24.dp),
        tint = if (flippedHorizontally(flippedHorizontallyState)) {
            primary
        } else {
            Color.White
        },
    )
}

/**
 * Same as the mirror toggle but for the vertical flip flag, which is also a key of the preview
 * refresh.
 */
private fun toggleFlipVertical(flippedVerticallyState: MutableState<Boolean>) {
    setFlippedVertically(flippedVerticallyState, !flippedVertically(flippedVerticallyState))
}

@Composable
private fun FlipVerticalToggleIcon(flippedVerticallyState: MutableState<Boolean>) {
    FlipVerticalIcon(
        modifier = Modifier.size(24.dp),
        tint = if (flippedVertically(flippedVerticallyState)) {
            primary
        } else {
            Color.White
        },
    )
}

/**
 * Rotation is a quarter-turn index from 0 to 3. Adding COUNT - 1 instead of subtracting 1 keeps
 * the remainder non-negative: 0 gives (0 + 3) % 4 = 3, where 0 - 1 would give -1.
 */
private fun rotateLeft(rotationState: MutableState<Int>) {
    val count = CropRotation.COUNT
    setRotation(rotationState, (rotationOf(rotationState) + count - 1) % count)
}

/**
 * Wraps after the last step: 3 gives (3 + 1) % 4 = 0.
 */
private fun rotateRight(rotationState: MutableState<Int>) {
    val count = CropRotation.COUNT
    setRotation(rotationState, (rotationOf(rotationState) + 1) % count)
}

private fun resetAngle(angleState: MutableState<Float>) {
    setAngle(angleState, 0f)
}

@Composable
private fun ZeroAngleLabel(angleDegressState: MutableState<Float>) {
    // Grey means there is nothing to reset. Any non-zero angle, even 1°, turns the label white.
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

/**
 * The wheel already rounds to whole degrees, so the stored angle is an integer value and the dirty
 * check compares exactly against 0.
 */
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
    // The parameter names differ from selectRatio's: the first argument becomes selectRatio's
    // `image`, which sets the ORIGINAL aspect, and the second becomes `bounds`, the rect the frame
    // is fitted into. The page body passes the same displayed rect for both.
    selectRatio(canvasSize, imageCropRect, minCropSize, selectedRatioState, cropFrameState, ratio)
}

/**
 * Does nothing while the passed flag is true. Otherwise it sets the second state to true.
 */
private fun onResetRequested(
    isDefaultCropState: MutableState<Boolean>,
    showResetConfirmDialogState: MutableState<Boolean>,
) {
    if (isDefaultCrop(isDefaultCropState)) return
    setResetVisible(showResetConfirmDialogState, true)
}

@Composable
private fun RowScope.ResetLabel(
    isEnabled: Boolean,
    isDefaultCropState: MutableState<Boolean>,
) {
    // White only when the caller enables it and the passed flag is false; in every other case the
    // label is the same grey as the zero-angle label.
    Text(
        text = "重置",
        color = if (isEnabled && !isDefaultCrop(isDefaultCropState)) Color.White else Color(0xFF6B6B6B),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Decodes the primary URI first and returns that bitmap if it works. The fallback is tried only
 * when it is non-blank and differs from the primary, so the same URI is never decoded twice.
 * Unparseable strings become null through runCatching instead of throwing. The result is null when
 * neither source decodes.
 */
internal fun decodeCropSource(
    context: Context,
    imageUri: String,
    sourceUriString: String?,
): Bitmap? {
    val uri = runCatching { Uri.parse(imageUri) }.getOrNull()
    val fromImageUri = uri?.let { decodeBitmapFromUri(context, it) }
    if (fromImageUri != null) return fromImageUri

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
    // Until the preview exists only the dark backdrop is shown. The canvas, and with it the size
    // report, exists only once a preview bitmap is present.
    Box(
        modifier = modifier.background(Color(0xFF0E0E0E)),
        contentAlignment = Alignment.Center,
    ) {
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
    // A local copy of the measured size that keys the initial-frame effect. latestFrame lets the
    // pointer block, which is keyed on Unit and never restarts, read the current frame.
    // dragStartedInsideFrame decides, for the whole gesture, whether the drag moves the frame.
    var size by remember { mutableStateOf(Size.Zero) }
    val density = LocalDensity.current
    // A 22dp radius gives a 44dp square touch target centered on each corner. Twice this value is
    // also the thickness of the edge bars.
    val handleRadiusPx = with(density) { 22.dp.toPx() }
    val latestFrame by rememberUpdatedState(frame)
    var dragStartedInsideFrame by remember { mutableStateOf(false) }

    // Once the canvas has a size, an empty frame is replaced by the largest centered one.
    LaunchedEffect(size, preview, ratio, frame.isEmpty) {
        // frame.isEmpty is a key, so emptying the frame re-runs this effect. Example: canvas
        // 1080×1500 and a 1280×960 preview give a displayed rect of 1080×810 at top 345. With
        // ratio 1 the new frame is 810×810 at left 135, top 345. The result goes through
        // onFrameChange, which clamps it to the image.
        if (size.width > 0f && size.height > 0f && frame.isEmpty) {
            onFrameChange(maxCenteredFrame(displayedImageRect(size, preview), ratio))
        }
    }

    Box(
        modifier = modifier.onSizeChanged {
            // The size is stored locally and reported upward at the same time, so
            // LightboxCropEditor's image rect and this canvas's effect see the same value.
            size = it.toSize()
            onCanvasSizeChange(size)
        },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The decision is made once, at drag start, from where the finger first moved
                    // past touch slop. A drag that starts outside the frame never moves it, even
                    // if it later crosses into the frame.
                    detectDragGestures(
                        onDragStart = { point ->
                            dragStartedInsideFrame = latestFrame.width() > 0f && latestFrame.height() > 0f &&
                                latestFrame.contains(point.x, point.y)
                        },
                        onDragEnd = { dragStartedInsideFrame = false },
                        onDragCancel = { dragStartedInsideFrame = false },
                    ) { change, drag ->
                        if (dragStartedInsideFrame) {
                            // This delta is detectDragGestures' per-event drag amount. Only drags
                            // that started inside the frame consume their changes.
                            onFrameMove(drag)
                            change.consume()
                        }
                    }
                },
        ) {
            // The canvas redraws whenever preview or frame change. The shading, grid and brackets
            // are skipped while the frame is empty.
            drawCropCanvas(bitmap = preview, frame = frame, scope = this)
        }

        // Handles exist only for a placed, non-empty frame. They are composed after the canvas, so
        // they sit above it in the Box.
        if (frame.width() > 0f && frame.height() > 0f) {
            // Corner handles.
            FrameCornerHandle(frame.left, frame.top, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.TOP_LEFT, it) })
            FrameCornerHandle(frame.right, frame.top, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.TOP_RIGHT, it) })
            FrameCornerHandle(frame.left, frame.bottom, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.BOTTOM_LEFT, it) })
            FrameCornerHandle(frame.right, frame.bottom, handleRadiusPx, onDrag = { onCornerDrag(CropCorner.BOTTOM_RIGHT, it) })

            // Edge handles, placed only on edges long enough to host them.
            val edgeInset = with(density) { 48.dp.toPx() }
            // Edge bars are as thick as a corner handle is wide. Their length is the edge minus
            // 48dp at each end, which leaves room for the corner handles.
            val edgeThickness = handleRadiusPx * 2f
            // Example at 3 pixels per dp: the inset is 144px, so a 300px-wide frame is wider than
            // 288px and gets top and bottom bars 12px long. A frame 288px wide or less gets no
            // bars on those edges.
            if (frame.width() > edgeInset * 2f) {
                val edgeLen = frame.width() - edgeInset * 2f
                // Each bar is centered on the midpoint of its edge. The top and bottom bars are
                // long horizontally, and the left and right bars swap width and height to lie
                // vertically.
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

/**
 * Each of these binds one fixed corner or edge to a shared callback and passes the drag delta
 * through unchanged.
 */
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
    // The handle is a square twice the radius across. Its offset is computed in the layout phase
    // from a lambda remembered on x, y and the radius, so moving the frame re-places the handle
    // with fresh values.
    val density = LocalDensity.current
    val handleSize = with(density) { (2f * radiusPx).toDp() }
    val currentOnDrag by rememberUpdatedState(onDrag)
    val cornerOffset: Density.() -> IntOffset = remember(x, y, radiusPx) {
        { frameCornerHandleOffset(x, radiusPx, y, this) }
    }
    Box(
        modifier = Modifier
            .offset(cornerOffset)
            .size(handleSize)
            .pointerInput(Unit) {
                // The delta is the change's current position minus its previous one, and the
                // gesture's dragAmount argument is ignored. The gesture is keyed on Unit, so
                // currentOnDrag supplies the latest callback. Each change is consumed after it is
                // reported.
                detectDragGestures { change, _ ->
                    val deltaX = change.position.x - change.previousPosition.x
                    val deltaY = change.position.y - change.previousPosition.y
                    currentOnDrag(Offset(deltaX, deltaY))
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
    // Converts the integer layout size to a float Size, stores it, and then notifies the callback
    // with the same value.
    val newSize = Size(size.width.toFloat(), size.height.toFloat())
    setCropCanvasSize(canvasSize, newSize)
    onCanvasSized(newSize)
}

/**
 * Draws the bitmap scaled into the displayed image rect, rounded to whole pixels, and then the
 * frame overlay on top of it. A canvas with no area draws nothing.
 */
private fun drawCropCanvas(
    bitmap: Bitmap,
    frame: RectF,
    scope: DrawScope
) {
    val canvasWidth = scope.size.width
    val canvasHeight = scope.size.height
    if (canvasWidth <= 0f) return
    if (canvasHeight <= 0f) return
    val displayRect = displayedImageRect(scope.size, bitmap)
    scope.drawImage(
        image = bitmap.asImageBitmap(),
        srcOffset = IntOffset.Zero,
        dstOffset = IntOffset(displayRect.left.roundToInt(), displayRect.top.roundToInt()),
        dstSize = IntSize(displayRect.width().roundToInt(), displayRect.height().roundToInt())
    )
    if (frame.width() <= 0f) return
    if (frame.height() <= 0f) return
    val left = frame.left
    val top = frame.top
    val right = frame.right
    val bottom = frame.bottom
    val shade = Color.Black.copy(alpha = 0.55f)
    // Four shade bands surround the frame without overlapping. The top and bottom bands span the
    // full width, and the left and right bands cover only the frame's height. Example: canvas
    // 1080×1500 and frame 135,345–945,1155 give bands of 1080×345, 1080×345, 135×810 and 135×810.
    scope.drawRect(
        color = shade,
        topLeft = Offset(0f, 0f),
        size = Size(canvasWidth, top)
    )
    scope.drawRect(
        color = shade,
        topLeft = Offset(0f, bottom),
        size = Size(canvasWidth, canvasHeight - bottom)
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
        size = Size(canvasWidth - right, cropHeight)
    )
    val gridColor = Color.White.copy(alpha = 0.32f)
    val strokeWidth = with(scope) { 1.dp.toPx() }
    // Rule-of-thirds grid: index 1 and 2 give lines at one and two thirds across and down. For an
    // 810px-wide frame at left 135 the vertical lines fall at x = 405 and x = 675.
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
    // A thin white outline of the frame, with thick 18dp brackets drawn at each corner below. Each
    // bracket runs inward along both edges that meet at that corner.
    scope.drawRect(
        color = Color.White,
        topLeft = Offset(left, top),
        size = Size(right - left, cropHeight),
        style = Stroke(width = with(scope) { 1.5f.dp.toPx() })
    )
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

/**
 * `half` is the handle radius, so subtracting it from the center gives the top-left corner of the
 * square. Example: center (135, 345) with radius 66 gives IntOffset(69, 279).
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
    // A bar with no length or thickness is not composed at all, so it cannot catch touches.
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

/**
 * Converts a center point to the bar's top-left corner. Example: center (540, 345), width 12 and
 * height 132 give IntOffset(534, 279).
 */
private fun frameEdgeHandleOffset(
    centerX: Float,
    handleWidth: Float,
    centerY: Float,
    handleHeight: Float,
    density: Density,
): IntOffset {
    with(density) {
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
internal fun displayedImageRect(container: Size, bitmap: Bitmap?): RectF {
    // Fits the bitmap inside the container without cropping and centers it. Example: a 1080×1500
    // container and a 960×1280 bitmap give scale min(1.125, 1.172) = 1.125, a 1080×1440 rect and
    // top (1500 − 1440) / 2 = 30. A null bitmap counts as zero size and gives an empty rect.
    val bw = bitmap?.width ?: 0
    val bh = bitmap?.height ?: 0
    if (bw <= 0 || bh <= 0 || container.width <= 0f || container.height <= 0f) return RectF()
    val scale = min(container.width / bw.toFloat(), container.height / bh.toFloat())
    val drawW = bw * scale
    val drawH = bh * scale
    val left = (container.width - drawW) / 2f
    val top = (container.height - drawH) / 2f
    return RectF(left, top, left + drawW, top + drawH)
}

/** Largest frame of the given aspect ratio (null = image bounds) that fits inside the displayed image, centered. */
internal fun maxCenteredFrame(imageRect: RectF, ratio: Float?): RectF {
    // Example of the width-bound case: image rect 0,30–1080,1470 and ratio 1. The image ratio 0.75
    // is below 1, so the frame is 1080×1080 with top 750 − 540 = 210. A null or non-positive ratio
    // returns a copy of the whole image rect.
    if (imageRect.width() <= 0f || imageRect.height() <= 0f) return RectF()
    if (ratio == null || ratio <= 0f) return RectF(imageRect)
    val imageRatio = imageRect.width() / imageRect.height()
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
internal fun normalizedCropRect(frame: RectF, imageRect: RectF): RectF {
    // An empty frame or image falls back to the whole image, so an unplaced frame reads as no
    // crop. Example: frame x 135..945 over an image spanning x 0..1080 gives left 0.125 and right
    // 0.875. Each edge is clamped into 0..1.
    if (frame.width() <= 0f || frame.height() <= 0f || imageRect.width() <= 0f || imageRect.height() <= 0f) {
        return RectF(0f, 0f, 1f, 1f)
    }
    return RectF(
        ((frame.left - imageRect.left) / imageRect.width()).coerceIn(0f, 1f),
        ((frame.top - imageRect.top) / imageRect.height()).coerceIn(0f, 1f),
        ((frame.right - imageRect.left) / imageRect.width()).coerceIn(0f, 1f),
        ((frame.bottom - imageRect.top) / imageRect.height()).coerceIn(0f, 1f),
    )
}

/** True when the frame still spans (essentially) the whole image — i.e. no crop is applied. */
internal fun isFullCrop(norm: RectF): Boolean =
    norm.left <= 0.002f && norm.top <= 0.002f && norm.right >= 0.998f && norm.bottom >= 0.998f

/** Translates the frame by a drag delta, clamped to keep it fully inside the displayed image. */
internal fun moveFrame(frame: RectF, delta: Offset, imageRect: RectF): RectF {
    // Unplaced frames and empty images come back unchanged. The frame's size never changes; only
    // its position is clamped.
    if (frame.width() <= 0f || frame.height() <= 0f || imageRect.width() <= 0f || imageRect.height() <= 0f) {
        return frame
    }
    // max() keeps the clamp range from inverting when the frame is larger than the image, because
    // coerceIn throws on an inverted range. Example: image x 0..1080 and an 810px frame give
    // maxLeft 270, so a left edge of 135 dragged by +300 stops at 270.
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
    // The minimum side is capped at the bounds' size so the ranges below cannot invert. Example:
    // bounds x 0..1080 and minSize 144 with a frame at left 1000, right 1050: left clamps to 936
    // and right to 1080, so the width grows to exactly 144.
    if (bounds.width() <= 0f || bounds.height() <= 0f) return frame
    if (frame.width() <= 0f || frame.height() <= 0f) return RectF(bounds)
    val minW = minOf(minSize, bounds.width())
    val minH = minOf(minSize, bounds.height())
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

    // The minimum is also capped at the frame's current size. The free-mode ranges, such as
    // frame.bottom − minH, then never fall below the edge they bound.
    val minW = minOf(minSize, minOf(frame.width(), imageRect.width()))
    val minH = minOf(minSize, minOf(frame.height(), imageRect.height()))

    if (ratio == null) {
        var left = frame.left
        var top = frame.top
        var right = frame.right
        var bottom = frame.bottom
        when (edge) {
            // Free mode moves only the dragged edge, held between the image edge and the minimum
            // distance from the opposite edge. The other three sides stay where they are.
            CropEdge.TOP -> top = (frame.top + delta.y).coerceIn(imageRect.top, frame.bottom - minH)
            CropEdge.BOTTOM -> bottom = (frame.bottom + delta.y).coerceIn(frame.top + minH, imageRect.bottom)
            CropEdge.LEFT -> left = (frame.left + delta.x).coerceIn(imageRect.left, frame.right - minW)
            CropEdge.RIGHT -> right = (frame.right + delta.x).coerceIn(frame.left + minW, imageRect.right)
        }
        return RectF(left, top, right, bottom)
    }

    if (ratio <= 0f) return frame
    var width = frame.width()
    var height = frame.height()
    val centerX = frame.centerX()
    val centerY = frame.centerY()

    // The size is changed along the dragged axis only. Dragging TOP or LEFT outward is a negative
    // delta, so the delta is subtracted: a TOP drag of −50 makes the frame 50px taller.
    when (edge) {
        CropEdge.TOP -> height = (height - delta.y).coerceAtLeast(minH)
        CropEdge.BOTTOM -> height = (height + delta.y).coerceAtLeast(minH)
        CropEdge.LEFT -> width = (width - delta.x).coerceAtLeast(minW)
        CropEdge.RIGHT -> width = (width + delta.x).coerceAtLeast(minW)
    }

    // Left/right drags derive the height from the ratio. The width is capped by the room between
    // the fixed opposite edge and the image edge, and by the image height × ratio so the derived
    // height fits. Example, ratio 1, 810px frame at x 135, in an image 1080 wide and 810 tall:
    // RIGHT +100 asks for 910 but is capped at 810.
    when (edge) {
        CropEdge.LEFT, CropEdge.RIGHT -> {
            height = width / ratio
            val oppositeRoom = if (edge == CropEdge.LEFT) {
                frame.right - imageRect.left
            } else {
                imageRect.right - frame.left
            }
            val maxWidth = minOf(oppositeRoom, imageRect.height() * ratio)
            if (maxWidth <= 0f) return frame
            width = width.coerceAtMost(maxWidth)
            height = width / ratio
            // The opposite edge stays fixed and the other axis is recentered on the old center,
            // then clamped. With the frame above, RIGHT −100 gives 710×710 with left 135 and top
            // 750 − 355 = 395.
            val left = if (edge == CropEdge.LEFT) frame.right - width else frame.left
            val maxTop = (imageRect.bottom - height).coerceAtLeast(imageRect.top)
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
            // No room between the fixed edge and the image edge means the frame is returned
            // unchanged instead of collapsing.
            if (maxHeight <= 0f) return frame
            height = height.coerceAtMost(maxHeight)
            width = height * ratio
            // Top/bottom drags do the same with the axes swapped. The height is capped by the room
            // to the image edge and by the image width ÷ ratio, and the frame is recentered
            // horizontally.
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
internal fun resizeFrame(
    frame: RectF,
    corner: CropCorner,
    delta: Offset,
    imageRect: RectF,
    ratio: Float?,
    minSize: Float,
): RectF {
    // Example: BOTTOM_RIGHT dragged by (+40, −20) on frame 135,345–945,1155 inside an image ending
    // at 1080×1155 gives right 985 and bottom 1135. With a ratio set, that 850×790 candidate then
    // goes to lockFrameRatio.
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
            // Each moved edge is held between the image edge and the minimum distance from the
            // opposite edge, so the frame cannot flip inside out.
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
    if (ratio == null) return freeformed

    // lockFrameRatio receives the uncapped minSize and applies its own minimum-size step.
    return lockFrameRatio(freeformed, ratio, corner, imageRect, minSize)
}

// Fits the dragged frame to the ratio while keeping the corner opposite the dragged one in place.
private fun lockFrameRatio(
    candidate: RectF,
    ratio: Float,
    corner: CropCorner,
    bitmapRect: RectF,
    minSize: Float,
): RectF {
    // The corner opposite the dragged one is the anchor. Dragging a left corner fixes the right
    // edge, and dragging a top corner fixes the bottom edge.
    if (candidate.width() <= 0f || candidate.height() <= 0f || ratio <= 0f) return candidate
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
    // The longer side is trimmed to the ratio; the frame never grows here. Example: an 850×790
    // candidate with ratio 1 is 1.076 wide, so it becomes 790×790.
    if (candidate.width() / candidate.height() > ratio) {
        desiredWidth = candidate.height() * ratio
        desiredHeight = candidate.height()
    } else {
        desiredWidth = candidate.width()
        desiredHeight = candidate.width() / ratio
    }
    // The room runs from the anchor to the image edge in the dragged direction. With anchor x 135
    // and an image ending at 1080 there are 945px across; with anchor y 345 and an image ending at
    // 1155 there are 810px down.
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
    // Scales down only, never up, so the ratio frame fits that room. In the example above, 790×790
    // fits within 945×810, so the scale stays 1.
    val containScale = minOf(
        maxWidth / desiredWidth,
        maxHeight / desiredHeight,
        1f,
    )
    var finalWidth = desiredWidth * containScale
    var finalHeight = desiredHeight * containScale
    // A frame below the minimum is scaled up, capped by the room, and then refitted to the ratio.
    // Example: minSize 144 and a 100×100 frame give an expansion of 1.44 and a 144×144 frame. When
    // the room itself is smaller, the result can still end up below minSize.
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
    // The final frame is built outward from the anchor, so the anchored corner keeps exactly its
    // coordinates.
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
    // Reshapes the frame in place when a ratio is chosen. The center is clamped into the image,
    // each side is first raised to minSize, and then the longer side is trimmed to the ratio.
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
    // Caps the width so the height derived from it also fits. Example: a full 1080×810 landscape
    // frame at y 345 with ratio 0.5625 becomes 455.6×810, centered at left 312.2, top 345.
    val maxWidth = minOf(bitmapRect.width(), bitmapRect.height() * ratio)
    if (width > maxWidth) {
        width = maxWidth
        height = width / ratio
    }
    // Recentering is clamped so the frame stays fully inside the image even when the old center
    // was near an edge.
    val left = (center.x - width / 2f).coerceIn(bitmapRect.left, bitmapRect.right - width)
    val top = (center.y - height / 2f).coerceIn(bitmapRect.top, bitmapRect.bottom - height)
    return RectF(left, top, left + width, top + height)
}

@Composable
private fun FlipVerticalIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
) {
    // A horizontal axis with one arrow above and one below, both pointing toward it. Each
    // arrowhead meets its shaft a little short of the axis, at 42% and 58% of the height.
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
    // One Paint is remembered for the tick labels, and its size and color are set on every draw.
    // currentValue lets the pointer block, which restarts only when the range changes, read the
    // latest angle at drag start.
    val tickPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    val currentValue = rememberUpdatedState(value)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .pointerInput(range) {
                // The unrounded angle of the current drag, so moves of under half a degree add up.
                var exact = 0f
                // `exact` starts each drag from the current angle and keeps the fractional part
                // between events. Moving right lowers the angle. Example: a 900px wheel over 90°
                // gives 10px per degree, so a −25px drag adds 2.5°, reported as 3. Values are
                // clamped to the range.
                detectHorizontalDragGestures(onDragStart = { exact = currentValue.value }) { change, dragAmount ->
                    val width = size.width
                    if (width <= 0) return@detectHorizontalDragGestures
                    // The whole range spans the wheel's width.
                    val pixelsPerDegree = width / (range.endInclusive - range.start)
                    if (pixelsPerDegree <= 0f) return@detectHorizontalDragGestures
                    exact = (exact - dragAmount / pixelsPerDegree).coerceIn(range.start, range.endInclusive)
                    onValueChange(exact.roundToInt().toFloat())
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

            // Major ticks run from the decade at or below the start to one decade past the end:
            // −50..50 for ±45. Ticks that land within 14dp of either side are not drawn.
            val firstMajorDegree = floor(range.start / 10f).toInt() * 10
            val lastMajorDegree = (floor(range.endInclusive / 10f).toInt() + 1) * 10
            for (degree in firstMajorDegree..lastMajorDegree step 10) {
                // The current value sits at the center, on the same pixels-per-degree scale as
                // dragging, so the ticks follow the finger. Example: width 900 and value 12 put
                // the 20° tick at 450 + (8 / 90) × 900 = 530.
                val x = centerX + ((degree - value) / degrees) * size.width
                if (x in edgePadding..(size.width - edgePadding)) {
                    drawLine(Color.White.copy(alpha = 0.42f), Offset(x, majorTick), Offset(x, baseline), 2.dp.toPx())
                    drawContext.canvas.nativeCanvas.drawText(degree.toString(), x, baseline + 5.sp.toPx(), tickPaint)
                }
            }

            // Minor ticks fall on every whole degree that is not a multiple of ten. Kotlin gives 0
            // for −10 % 10, so negative decades are skipped as well.
            for (degree in range.start.roundToInt()..range.endInclusive.roundToInt()) {
                if (degree % 10 == 0) continue
                val x = centerX + ((degree - value) / degrees) * size.width
                if (x in edgePadding..(size.width - edgePadding)) {
                    drawLine(Color.White.copy(alpha = 0.18f), Offset(x, minorTick), Offset(x, baseline), 1.dp.toPx())
                }
            }

            // The fixed pointer is a line down from the top and a downward triangle at the center.
            // It marks the current angle.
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

/**
 * Angle ruler: a horizontal dial drawn across the full canvas. One tick per degree,
 * taller ticks every 5° and labelled ticks every 15°; a fixed center line marks the
 * current angle.
 */
private fun cropAngleWheel(range: ClosedFloatingPointRange<Float>, paint: Paint, ang: Float): DrawScope.() -> Unit = { // ang = rotation offset in degrees
    val w = size.width
    val h = size.height
    if (w > 0 && h > 0) {
        // The whole range spans the width, so ±45 on a 900px canvas gives 10px per degree. Ticks
        // more than 24px beyond either side are skipped instead of drawn off-screen.
        val px = w / (range.endInclusive - range.start)
        paint.textSize = 9.sp.toPx()

        paint.color = android.graphics.Color.argb(200, 255, 255, 255)
        for (deg in range.start.toInt()..range.endInclusive.toInt()) {
            // Each tick is placed relative to the current angle at the center. With ang 12, the
            // 15° tick sits 30px right of the middle on the 10px-per-degree scale.
            val tx = (deg - ang) * px + w / 2f
            if (tx < -24f || tx > w + 24f) continue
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
    // The outline preview is 14dp tall, and its width follows the ratio, clamped to 8–22dp. A
    // widthHeight of 2 asks for 28dp and gets 22dp. An entry without a fixed ratio draws a
    // 19.6dp-wide box.
    val cellH = 14.dp
    val wh = ratio.widthHeight  // null: no fixed ratio, frame still drawn
    val w = if (wh != null) cellH * wh else cellH * 1.4f // fallback width when there is no fixed ratio
    val shape = RoundedCornerShape(2.dp)
    val border = if (selected) primary else  Color(0xFFBBBBBB)

    // The whole cell, outline and label, is one click target clipped to rounded corners. A
    // selected cell gets a faint primary-tinted background and primary-colored text.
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
    // Strokes scale with the canvas, so the glyph keeps its shape at any modifier size.
    Canvas(modifier) {
        val line = 2.dp.toPx()
        val bold = 2.5f.dp.toPx()
        // Vertical axis in the middle.
        drawLine(tint, Offset(size.width / 2f, size.height * 0.16f), Offset(size.width / 2f, size.height * 0.84f), line)
        // Left arrow.
        drawLine(tint, Offset(size.width * 0.06f, size.height * 0.5f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.34f, size.height * 0.36f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.34f, size.height * 0.64f), Offset(size.width * 0.42f, size.height * 0.5f), bold)
        // Right arrow (mirrored).
        drawLine(tint, Offset(size.width * 0.94f, size.height * 0.5f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.66f, size.height * 0.36f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
        drawLine(tint, Offset(size.width * 0.66f, size.height * 0.64f), Offset(size.width * 0.58f, size.height * 0.5f), bold)
    }
}

// ── 裁切页的状态读写与回调（上文各段按这些名字调用）──

private fun frameOf(state: MutableState<RectF>): RectF = state.value

/**
 * Replaces the whole RectF instead of mutating it. Rects copied out earlier, such as doSave's
 * snapshot, are never changed, and every write is seen by Compose.
 */
private fun setFrame(state: MutableState<RectF>, frame: RectF) {
    state.value = frame
}

private fun setRatio(state: MutableState<CropRatio>, ratio: CropRatio) {
    state.value = ratio
}

private fun setCanvasSize(state: MutableState<Size>, size: Size) {
    state.value = size
}

private fun rotationOf(state: MutableState<Int>): Int = state.value

private fun flippedHorizontally(state: MutableState<Boolean>): Boolean = state.value

private fun setFlippedHorizontally(state: MutableState<Boolean>, flipped: Boolean) {
    state.value = flipped
}

private fun flippedVertically(state: MutableState<Boolean>): Boolean = state.value

private fun setFlippedVertically(state: MutableState<Boolean>, flipped: Boolean) {
    state.value = flipped
}

private fun angleOf(state: MutableState<Float>): Float = state.value

private fun isDefaultCrop(state: MutableState<Boolean>): Boolean = state.value

private fun setResetVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

// 裁切页铺满所在对话框窗口
private fun lightboxCropPageWindowEffect(window: android.view.Window?) {
    // Together with usePlatformDefaultWidth = false, this stretches the dialog window to match its
    // parent in both directions.
    window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
}

/**
 * Adapters that map the page body's callback names onto the handlers above. Some of them only
 * reorder parameters, so callers see them in the order the page body uses.
 */
private fun onCropMove(bounds: RectF, frameState: MutableState<RectF>, delta: Offset) =
    onFrameMoveDrag(bounds, frameState, delta)

private fun onCropResize(bounds: RectF, minSize: Float, frameState: MutableState<RectF>, next: RectF) =
    clampFrameChange(minSize, bounds, frameState, next)

private fun onCornerDrag(bounds: RectF, minSize: Float, ratio: Float?, frameState: MutableState<RectF>, corner: CropCorner, delta: Offset) =
    onCornerDragResize(minSize, bounds, ratio, frameState, corner, delta)

private fun onEdgeDrag(bounds: RectF, minSize: Float, ratio: Float?, frameState: MutableState<RectF>, edge: CropEdge, delta: Offset) =
    onEdgeDragResize(minSize, bounds, ratio, frameState, edge, delta)

private fun onPreviewMeasured(sizeState: MutableState<Size>, size: Size) = onCanvasSizeChanged(sizeState, size)

private fun onMirrorClick(state: MutableState<Boolean>) = toggleMirror(state)

@Composable
private fun mirrorIcon(state: MutableState<Boolean>) = MirrorToggleIcon(state)

private fun onFlipVerticalClick(state: MutableState<Boolean>) = toggleFlipVertical(state)

@Composable
private fun flipVerticalIcon(state: MutableState<Boolean>) = FlipVerticalToggleIcon(state)

/**
 * The third button of the first tool row rotates left; the fourth rotates right.
 */
private fun onThirdToolClick(state: MutableState<Int>) = rotateLeft(state)

private fun onFourthToolClick(state: MutableState<Int>) = rotateRight(state)

private fun onFifthToolClick(state: MutableState<Float>) = resetAngle(state)

@Composable
private fun fifthToolIcon(state: MutableState<Float>) = ZeroAngleLabel(state)

/**
 * Used by the left bottom-bar button. It opens the unsaved-changes prompt and is blocked while a
 * save runs.
 */
private fun onDismissClick(isSavingState: MutableState<Boolean>, dialogState: MutableState<Boolean>) =
    showDialogIfNotSaving(isSavingState, dialogState)

private fun resetCrop(
    image: RectF,
    frameState: MutableState<RectF>,
    ratioState: MutableState<CropRatio>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>,
) = resetAll(image, frameState, ratioState, rotationState, mirrorHState, mirrorVState, angleState)

@Composable
private fun RowScope.resetButtonLabel(enabled: Boolean, isDefaultCropState: MutableState<Boolean>) =
    ResetLabel(enabled, isDefaultCropState)

/**
 * `frame` here is the normalized rect from the page body, which goes straight to doSave. onSave is
 * typed Any? to match the page body's callback.
 */
private fun saveCrop(
    context: Context,
    frame: RectF,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    srcBitmapState: MutableState<Bitmap?>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>,
    onSave: (Any?) -> Unit,
) = doSave(context, frame, scope, isSavingState, srcBitmapState, rotationState, mirrorHState, mirrorVState, angleState, onSave)
