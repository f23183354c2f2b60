package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 云端预设。
 * params 为动态 JSON 对象。
 */
data class CloudRetouchPreset(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("mode") val mode: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("params") val params: Map<String, Any?>? = null,
    @SerializedName("updated_at") val updatedAt: String = ""
)
