package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 补确认（崩溃恢复）时的一条已上传对象回执。 */
data class UploadConfirmItem(
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("byte_size") val byteSize: Long,
    @SerializedName("sha256") val sha256: String?,
    @SerializedName("client_local_id") val clientLocalId: String
)
