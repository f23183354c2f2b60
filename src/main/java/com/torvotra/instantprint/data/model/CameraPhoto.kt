package com.torvotra.instantprint.data.model

/**
 * Photo entry; [source] tells where it came from.
 * [poolKey] defaults to "print".
 */
data class CameraPhoto(
    val id: String = "",
    val name: String = "",
    val size: Long = 0,
    val dateTaken: Long = 0,
    val thumbnailPath: String? = null,
    val originalPath: String? = null,
    val isDownloaded: Boolean = false,
    val faceCount: Int = 0,
    val storageLabel: String? = null,
    val poolKey: String = "print",
    val rating: Int = -1,
    val protection: Boolean = false,
    val exifOrientation: Int = 0,
    val source: PhotoSource = PhotoSource.CAMERA,
    val absoluteIndex: Int = -1
)
