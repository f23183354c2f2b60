/*
 * Holds the print pool's sync time, version, computer-online flag and photo list, read from the
 * JSON keys set by SerializedName.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PrintPoolViewData(
    @SerializedName("synced_at") val syncedAt: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("computer_online") val computerOnline: Boolean = false,
    @SerializedName("photos") val photos: List<PrintPoolPhoto> = emptyList(),
)
