/*
 * Gson-mapped result of completing a multipart upload: object key and public URL, each defaulting
 * to empty.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class MultipartCompleteData(
    @SerializedName("object_key") val objectKey: String = "",
    @SerializedName("public_url") val publicUrl: String = ""
)
