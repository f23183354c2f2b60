package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 云打印任务数据
 */
data class CloudPrintTaskData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("album_id") val albumId: Int = 0,
    @SerializedName("album_name") val albumName: String? = null,
    @SerializedName("photo_oss_url") val photoOssUrl: String? = null,
    @SerializedName("print_count") val printCount: Int = 1,
    @SerializedName("status") val status: String = "",
    @SerializedName("error_msg") val errorMsg: String? = null,
    @SerializedName("claimed") val claimed: Boolean = false
)
