/*
 * Records a cell's bounds in window coordinates, keyed by item id, each time layout reports its
 * coordinates; a later report replaces the earlier rect.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.torvotra.instantprint.ui.PhotoLiveItem

/**
 * Records the cell's bounds in window coordinates whenever it is positioned.
 */
internal class CellRectTracker(
    private val cellRects: HashMap<String, Rect>,
    private val item: PhotoLiveItem
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // The local origin mapped to the window gives the top-left corner, and the pixel width and
        // height are added to it.
        val origin = coordinates.localToWindow(Offset.Zero)
        cellRects[item.id] = Rect(
            origin.x,
            origin.y,
            origin.x + coordinates.size.width,
            origin.y + coordinates.size.height
        )
    }
}
