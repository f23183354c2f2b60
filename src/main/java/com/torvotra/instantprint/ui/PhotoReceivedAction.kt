/*
 * A callable wrapper that hands one camera photo to the view model's photo-received handler.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.CoroutineScope

class PhotoReceivedAction(private val viewModel: MainViewModel, private val photo: CameraPhoto) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.onPhotoReceived(photo)
    }
}
