/*
 * Holds one discovered computer's identifier, display name and base URL.
 */
package com.torvotra.instantprint.data.connection

data class NearbyComputer(val id: String, val name: String, val url: String)
