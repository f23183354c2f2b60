/*
 * Holds one album's details as read from JSON through Gson, with each property bound to its
 * snake_case key by @SerializedName. Every constructor parameter has a default, so Kotlin also
 * generates a no-argument constructor, and Gson can use it so that keys missing from the JSON keep
 * these defaults.
 */
package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The enable and show flags are Ints defaulting to 0, so callers compare numbers rather than
 * booleans. eventDate is the only nullable property. Watermark settings default to position "se",
 * padding 0, size 15, offsets 0 and opacity 100, and the cloud retouch settings default to "quick"
 * and "natural".
 */
data class AlbumDetail(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("subtitle") val subtitle: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("event_date") val eventDate: String? = null,
    @SerializedName("location") val location: String = "",
    @SerializedName("cover_url") val coverUrl: String = "",
    @SerializedName("background_url") val backgroundUrl: String = "",
    @SerializedName("photo_count") val photoCount: Int = 0,
    @SerializedName("status") val status: String = "active",
    @SerializedName("visibility") val visibility: String = "login",
    @SerializedName("manual_retouch_enabled") val manualRetouchEnabled: Int = 0,
    @SerializedName("is_category_enabled") val isCategoryEnabled: Int = 0,
    @SerializedName("show_watermark") val showWatermark: Int = 0,
    @SerializedName("ai_pick_enabled") val aiPickEnabled: Int = 0,
    @SerializedName("cloud_retouch_enabled") val cloudRetouchEnabled: Int = 0,
    // 云端修图参数
    @SerializedName("cloud_retouch_mode") val cloudRetouchMode: String = "quick",
    @SerializedName("cloud_retouch_preset") val cloudRetouchPreset: String = "natural",
    @SerializedName("cloud_retouch_params") val cloudRetouchParams: String = "",
    // 分享
    @SerializedName("share_title") val shareTitle: String = "",
    @SerializedName("share_desc") val shareDesc: String = "",
    @SerializedName("share_icon_url") val shareIconUrl: String = "",
    // 水印
    @SerializedName("watermark_url") val watermarkUrl: String = "",
    @SerializedName("watermark_pos") val watermarkPos: String = "se",
    @SerializedName("watermark_pad") val watermarkPad: Int = 0,
    @SerializedName("watermark_size") val watermarkSize: Int = 15,
    @SerializedName("watermark_dx") val watermarkDx: Int = 0,
    @SerializedName("watermark_dy") val watermarkDy: Int = 0,
    @SerializedName("watermark_opacity") val watermarkOpacity: Int = 100
)
