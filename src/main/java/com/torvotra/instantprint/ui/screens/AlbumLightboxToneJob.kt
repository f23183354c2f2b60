/*
 * Rebuilds the lightbox's tone preview bitmap from the current adjustment values. When every entry
 * of list is zero, the preview is cleared. Otherwise AlbumLightboxToneBitmap decodes and tones the
 * image on the IO dispatcher, and its result is stored in tonePreview.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.PhotoLiveItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumLightboxToneJob(
    list: List<Float>,
    tonePreview: MutableState<Bitmap?>,
    item: PhotoLiveItem,
    context: Context,
    exposure: MutableState<Float>,
    contrast: MutableState<Float>,
    temperature: MutableState<Float>,
    highlights: MutableState<Float>,
    lights: MutableState<Float>,
    shadows: MutableState<Float>,
    whites: MutableState<Float>,
    blacks: MutableState<Float>
) {
    // No tone adjustment set: drop the preview
    if (list.all { it == 0f }) {
        tonePreview.value = null
        return
    }
    // list only decides the early return, while the bitmap uses the MutableState values read
    // inside this block, which may have changed since list was built.
    val previewBitmap = withContext(Dispatchers.IO) {
        AlbumLightboxToneBitmap(item, context, exposure, contrast, temperature, highlights, lights, shadows, whites, blacks)
    }
    // This is null when neither uri decodes, which also clears the preview.
    tonePreview.value = previewBitmap
}
