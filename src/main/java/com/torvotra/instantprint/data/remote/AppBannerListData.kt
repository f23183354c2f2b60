/*
 * Gson body for a banner list response; items defaults to empty.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

data class AppBannerListData(
    @SerializedName("items") val items: List<AppBannerItem> = emptyList(),
)
