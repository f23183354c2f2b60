/*
 * One file to presign, described by name, content type and byte size, with an optional crc64
 * checksum string.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PresignFile(
    @SerializedName("filename") val filename: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("size") val size: Long,
    @SerializedName("crc64") val crc64: String? = null
)
