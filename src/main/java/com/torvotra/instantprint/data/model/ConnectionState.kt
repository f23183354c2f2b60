package com.torvotra.instantprint.data.model

/**
 * Connection state
 */
data class ConnectionState(
    val isConnected: Boolean = false,
    val ping: Int = 0,
    val serverUrl: String = "",
    val computerName: String = ""
)
