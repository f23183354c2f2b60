/*
 * Holds a server base URL and last connection time, both mutable.
 */
package com.torvotra.instantprint.data.model

data class ServerConfig(
    var baseUrl: String = "",
    var lastConnected: Long = 0
)
