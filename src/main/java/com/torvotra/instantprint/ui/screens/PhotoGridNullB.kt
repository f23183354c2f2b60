package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto

/** Photo mapper that always yields null. */
internal object PhotoGridNullB : (CameraPhoto) -> Void? {
    /**
     * Ignores the photo; the result is null for every input.
     */
    override fun invoke(it: CameraPhoto): Void? = null
}
