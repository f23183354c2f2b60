/*
 * Presign response that splits files into uploads and skipped, each list staying empty when the
 * JSON omits it.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class PresignData(
    @SerializedName("uploads") val uploads: List<PresignUploadItem> = emptyList(),
    @SerializedName("skipped") val skipped: List<PresignSkippedItem> = emptyList()
)
