/*
 * Callback that retries one item by handing the whole captured item, not just its id, to
 * retryItem.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

internal class RetryItem14(private val viewModel: PhotoLiveViewModel, private val item: PhotoLiveItem) : Function0<Unit> {
    override fun invoke() {
        viewModel.retryItem(item)
    }
}
