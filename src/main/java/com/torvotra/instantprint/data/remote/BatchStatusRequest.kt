package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/** 批量修改照片状态（show / hidden / deleted …）。 */
data class BatchStatusRequest(
    @SerializedName("photo_ids") val photoIds: List<Long>,
    @SerializedName("status") val status: String
)
