package com.torvotra.instantprint.data.model

/**
 * Connection state of the camera
 */
data class CameraConnectionState(
    val isConnected: Boolean = false,
    val cameraName: String = "",
    val photoCount: Int = 0
)
