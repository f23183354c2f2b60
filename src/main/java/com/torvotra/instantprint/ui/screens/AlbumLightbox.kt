/*
 * Shows one album photo full screen in a dialog, with pinch zoom, tap handling, colour and tone
 * edits, cropping, and vertical swipes to the previous or next photo. The order of photos for
 * navigation is frozen when the lightbox opens, while each item is re-read from the live list so
 * later changes to an item show up. Drag state drives swipeOffsetY and swipeTarget, which
 * AlbumLightboxContent draws; a drag past a quarter of the screen height saves the current edits
 * and then reports the new item and index to the caller. A change of lightboxIndex resets zoom,
 * swipe and edit state, and the same key preloads the two neighbouring images through Coil.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix as ComposeColorMatrix
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.util.ossResizeUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun AlbumLightbox(
    lightItem: PhotoLiveItem,
    lightboxIndex: Int,
    lightboxTotal: Int,
    visibleItems: List<PhotoLiveItem>,
    viewModel: PhotoLiveViewModel,
    onLightboxItemChange: (PhotoLiveItem?) -> Unit,
    onLightboxIndexChange: (Int) -> Unit,
    lightboxSaveScope: CoroutineScope,
    lightboxSaveInFlight: Boolean,
    onLightboxSaveInFlightChange: (Boolean) -> Unit,
) {
    // Owned here but only written through the callback given to AlbumLightboxContent; it is not
    // reset when the index changes.
    var contentReady by remember { mutableStateOf(false) }
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // Signed vertical drag distance in pixels since the drag started; a negative value (dragging
    // up) means the next photo, a positive value the previous one.
    var dragAccumulator by remember { mutableStateOf(0f) }
    // -1 means no swipe is in progress: onVerticalDrag ignores events until onDragStart arms it,
    // and that happens only at scale 1 with no edit mode open.
    var dragStartIndex by remember { mutableIntStateOf(-1) }
    val context = LocalContext.current
    // 打开时的导航顺序快照，滑动切换期间不随列表变化
    val visibleItemsSnapshot = remember { visibleItems.toList() }

    // Uses the snapshot for the position and then looks the id up in the current list, so an item
    // updated since opening (for example after a crop) is shown in its new form; an item since
    // removed falls back to the snapshot copy. Out-of-range indexes such as -1 or size return
    // null.
    fun itemForNavIndex(index: Int): PhotoLiveItem? {
        val target = visibleItemsSnapshot.getOrNull(index) ?: return null
        return visibleItems.firstOrNull { it.id == target.id } ?: target
    }

    var swipeOffsetY by remember { mutableStateOf(0f) }
    var swipeTarget by remember { mutableStateOf<PhotoLiveItem?>(null) }
    // Cancelled when a new drag starts and when the index changes, so two animations never write
    // swipeOffsetY at once.
    var swipeAnimJob by remember { mutableStateOf<Job?>(null) }
    // For example 800dp at density 2.75 gives 2200px, which makes the swipe threshold 550px and
    // the slide-out distance 2200px.
    val screenHeightPx = with(LocalDensity.current) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    // Holds preload URLs, not item ids. The set is mutated in place, so adding to it does not
    // trigger recomposition.
    val preloadedLightboxIds = remember { mutableStateOf(mutableSetOf<String>()) }

    var editMode by remember { mutableStateOf(LightboxEditMode.NONE) }
    var selectedFilter by remember { mutableStateOf(LightboxFilter.ORIGINAL) }
    // Tone values and tint start at 0 and vibrance and saturation at 1; these neutral values must
    // match the checks in hasToneEdits and hasColorEdits and the reset below.
    var exposure by remember { mutableStateOf(0f) }
    var contrast by remember { mutableStateOf(0f) }
    var temperature by remember { mutableStateOf(0f) }
    var highlights by remember { mutableStateOf(0f) }
    var lights by remember { mutableStateOf(0f) }
    var shadows by remember { mutableStateOf(0f) }
    var whites by remember { mutableStateOf(0f) }
    var blacks by remember { mutableStateOf(0f) }
    var tint by remember { mutableStateOf(0f) }
    var vibrance by remember { mutableStateOf(1f) }
    var saturation by remember { mutableStateOf(1f) }
    var isSaving by remember { mutableStateOf(false) }
    var showCropPage by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Passed to the content and set back to null by the debounced tone effect below.
    var tonePreview by remember { mutableStateOf<Bitmap?>(null) }

    // Exact float comparison, so a slider counts as unedited only when it returns to exactly 0f.
    val hasToneEdits = exposure != 0f ||
            contrast != 0f ||
            temperature != 0f ||
            highlights != 0f ||
            lights != 0f ||
            shadows != 0f ||
            whites != 0f ||
            blacks != 0f
    val hasColorEdits = selectedFilter != LightboxFilter.ORIGINAL ||
            tint != 0f ||
            vibrance != 1f ||
            saturation != 1f

    // Only the filter, tint, vibrance and saturation go into this matrix; with none of them
    // changed the image is drawn with no filter.
    val editColorFilter = if (hasColorEdits) {
        ColorFilter.colorMatrix(
            ComposeColorMatrix(
                buildEditColorMatrix(
                    selectedFilter,
                    tint,
                    vibrance,
                    saturation
                ).array
            )
        )
    } else {
        null
    }

    // Gathers the current item, edit values and in-flight flag so every exit path (dismiss, tap to
    // close, swipe) sends the same arguments to performLightboxAutoSave.
    fun autoSaveLightboxEdit() {
        performLightboxAutoSave(
            lightboxSaveInFlight,
            hasToneEdits,
            hasColorEdits,
            lightItem,
            selectedFilter,
            exposure, contrast, temperature,
            highlights, lights, shadows, whites, blacks,
            tint, vibrance, saturation,
            onLightboxSaveInFlightChange,
            lightboxSaveScope,
            context,
            viewModel
        )
    }

    // snapshotFlow emits each time one of the eight tone values changes and also once at start;
    // the 100 ms debounce means tonePreview is cleared only after the sliders stop moving. The
    // effect restarts for each new item id.
    androidx.compose.runtime.LaunchedEffect(lightItem.id) {
        snapshotFlow {
            listOf(
                exposure, contrast, temperature,
                highlights, lights, shadows, whites, blacks
            )
        }
            .debounce(100)
            .collectLatest {
                tonePreview = null
            }
    }

    // 切换照片时重置编辑状态
    androidx.compose.runtime.LaunchedEffect(lightboxIndex) {
        // Keyed on the index, not the item, so replacing the item at the same index (crop, toolbar
        // result) keeps the current edits.
        scale = 1f
        offsetX = 0f
        offsetY = 0f
        dragAccumulator = 0f
        swipeOffsetY = 0f
        swipeTarget = null
        dragStartIndex = -1
        // A swipe that has already switched photos has finished its animation, so this cancel only
        // stops a spring-back or a drag still in progress.
        swipeAnimJob?.cancel()
        swipeAnimJob = null
        editMode = LightboxEditMode.NONE
        selectedFilter = LightboxFilter.ORIGINAL
        exposure = 0f
        contrast = 0f
        temperature = 0f
        highlights = 0f
        lights = 0f
        shadows = 0f
        whites = 0f
        blacks = 0f
        tint = 0f
        vibrance = 1f
        saturation = 1f
    }

    // 预加载相邻图（prev/next），加速切换与编辑预览。
    androidx.compose.runtime.LaunchedEffect(lightboxIndex, lightItem.id) {
        val loader = SingletonImageLoader.get(context)
        // 超过 500 个就清空重来，避免集合无限膨胀
        if (preloadedLightboxIds.value.size > 500) preloadedLightboxIds.value = mutableSetOf()
        // Neighbours are taken in snapshot order; at either end itemForNavIndex returns null and
        // that side is skipped.
        listOf(lightboxIndex - 1, lightboxIndex + 1).forEach { idx ->
            val item = itemForNavIndex(idx) ?: return@forEach
            // Remote images are requested resized to 2560 and local ones by uri; the URL is the
            // set key, so a given URL is queued once until the set is cleared.
            val preloadUrl = item.remoteShowUrl?.let { ossResizeUrl(it, 2560) } ?: item.uri
            if (preloadedLightboxIds.value.add(preloadUrl)) {
                // A failure to enqueue is ignored, so preloading never interrupts the lightbox;
                // the request results are not used here.
                runCatching {
                    loader.enqueue(
                        ImageRequest.Builder(context)
                            .data(preloadUrl)
                            .size(LIGHTBOX_DECODE_MAX_SIDE)
                            .build()
                    )
                }
            }
        }
    }

    // Dismissal (for example the back button) saves first and then closes by reporting a null
    // item. usePlatformDefaultWidth = false lets the black Box cover the whole screen.
    Dialog(
        onDismissRequest = {
            autoSaveLightboxEdit()
            onLightboxItemChange(null)
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The tap and transform detectors are keyed on Unit and keep running; the drag detector
        // restarts whenever the index or snapshot size changes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // 单击：退出编辑 / 还原缩放 / 保存并关闭
                    detectTapGestures(
                        onTap = {
                            when {
                                // Order matters: a tap first leaves edit mode, then resets zoom,
                                // and only closes when neither applies.
                                editMode != LightboxEditMode.NONE -> editMode = LightboxEditMode.NONE
                                scale > 1f -> {
                                    scale = 1f
                                    offsetX = 0f
                                    offsetY = 0f
                                }

                                else -> {
                                    autoSaveLightboxEdit()
                                    onLightboxItemChange(null)
                                }
                            }
                        }
                    )
                }
                .pointerInput(Unit) {
                    // 双指缩放与缩放后的拖动
                    detectTransformGestures { _, pan, zoom, _ ->
                        if (editMode == LightboxEditMode.NONE) {
                            // No upper limit on zoom; at the lower end, scale 1.5 with zoom 0.5
                            // gives 0.75, which is clamped to 1, and the pan offsets are cleared.
                            scale = (scale * zoom).coerceAtLeast(1f)
                            if (scale > 1f) {
                                offsetX += pan.x
                                offsetY += pan.y
                            } else {
                                offsetX = 0f
                                offsetY = 0f
                            }
                        }
                    }
                }
                .pointerInput(lightboxIndex, visibleItemsSnapshot.size) {
                    // 上下滑动切换上一张/下一张
                    detectVerticalDragGestures(
                        onDragStart = {
                            if (scale <= 1f && editMode == LightboxEditMode.NONE) {
                                // A drag that starts while zoomed or editing leaves dragStartIndex
                                // at -1, so the whole drag is ignored.
                                swipeAnimJob?.cancel()
                                swipeAnimJob = null
                                dragAccumulator = 0f
                                dragStartIndex = lightboxIndex
                            }
                        },
                        onDragEnd = {
                            val startIndex = dragStartIndex
                            val step = if (dragAccumulator < 0f) 1 else -1
                            val target = if (startIndex >= 0) itemForNavIndex(startIndex + step) else null
                            if (target != null && abs(dragAccumulator) > screenHeightPx / 4f) {
                                // The swipe advances only if a neighbour exists and the drag
                                // passed a quarter of the screen height: with a 2000px screen,
                                // -600px moves to startIndex + 1, -400px springs back. At the last
                                // photo the target is null, so even a long drag springs back.
                                swipeAnimJob = scope.launch {
                                    // step 1 slides the image to -screenHeightPx (off the top) and
                                    // step -1 slides it off the bottom, starting from where the
                                    // finger let go.
                                    animate(swipeOffsetY, -step * screenHeightPx) { value, _ ->
                                        swipeOffsetY = value
                                    }
                                    // Saving before the index change keeps the leaving photo's
                                    // edits, because the index change starts the reset effect that
                                    // clears them.
                                    autoSaveLightboxEdit()
                                    onLightboxItemChange(target)
                                    onLightboxIndexChange(startIndex + step)
                                }
                            } else {
                                // 松手回弹到正常位置
                                swipeAnimJob = scope.launch {
                                    // swipeTarget is cleared only after the spring-back, so the
                                    // neighbour preview stays on screen while the image slides
                                    // back.
                                    animate(swipeOffsetY, 0f) { value, _ ->
                                        swipeOffsetY = value
                                    }
                                    swipeTarget = null
                                }
                            }
                            dragAccumulator = 0f
                            dragStartIndex = -1
                        },
                        onDragCancel = {
                            dragAccumulator = 0f
                            dragStartIndex = -1
                            swipeOffsetY = 0f
                            swipeTarget = null
                        },
                        onVerticalDrag = { change, dragAmount ->
                            if (dragStartIndex >= 0) {
                                // Consuming the move marks it as handled for the other pointer
                                // handlers on this Box.
                                change.consume()
                                dragAccumulator += dragAmount
                                // Recomputed on each move, so reversing direction mid-drag
                                // switches the preview between the previous and next photo.
                                swipeTarget = itemForNavIndex(
                                    if (dragAccumulator < 0f) dragStartIndex + 1 else dragStartIndex - 1
                                )
                                swipeOffsetY = dragAccumulator
                            }
                        }
                    )
                }
        ) {
            AlbumLightboxContent(
                swipeTarget,
                swipeOffsetY,
                screenHeightPx,
                lightItem,
                hasToneEdits,
                tonePreview,
                editColorFilter,
                scale,
                offsetX,
                offsetY,
                lightboxIndex,
                visibleItemsSnapshot.size,
                contentReady,
                { contentReady = it }
            )

            // ────────── 底部控制栏 ──────────
            AlbumLightboxToolbar(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                editMode,
                selectedFilter,
                exposure,
                contrast,
                temperature,
                highlights,
                lights,
                shadows,
                whites,
                blacks,
                tint,
                vibrance,
                saturation,
                isSaving,
                lightItem,
                context,
                scope,
                viewModel,
                { editMode = it },
                { selectedFilter = it },
                { exposure = it },
                { contrast = it },
                { temperature = it },
                { highlights = it },
                { lights = it },
                { shadows = it },
                { whites = it },
                { blacks = it },
                { tint = it },
                { vibrance = it },
                { saturation = it },
                { isSaving = it },
                {
                    // Edit mode is closed before the crop page opens so the toolbar is not left in
                    // an edit state.
                    editMode = LightboxEditMode.NONE
                    showCropPage = true
                },
                { newItem: PhotoLiveItem -> onLightboxItemChange(newItem) },
            )
        }

        if (showCropPage) {
            // Remote images are loaded for cropping resized to 1280, local ones straight from
            // their uri.
            val displayUri = lightItem.remoteShowUrl
                ?.let { ossResizeUrl(it, 1280) }
                ?: lightItem.uri
            // Remote items use their uri as the key and local items their id; this value is passed
            // to LightboxCropEditor as its last argument.
            val stateKey =
                if (lightItem.remoteShowUrl != null) lightItem.uri else lightItem.id
            LightboxCropEditor(
                displayUri,
                { croppedUri: String ->
                    viewModel.replaceItemImage(lightItem.id, croppedUri)
                    // remoteShowUrl is cleared so display and later saves use the cropped local
                    // uri and not the old remote image.
                    onLightboxItemChange(lightItem.copy(uri = croppedUri, remoteShowUrl = null))
                    showCropPage = false
                },
                { showCropPage = false },
                stateKey
            )
        }
        // Placed inside the Dialog content so it renders within the dialog window.
        DialogMessageHost()
    }
}
