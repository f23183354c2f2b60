/*
 * The flags are volatile so that a write is seen by readers on other threads. needed is true only
 * when both flags are set.
 */
package com.torvotra.instantprint.service

/**
 * 照片直播上传的保活标志：开启"后台上传"且上传队列未空时，需要后台服务保活（updateKeepAlive 读取 needed）。
 */
object PhotoUploadKeepAlive {
    @Volatile
    var backgroundEnabled: Boolean = false

    @Volatile
    var queueActive: Boolean = false

    val needed: Boolean get() = backgroundEnabled && queueActive
}
