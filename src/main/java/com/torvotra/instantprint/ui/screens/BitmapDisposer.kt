/*
 * Frees each non-recycled bitmap held in a map when a Compose effect is disposed, then empties
 * that map and the loading-state map.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class BitmapDisposer(
    private val bitmaps: MutableMap<*, *>,
    private val loadingStates: SnapshotStateMap<*, *>,
) : DisposableEffectResult {
    override fun dispose() {
        for (bitmap in bitmaps.values) {
            if (bitmap != null && !(bitmap as Bitmap).isRecycled) {
                try {
                    bitmap.recycle()
                } catch (_: Exception) {
                    // 忽略回收失败
                }
            }
        }
        // Clearing only after the loop drops the map's references to bitmaps that are now
        // recycled.
        bitmaps.clear()
        loadingStates.clear()
    }
}
