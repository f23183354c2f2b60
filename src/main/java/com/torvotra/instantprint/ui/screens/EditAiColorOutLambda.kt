/*
 * Decodes the image at src and, if that succeeds, returns AiColorModes.apply on the result of
 * scaleBitmapToMaxSide with limit 1,600, using the stored mode and strength.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class EditAiColorOutLambda(
    private val editContext: android.content.Context,
    private val src: String,
    private val mode: AiColorModes.Style,
    private val strength: Float
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
                // Any exception or a null decode ends with null.
                val source = runCatching {
                    decodeBitmapFromUri(editContext, android.net.Uri.parse(src))
                }.getOrNull() ?: return null
                return AiColorModes.apply(scaleBitmapToMaxSide(source, 1_600), mode, strength, null, editContext)
    }
}
