/*
 * Callable that asks the view model to reload one photo, picking the call by id prefix or by
 * source.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.loadPreview
import com.torvotra.instantprint.ui.loadReprintThumbnailIfPossible

internal class ReloadPreviewAction(
    private val item: com.torvotra.instantprint.data.model.CameraPhoto,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        // Ids starting with "op:" take priority over the source check, and a computer photo with a
        // negative absolute index matches neither branch, so nothing happens.
        when {
            item.id?.startsWith("op:") == true -> viewModel.loadReprintThumbnailIfPossible(item.name)
            item.source == com.torvotra.instantprint.data.model.PhotoSource.COMPUTER && item.absoluteIndex >= 0 ->
                viewModel.loadPreview(item.absoluteIndex, false, false)
        }
    }
}
