/*
 * Outcome of a focus request; locked and message default to null when not given.
 */
package com.torvotra.instantprint.data.camera.liveview

data class FocusResult(
    val accepted: Boolean,
    val locked: Boolean? = null,
    val message: String? = null,
)
