/*
 * Rereads the local IP prefix from the view model's connection repository whenever a network
 * becomes available, is lost or changes capabilities. It writes the result into Compose state so
 * the screen recomposes.
 */
package com.torvotra.instantprint.ui.screens

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.ui.MainViewModel

// Keeps the shown local IP prefix current whenever the network changes.
class LocalIpNetworkCallback(
    private val viewModel: MainViewModel,
    private val localIpPrefixState: MutableState<String>
) : ConnectivityManager.NetworkCallback() {
    private fun refresh() {
        // A null prefix keeps the last shown value rather than blanking it.
        viewModel.connectionRepository.getLocalIpPrefix()?.let {
            localIpPrefixState.value = it
        }
    }
    override fun onAvailable(n: Network) = refresh()
    override fun onLost(n: Network) = refresh()
    override fun onCapabilitiesChanged(n: Network, nc: NetworkCapabilities) = refresh()
}
