package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 按回执补确认已上传的照片。 */
data class UploadConfirmRequest(
    @SerializedName("items") val items: List<UploadConfirmItem>
)
