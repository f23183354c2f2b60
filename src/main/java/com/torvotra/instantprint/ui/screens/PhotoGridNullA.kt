package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto

/** Photo mapper that always yields null. */
internal object PhotoGridNullA : (CameraPhoto) -> Void? {
    /**
     * The photo argument is ignored; every input maps to null.
     */
    override fun invoke(it: CameraPhoto): Void? = null
}
