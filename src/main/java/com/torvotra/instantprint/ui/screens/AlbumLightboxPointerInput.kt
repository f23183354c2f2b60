/*
 * Turns vertical drags on a lightboxed photo into moving to the next or previous photo in
 * navigation order. Every callback acts only while the zoom scale is at most 1.01 and no edit mode
 * is active. During a drag, a damped offset moves the photo and swipeTarget names the neighbour
 * being revealed. On release, a long enough drag runs the auto-save and then swipeToItem, which
 * slides the photo off-screen before reporting the new item and index; a shorter drag runs
 * resetSwipe, which springs back. The shared states carry one gesture across the callbacks and
 * into the launched animation job.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.animate
import android.content.Context
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Vertical swipe between lightboxed photos.
 */
internal class AlbumLightboxPointerInput(
    private val lightboxIndex: Int,
    private val scale: MutableState<Float>,
    private val editMode: MutableState<LightboxEditMode>,
    private val swipeAnimJob: MutableState<Job?>,
    private val dragStartIndex: MutableIntState,
    private val swipeOffsetY: MutableState<Float>,
    private val dragAccumulator: MutableState<Float>,
    private val screenHeightPx: Float,
    private val navItems: List<PhotoLiveItem>,
    private val scope: CoroutineScope,
    private val visibleItems: List<PhotoLiveItem>,
    private val lightboxSaveInFlight: Boolean,
    private val hasToneEdit: Boolean,
    private val hasColorEdit: Boolean,
    private val lightItem: PhotoLiveItem,
    private val onLightboxSaveInFlightChange: (Boolean) -> Unit,
    private val lightboxSaveScope: CoroutineScope,
    private val context: Context,
    private val viewModel: PhotoLiveViewModel,
    private val selectedFilter: MutableState<LightboxFilter>,
    private val exposure: MutableState<Float>,
    private val contrast: MutableState<Float>,
    private val temperature: MutableState<Float>,
    private val highlights: MutableState<Float>,
    private val lights: MutableState<Float>,
    private val shadows: MutableState<Float>,
    private val whites: MutableState<Float>,
    private val blacks: MutableState<Float>,
    private val tint: MutableState<Float>,
    private val vibrance: MutableState<Float>,
    private val saturation: MutableState<Float>,
    private val onLightboxItemChange: (PhotoLiveItem) -> Unit,
    private val onLightboxIndexChange: (Int) -> Unit,
    private val swipeTarget: MutableState<PhotoLiveItem?>,
) : PointerInputEventHandler {

    // Installs a single drag detector whose three callbacks share the start index, the accumulator
    // and the animation job held in the constructor states.
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = { _ ->
                if (scale.value <= 1.01f && editMode.value == LightboxEditMode.NONE) {
                    // Stops any running slide or bounce so it cannot keep writing swipeOffsetY
                    // while the finger moves the photo.
                    swipeAnimJob.value?.cancel()
                    swipeAnimJob.value = null
                    // Pins the base index for this gesture; the value -1 marks that no gesture is
                    // in progress.
                    dragStartIndex.intValue = lightboxIndex
                    // Starting from the current offset lets a drag that interrupts an animation
                    // carry on from where the photo is, instead of jumping back to 0.
                    dragAccumulator.value = swipeOffsetY.value
                }
            },
            onDragEnd = {
                if (scale.value <= 1.01f && editMode.value == LightboxEditMode.NONE) {
                    dragAccumulator.value = 0f
                    // For example, a screen 1500 px high gives a threshold of 100 px.
                    val threshold = screenHeightPx / 15f
                    val navBase = dragStartIndex.intValue.takeIf { it >= 0 } ?: lightboxIndex
                    // A negative offset means the photo was dragged up, so the next item is
                    // chosen. Any other offset picks the previous one; at zero the threshold check
                    // fails anyway.
                    val navIndex = navBase + if (swipeOffsetY.value < 0) 1 else -1
                    val target = itemForNavIndex(navItems, visibleItems, navIndex)
                    dragStartIndex.intValue = -1

                    // A switch needs an existing neighbour and a drag past the threshold; anything
                    // else falls through to the spring-back.
                    if (target != null && navIndex in navItems.indices &&
                        abs(swipeOffsetY.value) > threshold
                    ) {
                        // Saves the current photo's edits before the lightbox leaves it.
                        performLightboxAutoSave(
                            lightboxSaveInFlight, hasToneEdit, hasColorEdit, lightItem, selectedFilter.value,
                            exposure.value, contrast.value, temperature.value, highlights.value, lights.value,
                            shadows.value, whites.value, blacks.value, tint.value, vibrance.value, saturation.value,
                            onLightboxSaveInFlightChange, lightboxSaveScope, context, viewModel,
                        )
                        // The photo keeps moving the way it was dragged: up to minus one screen
                        // height, down to plus one.
                        val dir = if (swipeOffsetY.value < 0) -1f else 1f
                        // The job is stored so that the next drag start can cancel it.
                        swipeAnimJob.value = scope.launch {
                            swipeToItem(
                                direction = dir,
                                screenHeightPx = screenHeightPx,
                                onLightboxItemChange = onLightboxItemChange,
                                target = target,
                                onLightboxIndexChange = onLightboxIndexChange,
                                navIndex = navIndex,
                                swipeOffsetY = swipeOffsetY,
                                swipeTarget = swipeTarget,
                            )
                        }
                    } else {
                        swipeAnimJob.value = scope.launch {
                            resetSwipe(swipeOffsetY, swipeTarget)
                        }
                    }
                }
            },
            onVerticalDrag = { _, drag ->
                if (scale.value <= 1.01f && editMode.value == LightboxEditMode.NONE) {
                    // Damps finger movement, so 100 px of drag moves the photo 70 px. The clamp
                    // keeps the photo within one screen height either way.
                    dragAccumulator.value += drag * 0.7f
                    swipeOffsetY.value = dragAccumulator.value
                        .coerceIn(-screenHeightPx, screenHeightPx)
                    val navBase = dragStartIndex.intValue.takeIf { it >= 0 } ?: lightboxIndex
                    // Shows the neighbour on the side being revealed. It is null at zero offset or
                    // when that neighbour is outside navItems.
                    swipeTarget.value = when {
                        swipeOffsetY.value < 0 -> itemForNavIndex(navItems, visibleItems, navBase + 1)
                        swipeOffsetY.value > 0 -> itemForNavIndex(navItems, visibleItems, navBase - 1)
                        else -> null
                    }
                }
            },
        )
    }
}

