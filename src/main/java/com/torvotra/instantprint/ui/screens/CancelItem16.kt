/*
 * Callback that cancels one item by passing the captured item's id to the view model's
 * cancelSingleItem.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

internal class CancelItem16(private val viewModel: PhotoLiveViewModel, private val item: PhotoLiveItem) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.cancelSingleItem(item.id)
    }
}
