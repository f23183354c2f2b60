/*
 * Gson model of one file left out of a presign response, with an optional reason.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PresignSkippedItem(
    @SerializedName("filename") val filename: String,
    @SerializedName("reason") val reason: String? = null,
)
