/*
 * Stores a cell's rect, keyed by item id, from a reported top-left corner and size.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.geometry.Rect
import com.torvotra.instantprint.ui.PhotoLiveItem

/**
 * Records the cell's rect from reported position and size.
 */
internal class CellRectFromBounds(
    private val cellRects: HashMap<String, Rect>,
    private val item: PhotoLiveItem
) : (Float, Float, Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float, width: Float, height: Float) {
        // Size becomes right and bottom edges: x=10 with width=40 gives right=50; a repeat call
        // overwrites the rect.
        cellRects[item.id] = Rect(x, y, x + width, y + height)
    }
}
