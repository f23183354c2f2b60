package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 相册分类：分类接口列表中的一项。 */
data class AlbumCategory(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("photo_count") val photoCount: Int = 0
)
