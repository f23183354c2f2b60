/*
 * Gson model of a print-pool command reply; sent falls back to 0.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PrintPoolCommandData(
    @SerializedName("sent") val sent: Int = 0,
)
