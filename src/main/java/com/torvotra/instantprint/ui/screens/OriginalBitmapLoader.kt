/*
 * Loads the bitmap at the original path into a shared state on the IO dispatcher, only while that
 * state is still empty.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OriginalBitmapLoader(
    private val bitmap: MutableState<Bitmap?>,
    private val originalPath: String
) {
    suspend fun load() {
        if (bitmap.value == null) {
            bitmap.value = withContext(Dispatchers.IO) {
                try {
                    decodeViewerBitmap(originalPath)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
}
