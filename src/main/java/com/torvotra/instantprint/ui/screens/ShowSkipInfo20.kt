/*
 * Callback that stores the captured item in skipInfoItemState, so Compose code reading that state
 * recomposes with the new value.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.PhotoLiveItem

private class ShowSkipInfo20(
    private val item: PhotoLiveItem,
    private val skipInfoItemState: MutableState<PhotoLiveItem?>,
) : Function0<Unit> {
    override fun invoke() {
        skipInfoItemState.value = item
    }
}
