/*
 * Callback that passes the whole captured item to the view model's requestShareVisibility when it
 * is invoked.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

private class ShareItem15(private val viewModel: PhotoLiveViewModel, private val item: PhotoLiveItem) : Function0<Unit> {
    override fun invoke() {
        viewModel.requestShareVisibility(item)
    }
}
