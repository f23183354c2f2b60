/*
 * Gson binds this key and label pair from same-named JSON fields.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudMethodOption(
    @SerializedName("key") val key: String = "",
    @SerializedName("label") val label: String = ""
)
