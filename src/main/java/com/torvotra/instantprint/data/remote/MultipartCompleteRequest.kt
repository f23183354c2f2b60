/*
 * Gson request body that completes a multipart upload, naming the object key, the upload ID and
 * every uploaded part.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class MultipartCompleteRequest(
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("upload_id") val uploadId: String,
    @SerializedName("parts") val parts: List<MultipartPart>
)
