package com.torvotra.instantprint.ui

/**
 * 云打印进度（按本地相册项）
 */
data class CloudPrintProgress(
    val uploadId: Long = 0L,
    val taskId: Long = 0L,
    val albumId: Int = 0,  // 相册 ID
    val printCount: Int = 1,
    val status: String = "uploading",
    val progress: Int = 0,
    val errorMsg: String? = null,
    val thumbPath: String? = null,
    val fileName: String = "",
    val isLocalReprint: Boolean = false,
    val cloudName: String = "",
    val localPhotoId: String = "",
    val alreadyPrinted: Boolean = false
)
