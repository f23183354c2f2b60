/*
 * Gson model of one presigned upload target, with snake_case JSON keys mapped to Kotlin
 * properties. A multipart flag sits beside both a single uploadUrl and the part fields uploadId,
 * partSize, partCount and partUrls.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only objectKey, filename, originalName and contentType have no default, so Kotlin callers must
 * pass them; the rest fall back to empty, false, null or zero.
 */
data class PresignUploadItem(
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("original_name") val originalName: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("upload_url") val uploadUrl: String = "",
    @SerializedName("public_url") val publicUrl: String = "",
    @SerializedName("multipart") val multipart: Boolean = false,
    @SerializedName("upload_id") val uploadId: String? = null,
    @SerializedName("part_size") val partSize: Long = 0,
    @SerializedName("part_count") val partCount: Int = 0,
    @SerializedName("part_urls") val partUrls: List<String> = emptyList(),
)
