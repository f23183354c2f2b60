/*
 * Gson-mapped record of an uploaded image: its storage object key, file names, public URL, content
 * type and pixel width and height.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The capture time and crc64 checksum are optional strings that default to null.
 */
data class ConfirmUpload(
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("original_name") val originalName: String,
    @SerializedName("public_url") val publicUrl: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("taken_at") val takenAt: String? = null,
    @SerializedName("crc64") val crc64: String? = null
)
