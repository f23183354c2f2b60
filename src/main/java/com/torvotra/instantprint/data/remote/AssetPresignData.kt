package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 素材上传凭证：PUT 到 uploadUrl 后再以 objectKey / publicUrl 确认。 */
data class AssetPresignData(
    @SerializedName("upload_url") val uploadUrl: String = "",
    @SerializedName("object_key") val objectKey: String = "",
    @SerializedName("public_url") val publicUrl: String = "",
    @SerializedName("filename") val filename: String = ""
)
