/*
 * Request body listing photo ids to reclassify, optionally with a category id.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class ReclassifyRequest(
    @SerializedName("photo_ids") val photoIds: List<Long>,
    @SerializedName("category_id") val categoryId: Int? = null
)
