/*
 * Holds one photo's crc64 checksum text and its dimension label, parsed by Gson.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PhotoCrcItem(
    @SerializedName("crc64")
    val crc64: String = "",

    @SerializedName("dimension")
    val dimension: String = "normal"
)
