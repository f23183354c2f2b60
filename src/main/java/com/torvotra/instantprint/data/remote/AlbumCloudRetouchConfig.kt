package com.torvotra.instantprint.data.remote

/**
 * 相册级青桉云修配置：mode 为 quick / pro，preset 为档位，paramsJson 仅自定义档位使用。
 */
data class AlbumCloudRetouchConfig(
    val enabled: Boolean = false,
    val mode: String = "quick",
    val preset: String = "natural",
    val paramsJson: String = ""
)
