/*
 * Builds a full-screen photo editor inside a Compose dialog for cropping, rotating, mirroring and
 * straightening. State moves through a chain of effects. The URIs produce sourceBitmap, which is
 * scaled into cropBitmap. That bitmap, together with rotation, the mirror flags and a debounced
 * angle, yields previewBitmap. The preview and the measured canvas size then give the on-screen
 * image rectangle against which the crop frame is normalized. Saving passes the full source
 * bitmap, not the preview, to saveLightboxCrop along with the normalized crop and the transform.
 * The app leaves the editor through onCancel only after the discard prompt is confirmed.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.components.AlertDialog
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Full-screen crop editor: loads the source bitmap, builds a scaled-down preview that follows
// rotation, mirroring and straightening, and keeps the crop frame in sync with those edits.
@OptIn(ExperimentalMaterial3Api::class, FlowPreview::class)
@Composable
fun LightboxCropPage(
    imageUri: String,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    fallbackImageUri: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sourceBitmap by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.graphics.Bitmap?>(null) }
    // Keyed on both URIs, so a change to either one cancels any load still running and starts a
    // new one. The result replaces sourceBitmap, which restarts the scaling effect below.
    LaunchedEffect(imageUri, fallbackImageUri) {
        val loaded = withContext(Dispatchers.IO) { loadLightboxBitmap(context, imageUri, fallbackImageUri) }
        sourceBitmap = loaded
    }
    var cropBitmap by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.graphics.Bitmap?>(null) }
    // Also runs on first composition while sourceBitmap is still null, so scaleLightboxBitmap must
    // accept a null input.
    LaunchedEffect(sourceBitmap) {
        val scaled = withContext(Dispatchers.Default) { scaleLightboxBitmap(sourceBitmap) }
        cropBitmap = scaled
    }
    var previewBitmap by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.graphics.Bitmap?>(null) }
    var cropRect by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(RectF()) }
    var canvasSize by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(Size.Zero) }
    var ratio by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(CropRatio.FREE) }
    var rotation by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0) }
    var mirrorX by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var mirrorY by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var angle by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0f) }
    var sliderDragging by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val touchHandleSize = with(LocalDensity.current) { 56.dp.toPx() }
    var showDiscardDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Rebuild the preview when the scaled bitmap or the transform changes; angle changes are debounced.
    LaunchedEffect(cropBitmap, rotation, mirrorX, mirrorY) {
        // snapshotFlow emits the current angle right away and then on every change. debounce(40)
        // waits until the angle has been still for 40 ms, and collectLatest drops an unfinished
        // transform when a newer angle arrives. A change to rotation or a mirror flag restarts the
        // whole effect with the latest angle.
        snapshotFlow { angle }.debounce(40).collectLatest { currentAngle ->
            previewBitmap = transformLightboxBitmap(cropBitmap, rotation, mirrorX, mirrorY, currentAngle)
        }
    }
    // Recomputed on every recomposition. canvasSize stays Size.Zero until the Canvas below is
    // measured, and that happens only once a preview exists.
    val imageRect = displayedImageRect(canvasSize, previewBitmap)
    val aspectRatio = when (ratio) {
        CropRatio.FREE -> null
        // Follows the displayed image's shape. For example, an 800×600 rect gives 800/600 ≈ 1.33.
        // A zero-sized rect gives null, which behaves like FREE.
        CropRatio.ORIGINAL -> {
            if (imageRect.width() > 0 && imageRect.height() > 0) imageRect.width() / imageRect.height() else null
        }
        else -> ratio.widthHeight
    }
    val normalizedRect = normalizedCropRect(cropRect, imageRect)
    // True as soon as any setting leaves its default. For example, rotation 90 with an untouched
    // frame is still dirty.
    val dirty = !isFullCrop(normalizedRect) || ratio != CropRatio.FREE || rotation != 0 || mirrorX || mirrorY || angle != 0f
    // Also runs once on first composition. Resetting here keeps an old frame from applying to an
    // image whose orientation changed.
    LaunchedEffect(rotation, mirrorX, mirrorY) {
        cropRect = RectF() // reset the frame
    }
    // Keyed on the preview's dimensions, not the bitmap itself. A 90° rotation swaps width and
    // height and resets the frame, while an update that keeps the same size leaves the frame
    // alone.
    LaunchedEffect(previewBitmap?.width, previewBitmap?.height) {
        if (previewBitmap != null) cropRect = RectF() // reset the frame
    }
    // Clamps the image rect to the canvas so the outline always stays on screen. For example, with
    // a 1080-wide canvas and an image spanning -20..1100, the outline spans 0..1080.
    val imageRectMin = RectF(max(0f, imageRect.left), max(0f, imageRect.top), min(canvasSize.width, imageRect.right), min(canvasSize.height, imageRect.bottom))
    if (showDiscardDialog) {
        // Confirming hides the prompt before calling onCancel. Dismissing or choosing keep-editing
        // only hides it.
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog = false
                    onCancel()
                }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) { Text(stringResource(R.string.common_keep_editing)) }
            },
            title = { Text("Discard changes?") },
            text = { Text("Your crop and adjustments will be lost.") },
        )
    }
    // Back presses and outside taps ask for confirmation even when nothing is dirty. While
    // sliderDragging is true, these requests are ignored.
    Dialog(onDismissRequest = { if (!sliderDragging) showDiscardDialog = true }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
            TopAppBar(
                title = { Text("Edit photo") },
                navigationIcon = { IconButton(onClick = { showDiscardDialog = true }) { Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.common_cancel)) } },
                actions = { IconButton(onClick = { scope.launch { val source = sourceBitmap ?: return@launch; val saved = withContext(Dispatchers.IO) { saveLightboxCrop(context, source, normalizedRect, rotation, mirrorX, mirrorY, angle) } ?: return@launch; onSave(saved) } }) { Icon(imageVector = Icons.Default.Check, contentDescription = stringResource(R.string.common_done)) } },
            )
            Box(modifier = Modifier.fillMaxSize().weight(1f).background(androidx.compose.ui.graphics.Color.Black), contentAlignment = Alignment.Center) {
                if (previewBitmap != null) {
                    // This is the only place canvasSize is updated.
                    Canvas(modifier = Modifier.onSizeChanged { canvasSize = it.toSize() }.fillMaxSize()) {
                        // Re-reads the state inside the draw scope because previewBitmap may
                        // become null between composition and drawing.
                        val bitmap = previewBitmap ?: return@Canvas
                        // Offsets and sizes are rounded to whole pixels, so the drawn image can
                        // differ from imageRect by up to half a pixel on each edge.
                        drawImage(image = bitmap.asImageBitmap(), dstOffset = IntOffset(imageRect.left.roundToInt(), imageRect.top.roundToInt()), dstSize = IntSize(imageRect.width().roundToInt(), imageRect.height().roundToInt()))
                        // Draws the clamped rect rather than imageRect, with a 1.5 dp stroke.
                        drawRect(color = androidx.compose.ui.graphics.Color.White, topLeft = Offset(imageRectMin.left, imageRectMin.top), size = Size(imageRectMin.width(), imageRectMin.height()), style = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round))
                    }
                } else { androidx.compose.material3.CircularProgressIndicator(color = androidx.compose.ui.graphics.Color.White) }
            }
            Column(modifier = Modifier.fillMaxWidth().background(androidx.compose.ui.graphics.Color.Black).padding(horizontal = 16.dp, vertical = 16.dp)) {
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Offers one chip for each CropRatio entry, labelled with the enum name.
                    // Selecting ORIGINAL or a fixed ratio also marks the edit as dirty.
                    CropRatio.entries.forEach { option ->
                        FilterChip(selected = ratio == option, onClick = { ratio = option }, label = { Text(option.name) })
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Kotlin's mod returns a non-negative result here, so rotation stays within 0,
                    // 90, 180 and 270. For example, (0 - 90).mod(360) = 270, whereas % would give
                    // -90.
                    IconButton(onClick = { rotation = (rotation - 90).mod(360) }) { Icon(imageVector = Icons.Default.RotateLeft, contentDescription = "Rotate left") }
                    IconButton(onClick = { rotation = (rotation + 90).mod(360) }) { Icon(imageVector = Icons.Default.RotateRight, contentDescription = "Rotate right") }
                    IconButton(onClick = { mirrorX = !mirrorX }) { Icon(imageVector = Icons.Default.Flip, contentDescription = "Flip horizontal") }
                    // Reuses the horizontal Flip icon turned 90° so the two flip buttons look
                    // different.
                    IconButton(onClick = { mirrorY = !mirrorY }) { Icon(imageVector = Icons.Default.Flip, contentDescription = "Flip vertical", modifier = Modifier.graphicsLayer { rotationZ = 90f }) }
                }
                // Offers a visible discard action only once some edit exists. It opens the same
                // prompt as the close button.
                if (dirty) { TextButton(onClick = { showDiscardDialog = true }) { Text("Discard changes") } }
            }
        }
    }
}

private fun loadLightboxBitmap(context: Context, imageUri: String?, fallbackImageUri: String?): Bitmap? = null

private fun scaleLightboxBitmap(bitmap: Bitmap?): Bitmap? = bitmap

/**
 * Receives the same rotation, mirror flags and angle that saveLightboxCrop gets later, so the
 * preview and the saved output come from one set of parameters.
 */
private fun transformLightboxBitmap(bitmap: Bitmap?, rotation: Int, mirrorX: Boolean, mirrorY: Boolean, angle: Float): Bitmap? = bitmap

/**
 * A null result stops the Done handler before onSave, so the editor stays open.
 */
private fun saveLightboxCrop(context: Context, bitmap: Bitmap, crop: RectF, rotation: Int, mirrorX: Boolean, mirrorY: Boolean, angle: Float): String? = null
