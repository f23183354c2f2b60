/*
 * Runs one Panasonic object refresh as a suspend task, returning true whenever the refresh returns
 * normally.
 */
package com.torvotra.instantprint.data.camera.wotu

/**
 * 执行一轮松下对象刷新，完成后返回 true。
 */
internal class PanasonicRefreshDone(
    private val manager: WotuCameraManager,
    private val roundReason: String,
) {
    suspend fun run(): Boolean {
        manager.refreshPanasonicObjectsOnce(roundReason)
        return true
    }
}
