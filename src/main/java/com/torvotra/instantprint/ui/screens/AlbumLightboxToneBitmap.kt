package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.PhotoLiveItem

// Decodes from the item's id, falling back to its uri, then scales and applies the tone settings
internal fun AlbumLightboxToneBitmap(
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
) = (runCatching { Uri.parse(item.id) }.getOrNull()?.let { decodeBitmapFromUri(context, it) }
    ?: runCatching { Uri.parse(item.uri) }.getOrNull()?.let { decodeBitmapFromUri(context, it) })
    ?.let { scaleBitmapToMaxSide(it, 1400) }
    ?.let { source ->
        applyToneToBitmap(source, exposure.value, contrast.value, temperature.value, highlights.value, lights.value, shadows.value, whites.value, blacks.value)
    }
