/*
 * Bakes the lightbox edits into a new image file: it decodes the item's image on the IO
 * dispatcher, applies tone then the color matrix, saves the result and points the view model item
 * at the new URI, using a caller-held flag to keep saves from overlapping.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.net.Uri
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bakes tone + color edits into the item's image in the background.
 * Does nothing while a save is already running or when nothing was edited.
 */
internal fun performLightboxAutoSave(
    lightboxSaveInFlight: Boolean,
    hasToneEdit: Boolean,
    hasColorEdit: Boolean,
    lightItem: PhotoLiveItem,
    selectedFilter: LightboxFilter,
    exposure: Float,
    contrast: Float,
    temperature: Float,
    highlights: Float,
    lights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float,
    tint: Float,
    vibrance: Float,
    saturation: Float,
    onLightboxSaveInFlightChange: (Boolean) -> Unit,
    lightboxSaveScope: CoroutineScope,
    context: Context,
    viewModel: PhotoLiveViewModel
) {
    // The caller-owned flag is the only guard against overlapping saves; it is set below before
    // the coroutine starts, so a repeated call returns here.
    if (lightboxSaveInFlight) return
    if (!hasToneEdit && !hasColorEdit) return
    val id = lightItem.id
    // A non-empty id is parsed as the source URI; only an empty id falls back to uri.
    val srcUri = if (lightItem.id.isNotEmpty()) lightItem.id else lightItem.uri
    onLightboxSaveInFlightChange(true)
    lightboxSaveScope.launch {
        try {
            val newUriStr = withContext(Dispatchers.IO) {
                // If parsing, decoding or toning yields null, every later step is skipped, so
                // newUriStr stays null and the item is left unchanged.
                val parsed = runCatching { Uri.parse(srcUri) }.getOrNull()
                val src = parsed?.let { decodeBitmapFromUri(context, it) }
                val edited = src?.let { s ->
                    // Tone first, then color.
                    val toned = if (hasToneEdit) {
                        applyToneToBitmap(
                            s, exposure, contrast, temperature,
                            highlights, lights, shadows, whites, blacks
                        )
                    } else s
                    toned?.let { tonedBitmap ->
                        val matrix = buildEditColorMatrix(
                            selectedFilter, tint, vibrance, saturation
                        )
                        applyEditsToBitmap(tonedBitmap, matrix, null)
                    }
                }
                edited?.let { saveEditedBitmap(context, it) }
            }
            if (newUriStr != null) {
                viewModel.replaceItemImage(id, newUriStr)
            }
        } finally {
            // Runs on success, exception or cancellation, so the flag cannot stay stuck at true.
            onLightboxSaveInFlightChange(false)
        }
    }
}
