/*
 * Gson body carrying a photo id, a print count and a reuse_local flag that defaults to false.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class AlbumPhotoPrintRequest(
    @SerializedName("photo_id") val photoId: Long,
    @SerializedName("print_count") val printCount: Int,
    @SerializedName("reuse_local") val reuseLocal: Boolean = false,
)
