package com.torvotra.instantprint.ui

/**
 * 云打印结果（按本地相册项）。
 */
data class CloudPrintResult(
    val photoId: String,
    val printCount: Int,        // 打印份数
    val success: Boolean,       // 是否成功
    val errorMsg: String? = null
)
