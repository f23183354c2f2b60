/*
 * Unregisters the callback when the Compose effect that returned this result leaves composition.
 */
package com.torvotra.instantprint.ui.screens

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposer(
    private val cm: ConnectivityManager,
    private val cb: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() { cm.unregisterNetworkCallback(cb) }
}
