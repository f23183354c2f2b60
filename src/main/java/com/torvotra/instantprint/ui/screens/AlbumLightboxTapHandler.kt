/*
 * Handles taps on the album lightbox image through Compose's detectTapGestures, reading and
 * writing zoom, pan and edit-mode state held in MutableState objects that the caller owns. A
 * double tap outside edit mode switches between the fitted view and a 2x zoom aimed at the tapped
 * point. A single tap while unzoomed either leaves edit mode or starts the auto-save with the
 * current filter and adjustment values, then clears the lightbox item. The plain Boolean, item and
 * callback fields are fixed when the handler is built, while MutableState fields are read at tap
 * time.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import kotlinx.coroutines.CoroutineScope

internal class AlbumLightboxTapHandler(
    val editMode: MutableState<LightboxEditMode>,
    val scale: MutableState<Float>,
    val offsetX: MutableState<Float>,
    val offsetY: MutableState<Float>,
    val onLightboxItemChange: (PhotoLiveItem?) -> Unit,
    val lightboxSaveInFlight: Boolean,
    val hasToneEdit: Boolean,
    val hasColorEdit: Boolean,
    val lightItem: PhotoLiveItem,
    val onLightboxSaveInFlightChange: (Boolean) -> Unit,
    val lightboxSaveScope: CoroutineScope,
    val context: Context,
    val viewModel: PhotoLiveViewModel,
    val selectedFilter: MutableState<LightboxFilter>,
    val exposure: MutableState<Float>,
    val contrast: MutableState<Float>,
    val temperature: MutableState<Float>,
    val highlights: MutableState<Float>,
    val lights: MutableState<Float>,
    val shadows: MutableState<Float>,
    val whites: MutableState<Float>,
    val blacks: MutableState<Float>,
    val tint: MutableState<Float>,
    val vibrance: MutableState<Float>,
    val saturation: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                // Double tap toggles a 2x zoom centred on the tapped point, only outside edit mode
                if (editMode.value == LightboxEditMode.NONE) {
                    // The 1.01 threshold counts a scale within small float drift of 1 as unzoomed,
                    // here and in onTap.
                    if (scale.value <= 1.01f) {
                        val zoomScale = 2f
                        // At 2x the content overflows the view by one full size, half on each
                        // side, so a width of 1000 allows a pan of ±500.
                        val maxOffsetX = (size.width * (zoomScale - 1f)) / 2f
                        val maxOffsetY = (size.height * (zoomScale - 1f)) / 2f
                        // This is the tap's distance from the centre, so a tap at x=800 on a width
                        // of 1000 gives 300.
                        val centeredX = tapOffset.x - (size.width / 2f)
                        val centeredY = tapOffset.y - (size.height / 2f)
                        scale.value = zoomScale
                        // The offset shifts the tapped point toward the centre: -300 × 1 = -300,
                        // which is within ±500; the clamp keeps the pan inside the overflow.
                        offsetX.value = (-centeredX * (zoomScale - 1f)).coerceIn(-maxOffsetX, maxOffsetX)
                        offsetY.value = (-centeredY * (zoomScale - 1f)).coerceIn(-maxOffsetY, maxOffsetY)
                    } else {
                        // Any zoom above the threshold resets to the fitted view, and the pan is
                        // cleared along with it.
                        scale.value = 1f
                        offsetX.value = 0f
                        offsetY.value = 0f
                    }
                }
            },
            onTap = {
                // Single tap when not zoomed: leave edit mode, or save edits and close the lightbox
                if (scale.value <= 1.01f) {
                    // The first tap in an edit mode only exits it, so closing the lightbox takes a
                    // second tap.
                    if (editMode.value != LightboxEditMode.NONE) {
                        editMode.value = LightboxEditMode.NONE
                    } else {
                        // The .value reads capture the sliders and filter as they are at the
                        // moment of the tap.
                        performLightboxAutoSave(lightboxSaveInFlight, hasToneEdit, hasColorEdit, lightItem, selectedFilter.value, exposure.value, contrast.value, temperature.value, highlights.value, lights.value, shadows.value, whites.value, blacks.value, tint.value, vibrance.value, saturation.value, onLightboxSaveInFlightChange, lightboxSaveScope, context, viewModel)
                        // Clearing happens after the save call, so the save still receives
                        // lightItem.
                        onLightboxItemChange(null)
                    }
                }
            }
        )
    }
}
