/*
 * Fills a shared bitmap state once by decoding the cached preview under the given key on the
 * default dispatcher, leaving an already stored bitmap untouched.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.model.PrintPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FullBitmapLoader(
    private val fullBitmap: MutableState<Bitmap?>,
    private val cachedPreview: PrintPreview,
    private val bitmapKey: String
) {
    suspend fun load() {
        // This guard keeps the decode from running again once a bitmap is stored.
        if (fullBitmap.value == null) {
            fullBitmap.value = withContext(Dispatchers.Default) {
                decodeCachedComputerBitmap(cachedPreview, bitmapKey)
            }
        }
    }
}
