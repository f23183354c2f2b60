/*
 * Calls stop on the NearbyComputerDiscovery it wraps when the owning DisposableEffect leaves
 * composition.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.torvotra.instantprint.data.connection.NearbyComputerDiscovery

internal class NearbyDiscoveryDisposable(private val discovery: NearbyComputerDiscovery) : DisposableEffectResult {
    override fun dispose() {
        discovery.stop()
    }
}
