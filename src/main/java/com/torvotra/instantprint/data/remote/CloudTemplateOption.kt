/*
 * Holds one printable template option read from JSON, with its page size in millimetres and a flag
 * for whether it is selected.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class CloudTemplateOption(
    @SerializedName("key") val key: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("orientation") val orientation: String = "",
    @SerializedName("widthMM") val widthMM: Double = 0.0,
    @SerializedName("heightMM") val heightMM: Double = 0.0,
    @SerializedName("selected") val selected: Boolean = false
)
