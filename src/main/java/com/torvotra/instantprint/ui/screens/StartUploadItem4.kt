/*
 * Callback that starts an upload for one item by passing the captured item's id to startUpload.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

internal class StartUploadItem4(private val viewModel: PhotoLiveViewModel, private val item: PhotoLiveItem) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.startUpload(item.id)
    }
}
