package com.torvotra.instantprint.data.camera.core.event

/**
 * 相机对象条目。
 */
data class CameraObjectEntry(
    val handle: Int,
    val storageId: Int,
    val format: Int,
    val uniqueId: String? = null
)
