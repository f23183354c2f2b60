/*
 * Confirmation result as Gson reads it: the photos, the failed items and their two counts, which
 * stay empty or zero when absent.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ConfirmData(
    @SerializedName("photos") val photos: List<ConfirmPhotoItem> = emptyList(),
    @SerializedName("failed") val failed: List<ConfirmFailedItem> = emptyList(),
    @SerializedName("success_count") val successCount: Int = 0,
    @SerializedName("failed_count") val failedCount: Int = 0
)
