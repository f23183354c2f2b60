/*
 * One uploaded part's number and ETag, serialized by Gson in snake_case.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class MultipartPart(
    @SerializedName("part_number") val partNumber: Int,
    @SerializedName("etag") val etag: String
)
