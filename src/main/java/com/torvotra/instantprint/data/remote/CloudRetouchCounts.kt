package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 预设仓库配额计数（quick / premium）。
 */
data class CloudRetouchCounts(
    @SerializedName("quick") val quick: Int = 0,
    @SerializedName("premium") val premium: Int = 0
)
