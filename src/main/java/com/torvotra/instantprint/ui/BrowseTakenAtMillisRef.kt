/*
 * Callable wrapper that forwards an index to the capability's browseTakenAtMillis and returns its
 * nullable millisecond result.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraBrowseCapability

internal class BrowseTakenAtMillisRef(
    private val receiver: CameraBrowseCapability,
) {
    suspend operator fun invoke(index: Int): Long? {
        return receiver.browseTakenAtMillis(index)
    }
}
