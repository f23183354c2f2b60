package com.torvotra.instantprint.data.model

/**
 * File information: name, status, face count and an optional error code
 * (empty when none).
 */
data class FileInfo(
    val filename: String = "",
    val status: String = "",
    val faceCount: Int = 0,
    val code: String = ""
)
