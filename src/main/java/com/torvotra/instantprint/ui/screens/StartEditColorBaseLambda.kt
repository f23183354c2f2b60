/*
 * Decodes the image at file and returns the result of scaleBitmapToMaxSide with limit 1,400; any
 * exception or a null decode returns null instead.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class StartEditColorBaseLambda(
    private val editContext: android.content.Context,
    private val file: String
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
                val base = runCatching {
                    decodeBitmapFromUri(editContext, Uri.parse(file))
                }.getOrNull() ?: return null
                return scaleBitmapToMaxSide(base, 1_400)
    }
}
