/*
 * Callback that passes the captured item's id to the view model's toggleProtected when it is
 * invoked.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

internal class ToggleProtected18(private val viewModel: PhotoLiveViewModel, private val item: PhotoLiveItem) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.toggleProtected(item.id)
    }
}
