package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

// ── 修图映射 ──

data class RetouchMapData(
    @SerializedName("items") val items: List<RetouchMapItem> = emptyList(),
    @SerializedName("count") val count: Int = 0
)
