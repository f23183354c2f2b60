/*
 * Gson-mapped list of cloud photo states with an optional revision string.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudPhotoStatesData(
    @SerializedName("items") val items: List<CloudPhotoState> = emptyList(),
    @SerializedName("revision") val revision: String? = null
)
