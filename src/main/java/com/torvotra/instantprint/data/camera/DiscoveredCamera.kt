package com.torvotra.instantprint.data.camera

/**
 * 扫描发现的相机数据类
 */
data class DiscoveredCamera(
    val id: String,
    val name: String,
    val brand: CameraBrand,
    val model: String,
    val ipAddress: String,
    val port: Int = 8080,
    val signalStrength: Int = 100
)
