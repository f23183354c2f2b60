/*
 * Clears a cell's recorded rect from the id-keyed rect map when its disposable effect ends, so no
 * stale bounds remain for it.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect
import com.torvotra.instantprint.ui.PhotoLiveItem

/**
 * Forgets the cell's recorded rect when its effect leaves the composition.
 */
internal class CellRectDisposer(
    private val cellRects: HashMap<String, Rect>,
    private val item: PhotoLiveItem
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing runs at setup; the removal happens only in the dispose callback.
     */
    override fun invoke(scope: DisposableEffectScope) = scope.onDispose {
        cellRects.remove(item.id)
    }
}
