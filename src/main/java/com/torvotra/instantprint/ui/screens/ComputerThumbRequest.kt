/*
 * Binds one photo to a callback as a no-argument action that hands that photo over when invoked.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto

internal class ComputerThumbRequest(
    private val onNeedComputerThumb: (CameraPhoto) -> Unit,
    private val photo: CameraPhoto,
) : () -> Unit {
    override fun invoke() {
        onNeedComputerThumb(photo)
    }
}
