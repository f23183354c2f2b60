/*
 * Callback that stores the captured item in retouchInfoItemState, so Compose code reading that
 * state recomposes with the new value.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.PhotoLiveItem

private class ShowRetouchInfo21(
    private val item: PhotoLiveItem,
    private val retouchInfoItemState: MutableState<PhotoLiveItem?>,
) : Function0<Unit> {
    override fun invoke() {
        retouchInfoItemState.value = item
    }
}
