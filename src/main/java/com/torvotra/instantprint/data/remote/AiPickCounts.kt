package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** AI 选片计数：精选与疑似废片。 */
data class AiPickCounts(
    @SerializedName("fine") val fine: Int = 0,
    @SerializedName("bad") val bad: Int = 0
)
