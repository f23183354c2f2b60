/*
 * Describes one Gson-parsed page of album photos, with its total, paging values, optional count
 * summaries and a revision string.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so fields missing from the JSON keep these values, such as page 1
 * and 100 per page.
 */
data class PhotoListData(
    @SerializedName("photos")
    val photos: List<AlbumPhoto> = emptyList(),

    @SerializedName("total")
    val total: Int = 0,

    @SerializedName("page")
    val page: Int = 1,

    @SerializedName("per_page")
    val perPage: Int = 100,

    @SerializedName("counts")
    val counts: PhotoCounts? = null,

    @SerializedName("ai_counts")
    val aiCounts: AiPickCounts? = null,

    @SerializedName("photo_revision")
    val photoRevision: String? = null
)
