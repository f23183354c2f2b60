/*
 * Submits one album photo through the view model using selectedCount's current value, calls
 * onSubmitted on success, and always clears the submitting flag afterward.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.printAlbumPhoto

internal suspend fun submitAlbumPhotoPrint(
    viewModel: MainViewModel,
    photo: AlbumPhoto,
    wasPrinted: Boolean,
    onSubmitted: () -> Unit,
    selectedCount: MutableIntState,
    submitting: MutableState<Boolean>
) {
    try {
        // The name sent is originalName unless blank; e.g. originalName " " sends filename
        // instead.
        viewModel.printAlbumPhoto(
            photo.id,
            photo.originalName.ifBlank { photo.filename },
            selectedCount.intValue,
            wasPrinted
        )
        // Reached only if printAlbumPhoto returns without throwing.
        onSubmitted()
    } finally {
        // Runs on success, failure or cancellation, so submitting is cleared even if the print
        // call throws; the exception still propagates.
        submitting.value = false
    }
}
