package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 批量彻底删除照片。 */
data class BatchDeletePhotosRequest(
    @SerializedName("photo_ids") val photoIds: List<Long>
)
