package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/**
 * `Bitmap?` 의 `recycle` 만 책임지는 `onDispose` 헬퍼.
 */
private class BitmapDisposer(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        // Null or already recycled bitmaps are skipped, and recycle failures are swallowed.
        if (bitmap != null && !bitmap.isRecycled) {
            try { bitmap.recycle() } catch (_: Exception) {}
        }
    }
}
