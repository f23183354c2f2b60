/*
 * One entry of ConfirmData.photos; id, width and height default to zero, while the text and
 * category fields stay null when absent.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmPhotoItem(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("retouch_status") val retouchStatus: String? = null,
    @SerializedName("category_id") val categoryId: Int? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0
)
