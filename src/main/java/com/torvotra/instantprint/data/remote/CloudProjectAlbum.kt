package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 项目相册
 */
data class CloudProjectAlbum(
    @SerializedName("name") val name: String = "",
    @SerializedName("albumId") val albumId: Int = 0,
    @SerializedName("albumName") val albumName: String = "",
    @SerializedName("isGeneralProject") val isGeneralProject: Boolean = false
) {
    /** 解析为有效 albumId；通用项目或无绑定 ID → null */
    val effectiveAlbumId: Int?
        get() = if (isGeneralProject || albumId <= 0) null else albumId
}
