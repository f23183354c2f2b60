/*
 * Holds a print task's numeric id and status string.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin generates a no-argument constructor, so JSON
 * missing either field yields 0 or an empty string.
 */
data class CreatePrintTaskData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("status") val status: String = ""
)
