package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 相册素材（背景 / 封面）上传凭证申请。 */
data class AssetPresignRequest(
    @SerializedName("type") val type: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("file_size") val fileSize: Long
)
