/*
 * Body for the presign calls: the file list plus options. Multipart support defaults to true and
 * force_upload to false, while retouch status and compress level default to null.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PresignRequest(
    @SerializedName("files") val files: List<PresignFile>,
    @SerializedName("retouch_status") val retouchStatus: String? = null,
    @SerializedName("supports_multipart") val supportsMultipart: Boolean = true,
    @SerializedName("compress_level") val compressLevel: String? = null,
    @SerializedName("force_upload") val forceUpload: Boolean = false
)
