package com.torvotra.instantprint.ui

import android.net.wifi.WifiManager
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val CAMERA_TEARDOWN_TIMEOUT_MS = 3_000L

internal fun MainViewModel.getGatewayIp(): String? = try {
    val wm = application.getSystemService(android.content.Context.WIFI_SERVICE) as? WifiManager
    val dhcp = wm?.dhcpInfo
    // A gateway of 0 means none is known and yields null. Any exception also yields null.
    if (dhcp != null && dhcp.gateway != 0) {
        // Bytes are read low byte first, so 0x0101A8C0 gives 192.168.1.1.
        val g = dhcp.gateway
        "${g and 0xFF}.${g shr 8 and 0xFF}.${g shr 16 and 0xFF}.${g shr 24 and 0xFF}"
    } else null
} catch (_: Exception) { null }

internal fun MainViewModel.loadStorageInfo() {
    viewModelScope.launch {
        userRepository.getStorageInfo().onSuccess { info ->
            _storageInfo.value = info
        }
    }
}

/** 切换低配置手机模式，持久化并刷新相关功能 */
internal fun MainViewModel.setLowPerfMode(enabled: Boolean) {
    if (_lowPerfMode.value == enabled) return
    _lowPerfMode.value = enabled
    localStorage.saveLowPerfMode(enabled)
    addLog("低配置手机模式已${if (enabled) "开启" else "关闭"}", LogType.INFO)
    if (enabled) {
        // 清空重打印的 Bitmap/缩略图以释放内存
        clearReprintBitmapsWithRecycle()
        reprintPreviewCache.clear()
        _reprintPreviewFlow.value = emptyMap()
        _reprintBitmapFlow.value = emptyMap()
        try { reprintCacheFile.delete() } catch (_: Exception) {}
        try { reprintThumbFile.delete() } catch (_: Exception) {}
        bumpReprintCacheVersion()
    } else {
        // 关闭后重新加载已处理文件
        loadOperatedFiles()
    }
}

/**
 * 设置 USB 相机连接模式（关闭 / 遥控拍摄 / MTP），持久化并重新连接相机。
 *
 * 切换时先停止当前连接，等待旧的拆链与 FTP 过渡结束后再自动请求 USB 权限。
 * @param activity 提供时自动请求 USB 权限；为 null 时仅保存并记录警告
 */
internal fun MainViewModel.setUsbConnectionMode(mode: UsbConnectionMode, activity: MainActivity?) {
    // An unchanged mode returns early, avoiding a restart of the camera connection.
    if (_usbConnectionMode.value == mode) return
    // 非 MTP 模式不再需要待用的相册读取池
    if (mode != UsbConnectionMode.MTP) pendingAlbumCameraReadPool = null
    _usbConnectionMode.value = mode
    localStorage.saveUsbConnectionMode(mode)
    // FTP and USB cameras are mutually exclusive, so any non-OFF mode turns FTP off.
    if (mode != UsbConnectionMode.OFF && _ftpCameraEnabled.value) {
        addLog("FTP 与 USB 相机不能同时开启，已自动关闭 FTP 相机", LogType.INFO)
        setFtpCameraEnabled(false)
    }
    cameraTransferRepository.setConnectionMode(mode)
    addLog("USB相机连接模式已切换为：${mode.displayName()}", LogType.INFO)
    // 切换模式前先停止当前相机连接
    stopCameraConnection()
    // 关闭模式只停止，不重新连接
    if (mode != UsbConnectionMode.OFF) {
        // State is cleared right away rather than after the asynchronous teardown finishes.
        _cameraConnected.value = false
        _cameraDiscovered.value = emptyList()
        // These are captured before launching, so later calls that replace the jobs don't change
        // what this coroutine waits for. The teardown job here is the one just started by
        // stopCameraConnection.
        val prevTeardown = cameraTeardownJob
        val prevFtpTransition = ftpTransitionJob
        if (activity != null) {
            viewModelScope.launch {
                // Waits for the previous teardown at most 3 seconds, but waits for the FTP
                // transition with no limit.
                withTimeoutOrNull(CAMERA_TEARDOWN_TIMEOUT_MS) { prevTeardown?.join() }
                prevFtpTransition?.join()
                // 等待旧的拆链（最多 3 秒）与 FTP 过渡结束，FTP 未启用时才请求 USB 权限
                if (!ftpCameraEnabled.value && !ftpServerRunning.value) autoRequestUsbPermission(activity)
            }
        } else {
            addLog("已切换为${mode.displayName()}，但当前没有可用的界面实例，暂无法自动重连；请停留在主界面后重新切换一次", LogType.WARNING)
        }
    }
    // Keep-alive is refreshed on every path, including OFF.
    updateKeepAlive()
}

private fun UsbConnectionMode.displayName(): String = when (this) {
    UsbConnectionMode.OFF -> "关闭"
    UsbConnectionMode.REMOTE_SHOOT -> "遥控拍摄"
    UsbConnectionMode.MTP -> "MTP 模式"
}

/** 开关映射为 REMOTE_SHOOT / OFF */
internal fun MainViewModel.setUsbCameraEnabled(enabled: Boolean, activity: MainActivity?) =
    setUsbConnectionMode(if (enabled) UsbConnectionMode.REMOTE_SHOOT else UsbConnectionMode.OFF, activity)

/** 设置后台运行，持久化并更新保活状态 */
internal fun MainViewModel.setBackgroundRunEnabled(enabled: Boolean, activity: MainActivity? = null) {
    if (_backgroundRunEnabled.value == enabled) return
    _backgroundRunEnabled.value = enabled
    localStorage.saveBackgroundRunEnabled(enabled)
    addLog("后台运行已${if (enabled) "开启" else "关闭"}", LogType.INFO)
    if (enabled) activity?.requestBackgroundPermissions()
    updateKeepAlive()
}

/** 停止 USB 相机连接与扫描（异步拆链 + IO 释放，返回不阻塞） */
internal fun MainViewModel.stopCameraConnection() {
    // 取消正在进行的建连协程
    cameraConnectJob?.cancel()
    cameraConnectJob = null
    // 结束连接中状态
    endCameraConnecting()
    _isScanning.value = false
    // 取消上一次未完成的拆链
    cameraTeardownJob?.cancel()
    cameraTeardownJob = viewModelScope.launch {
        val manager = cameraTransferRepository.cameraManager
        // Stopping the scan runs on IO so the caller returns without blocking.
        withContext(Dispatchers.IO) { manager.stopScanning() }
        _cameraConnected.value = false
        _cameraDiscovered.value = emptyList()
        // 释放后将品牌恢复为默认的 Sony
        cameraTransferRepository.switchToBrand(CameraBrand.SONY)
        addLog("已停止 USB 相机扫描并释放资源", LogType.INFO)
    }
}

/** 设置静默打印模式并通知 Mac 端；同步中时拒绝再次切换 */
internal fun MainViewModel.setPrintMode(quiet: Boolean) {
    if (_isPrintModeSyncing.value) {
        addLog("打印模式切换中，请稍后...", LogType.WARNING)
        return
    }
    val oldValue = _printMode.value
    _printMode.value = quiet
    // The flag is set before notifying, so calls during the sync are rejected at the guard above.
    _isPrintModeSyncing.value = true
    notifyMacPrintMode(quiet, oldValue)
}

/** 快速切换打印模式 */
internal fun MainViewModel.togglePrintMode() {
    setPrintMode(!_printMode.value)
}
