/*
 * Outcome of starting live view; path defaults to empty and error to null.
 */
package com.torvotra.instantprint.data.camera.liveview

data class StartResult(
    val success: Boolean,
    val path: String = "",
    val error: String? = null,
)
