package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 相机链路失效时自动重连：
 * 1. 仅在 `cameraConnected` 为 true 时处理，并立刻把它置 false；
 * 2. 在 IO 线程调用 `CameraManager.disconnect`，断开异常只记日志并忽略；
 * 3. 有 Activity 时调用 `autoRequestUsbPermission` 重新申请 USB 权限，否则记日志等待。
 */
internal suspend fun MainViewModel.reconnectCamera(reason: String, camManager: CameraManager) {
    // Only acts while marked connected, so repeated failures trigger a single reconnect. The flag
    // is cleared before the first suspension, so later callers return early.
    if (!_cameraConnected.value) return
    addLog("相机链路已失效，正在自动重连：$reason", LogType.WARNING)
    // 先把已知状态重置，再结束“连接中”状态
    _cameraConnected.value = false
    endCameraConnecting()
    withContext(Dispatchers.IO) {
        // A dead link may fail to disconnect; that failure is logged so the permission request
        // below still runs.
        runCatching { camManager.disconnect() }
            .onFailure { e -> addLog("链路已死断开异常（已忽略）: ${e.message}", LogType.WARNING) }
    }
    // 重新申请 USB 权限以重新建链
    val activity = getLastActivity()
    if (activity != null) {
        autoRequestUsbPermission(activity)
    } else {
        addLog("无 Activity 上下文，等下次回前台再重连相机", LogType.WARNING)
    }
}
