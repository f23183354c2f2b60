/*
 * Request body listing the ConfirmUpload entries; compress level defaults to "original" and force
 * upload to false, and Gson's default settings leave out a null category or retouch status.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmRequest(
    @SerializedName("compress_level") val compressLevel: String = "original",
    @SerializedName("uploads") val uploads: List<ConfirmUpload>,
    @SerializedName("category_id") val categoryId: Int? = null,
    @SerializedName("retouch_status") val retouchStatus: String? = null,
    @SerializedName("force_upload") val forceUpload: Boolean = false
)
