/*
 * One failed object key, plus a reason that stays null when not given.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmFailedItem(
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("reason") val reason: String? = null
)
