/*
 * One retouch mapping entry linking an original photo id to a nullable replacement photo id, with
 * a hidden flag and URL.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class RetouchMapItem(
    @SerializedName("original_photo_id") val originalPhotoId: Long = 0,
    @SerializedName("photo_id") val photoId: Long? = null,
    @SerializedName("hidden") val hidden: Boolean = false,
    @SerializedName("url") val url: String = ""
)
