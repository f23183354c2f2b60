package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// 更新相册信息
data class AlbumUpdateRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("event_date") val eventDate: String? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("visibility") val visibility: String? = null,
    @SerializedName("is_category_enabled") val isCategoryEnabled: Int? = null,
    @SerializedName("show_watermark") val showWatermark: Int? = null,
    @SerializedName("cloud_retouch_enabled") val cloudRetouchEnabled: Int? = null,
    @SerializedName("cloud_retouch_mode") val cloudRetouchMode: String? = null,
    @SerializedName("cloud_retouch_preset") val cloudRetouchPreset: String? = null,
    @SerializedName("cloud_retouch_params") val cloudRetouchParams: String? = null,
    @SerializedName("share_title") val shareTitle: String? = null,
    @SerializedName("share_desc") val shareDesc: String? = null,
    @SerializedName("share_icon_url") val shareIconUrl: String? = null,
    @SerializedName("watermark_url") val watermarkUrl: String? = null,
    @SerializedName("watermark_pos") val watermarkPos: String? = null,
    @SerializedName("watermark_pad") val watermarkPad: Int? = null,
    @SerializedName("watermark_size") val watermarkSize: Int? = null,
    @SerializedName("watermark_dx") val watermarkDx: Int? = null,
    @SerializedName("watermark_dy") val watermarkDy: Int? = null,
    @SerializedName("watermark_opacity") val watermarkOpacity: Int? = null
)
