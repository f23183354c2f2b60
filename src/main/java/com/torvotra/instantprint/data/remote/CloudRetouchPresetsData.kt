package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * GET /presets 的返回数据（列表）。
 */
data class CloudRetouchPresetsData(
    @SerializedName("presets") val presets: List<CloudRetouchPreset>? = null
)
