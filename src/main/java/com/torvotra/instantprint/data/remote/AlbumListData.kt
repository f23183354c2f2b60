package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 作品集列表 data 部分 */
data class AlbumListData(
    @SerializedName("albums") val albums: List<AlbumItem> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("per_page") val perPage: Int = 100
)
