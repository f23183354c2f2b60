package com.torvotra.instantprint.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 更新云打印设置请求
 */
data class UpdateCloudPrintSettingsRequest(
    @SerializedName("printMethod")
    val printMethod: String? = null,
    @SerializedName("paperSize")
    val paperSize: String? = null,
    @SerializedName("template")
    val template: String? = null,
)
