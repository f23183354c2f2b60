package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 素材上传完成后的确认。 */
data class AssetConfirmRequest(
    @SerializedName("type") val type: String,
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("public_url") val publicUrl: String,
    @SerializedName("filename") val filename: String
)
