/*
 * Request body naming the photo id to set as cover.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class SetCoverRequest(
    @SerializedName("photo_id") val photoId: Long
)
