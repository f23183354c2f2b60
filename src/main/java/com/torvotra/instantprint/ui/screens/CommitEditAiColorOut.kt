/*
 * Decodes the image at the source URI string, passes it through scaleBitmapToMaxSide with a 2048
 * limit, then applies the selected AI color style at the current strength.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Returns null if decoding throws; both state holders are only read here.
 */
internal suspend fun commitEditAiColorOut(
    context: Context,
    src: String,
    mode: MutableState<AiColorModes.Style>,
    strength: MutableFloatState,
): Bitmap? = runCatching { decodeBitmapFromUri(context, Uri.parse(src)) }.getOrNull()?.let { raw ->
    val scaled = scaleBitmapToMaxSide(raw, 2048)
    AiColorModes.apply(scaled, mode.value, strength.floatValue, null, context)
}
