package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// 创建相册
data class AlbumCreateRequest(
    @SerializedName("name") val name: String,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("event_date") val eventDate: String? = null,
    @SerializedName("event_location") val eventLocation: String? = null
)
