/*
 * Callback that reports a long-press selection by passing the captured item's id to
 * onLongPressSelect.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem

private class LongPressSelect19(private val onLongPressSelect: (String) -> Unit, private val item: PhotoLiveItem) :
    Function0<Unit> {
    override fun invoke() {
        onLongPressSelect(item.id)
    }
}
