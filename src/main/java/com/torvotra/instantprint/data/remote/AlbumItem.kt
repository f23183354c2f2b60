package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 作品集列表项 */
data class AlbumItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String = "",
    @SerializedName("photo_count") val photoCount: Int = 0,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("background_url") val backgroundUrl: String? = null,
    @SerializedName("event_date") val eventDate: String? = null,
    @SerializedName("manual_retouch_enabled") val manualRetouchEnabled: Int = 0,
    @SerializedName("role") val role: String? = null,
    @SerializedName("share_code") val shareCode: String? = null
)
