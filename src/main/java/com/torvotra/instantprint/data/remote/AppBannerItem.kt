package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 单条 banner 数据。 */
data class AppBannerItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
)
