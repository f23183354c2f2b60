/*
 * Rebuilds an edited image from its source URI in a fixed order: decode, scale with a 2048 limit,
 * apply tone, then the color matrix.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.net.Uri

internal suspend fun commitEditColorOut(
    context: Context,
    src: String,
    tone: List<Float>,
    matrix: ColorMatrix,
): Bitmap? {
    var result = runCatching { decodeBitmapFromUri(context, Uri.parse(src)) }.getOrNull()
        ?.let { scaleBitmapToMaxSide(it, 2048) }
    // The tone pass is skipped when every value is zero; otherwise the list needs at least eight
    // entries, since indexes 0 to 7 are read.
    if (result != null && tone.any { it != 0f }) {
        result = applyToneToBitmap(
            result,
            tone[0], tone[1], tone[2], tone[3],
            tone[4], tone[5], tone[6], tone[7],
        )
    }
    return result?.let { applyEditsToBitmap(it, matrix, null) }
}