/** 打开时的导航顺序里第 [index] 张；优先取列表中同 id 的最新条目，越界为 null。 */
private fun itemForNavIndex(navItems: List<PhotoLiveItem>, visibleItems: List<PhotoLiveItem>, index: Int): PhotoLiveItem? {
    // A negative or too-large index yields null, so the first and last photos have no neighbour
    // beyond them.
    val target = navItems.getOrNull(index) ?: return null
    // Prefers the entry in visibleItems with the same id so the newest state is shown, and falls
    // back to the navigation snapshot.
    return visibleItems.firstOrNull { it.id == target.id } ?: target
}

/** 把当前照片滑出屏幕，再切到目标照片。 */
private suspend fun swipeToItem(
    direction: Float,
    screenHeightPx: Float,
    onLightboxItemChange: (PhotoLiveItem) -> Unit,
    target: PhotoLiveItem,
    onLightboxIndexChange: (Int) -> Unit,
    navIndex: Int,
    swipeOffsetY: MutableState<Float>,
    swipeTarget: MutableState<PhotoLiveItem?>,
) {
    // Suspends until the photo is fully off-screen. If the job is cancelled here, the lines after
    // this one never run and the item is not switched.
    animate(swipeOffsetY.value, direction * screenHeightPx) { value, _ -> swipeOffsetY.value = value }
    onLightboxItemChange(target)
    onLightboxIndexChange(navIndex)
    // The target has now become the current item, so the preview is cleared.
    swipeTarget.value = null
}

/** 松手回弹到原位。 */
private suspend fun resetSwipe(swipeOffsetY: MutableState<Float>, swipeTarget: MutableState<PhotoLiveItem?>) {
    // Animates back to zero; cancellation leaves the offset wherever the animation stopped, and a
    // new drag resumes from there.
    animate(swipeOffsetY.value, 0f) { value, _ -> swipeOffsetY.value = value }
    swipeTarget.value = null
}
