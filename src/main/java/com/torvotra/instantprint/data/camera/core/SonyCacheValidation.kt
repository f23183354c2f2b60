/*
 * Splits handles into stale and new; valid means none stale.
 */
package com.torvotra.instantprint.data.camera.core

data class SonyCacheValidation(
    val staleHandles: List<Int>,
    val newHandles: List<Int>
) {
    val valid: Boolean get() = staleHandles.isEmpty()
}
