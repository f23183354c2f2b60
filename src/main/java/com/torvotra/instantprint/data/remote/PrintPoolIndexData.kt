/*
 * Gson model of the print-pool listing, with projects defaulting to an empty list and
 * computerOnline to false.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PrintPoolIndexData(
    @SerializedName("projects") val projects: List<PrintPoolProject> = emptyList(),
    @SerializedName("computer_online") val computerOnline: Boolean = false,
)
