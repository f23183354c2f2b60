package com.torvotra.instantprint.ui

/**
 * 照片池信息：标识、显示名、照片数、占用字节数，以及是否存在遗留文件。
 */
data class PhotoPoolInfo(
    val key: String,
    val displayName: String,
    val photoCount: Int,
    val sizeBytes: Long,
    val hasLegacyFiles: Boolean = false
)
