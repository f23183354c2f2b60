package com.torvotra.instantprint.ui.screens

/**
 * 照片速查信息
 */
private data class PhotoInfoData(
    val fileName: String,
    val pageIndex: Int,
    val totalCount: Int,
    val faceCount: Int,
    val fileSize: Long,
    val code: String = ""
)
