/*
 * Waits out a handle's cooldown, then refreshes Panasonic objects only if the brand and open
 * device still hold after the wait.
 */
package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand

import kotlinx.coroutines.delay

/**
 * 松下句柄冷却到期后的重新刷新。
 *
 * 等待 `cooldownMs + 80ms` 后，若当前仍为松下且设备已打开，则刷新对象列表。
 *
 * @property cooldownMs 冷却时长
 * @property handle     进入冷却的句柄，仅用于刷新原因文字
 */
internal class PanasonicRequeueTask(
    private val cooldownMs: Long,
    private val manager: WotuCameraManager,
    private val handle: Int,
) {
    suspend fun run() {
        // The wait is 80 ms past the cooldown, e.g. cooldownMs 500 waits 580 ms.
        delay(cooldownMs + 80L)
        // Checked after the delay because brand or connection can change while waiting.
        if (manager.currentBrand != CameraBrand.PANASONIC) return
        if (manager.device?.isOpen != true) return
        manager.refreshPanasonicObjects(
            "句柄 0x${handle.toUInt().toString(16)} 冷却到期"
        )
    }
}
