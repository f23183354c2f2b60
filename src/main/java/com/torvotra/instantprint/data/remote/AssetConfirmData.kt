package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 素材确认后返回的素材信息。 */
data class AssetConfirmData(
    @SerializedName("asset_type") val assetType: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("filename") val filename: String = "",
)
