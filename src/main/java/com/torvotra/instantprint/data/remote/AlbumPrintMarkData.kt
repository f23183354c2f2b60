/*
 * Every field has a default, so Gson can use the no-argument constructor and leave absent keys
 * empty or zero.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class AlbumPrintMarkData(
    @SerializedName("status") val status: String = "",
    @SerializedName("total") val total: Int = 0,
    @SerializedName("last_at") val lastAt: String = "",
)
