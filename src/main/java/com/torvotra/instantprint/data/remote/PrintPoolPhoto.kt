/*
 * Gson model of one photo in a print-pool project, with each JSON key mapped to a property.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so PrintPoolPhoto() builds an empty entry; bucket starts as
 * "output" and counts and times start at zero.
 */
data class PrintPoolPhoto(
    @SerializedName("filename") val filename: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("bucket") val bucket: String = "output",
    @SerializedName("face_count") val faceCount: Int = 0,
    @SerializedName("mtime") val mtime: Long = 0L,
    @SerializedName("shot_time") val shotTime: Long = 0L,
    @SerializedName("printed_count") val printedCount: Int = 0,
    @SerializedName("thumb_url") val thumbUrl: String = "",
)
