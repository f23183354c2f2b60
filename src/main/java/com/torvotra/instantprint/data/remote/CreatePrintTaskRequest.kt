/*
 * Request body that names a stored object key and a print count.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The album id defaults to null, while the photo URL and filename default to empty strings.
 */
data class CreatePrintTaskRequest(
    @SerializedName("album_id") val albumId: Int? = null,
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("photo_oss_url") val photoOssUrl: String = "",
    @SerializedName("print_count") val printCount: Int,
    @SerializedName("photo_filename") val photoFilename: String = ""
)
