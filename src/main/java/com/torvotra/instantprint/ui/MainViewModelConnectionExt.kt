/*
 * Extension functions on MainViewModel that manage three links: a USB camera found by polling, a
 * computer on the local network reached by URL, and a cloud account that stores print settings.
 * Camera work shares job fields. cameraConnectJob runs the scan-and-connect loop,
 * cameraTeardownJob runs disconnects on the IO dispatcher, and stopCameraConnection cancels the
 * first before it launches the second. Print settings arrive as loose maps from the computer or as
 * typed payloads from the cloud, and both become PrintSettings; syncing flags refuse a second
 * change while one is in flight. Most setters change local state first, then overwrite it from the
 * reply or restore the old value.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.MtpCameraManager
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraRoute
import com.torvotra.instantprint.data.camera.CameraRoutePolicy
import com.torvotra.instantprint.data.camera.ReconnectBackoff
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.remote.CloudPcStatus
import com.torvotra.instantprint.data.remote.CloudProjectAlbum
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.UpdateCloudPrintSettingsRequest
import com.torvotra.instantprint.service.BackgroundService
import com.torvotra.instantprint.service.PhotoUploadKeepAlive
import com.torvotra.instantprint.util.CrashLogger
import com.torvotra.instantprint.util.DeviceUtil
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Disconnect step used by the teardown job. A null manager returns at once, and an Exception from
 * disconnect is dropped so the caller's reset steps still run.
 */
suspend fun stopCameraConnection(cameraManager: CameraManager?) {
    try {
        cameraManager?.disconnect() ?: return
    } catch (_: Exception) {
        // Errors while disconnecting are ignored
    }
}

/**
 * Upper bound for one camera disconnect. It is also the longest that setUsbConnectionMode waits
 * for that teardown before it asks for USB permission.
 */
private const val CAMERA_TEARDOWN_TIMEOUT_MS = 3_000L

/**
 * Reads the Wi-Fi DHCP gateway and formats it as dotted IPv4. It returns null when there is no
 * Wi-Fi service, no DHCP info, a zero gateway, or any exception.
 */
internal fun MainViewModel.getGatewayIp(): String? = try {
    val wm = getApplication<Application>().getSystemService(android.content.Context.WIFI_SERVICE) as? WifiManager
    val dhcp = wm?.dhcpInfo
    if (dhcp != null && dhcp.gateway != 0) {
        val g = dhcp.gateway
        "${g and 0xFF}.${g shr 8 and 0xFF}.${g shr 16 and 0xFF}.${g shr 24 and 0xFF}"
    } else null
} catch (_: Exception) { null }

/**
 * Only a successful result updates _storageInfo, so a failed request leaves the last shown value
 * in place.
 */
internal fun MainViewModel.loadStorageInfo() {
    viewModelScope.launch {
        userRepository.getStorageInfo().onSuccess { info ->
            _storageInfo.value = info
        }
    }
}

/** 切换低配置手机模式，持久化并刷新相关功能 */
internal fun MainViewModel.setLowPerfMode(enabled: Boolean) {
    // A call with the current value returns here, so the log line, the stored value and the cache
    // clearing run only on a real change.
    if (_lowPerfMode.value == enabled) return
    _lowPerfMode.value = enabled
    localStorage.saveLowPerfMode(enabled)
    addLog("低配置手机模式已${if (enabled) "开启" else "关闭"}", LogType.INFO)
    if (enabled) {
        // 清空重打印的 Bitmap/缩略图以释放内存
        clearReprintBitmapsWithRecycle()
        // The map cache and both reprint flows are emptied as well, so observers see no reprint
        // previews once the mode is on.
        reprintPreviewCache.clear()
        _reprintPreviewFlow.value = emptyMap()
        _reprintBitmapFlow.value = emptyMap()
        // Each delete has its own try, so a failure on the cache file still lets the thumbnail
        // file be deleted.
        try { reprintCacheFile.delete() } catch (_: Exception) {}
        try { reprintThumbFile.delete() } catch (_: Exception) {}
        // The version bump comes last, after every in-memory and on-disk copy is gone.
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
    // Selecting the mode that is already active does nothing: no teardown, no log and no
    // permission prompt.
    if (_usbConnectionMode.value == mode) return
    // 非 MTP 模式不再需要待用的相册读取池
    if (mode != UsbConnectionMode.MTP) pendingAlbumCameraReadPool = null
    // The flow and the stored value change before the teardown, so anything observing the mode
    // sees the new one at once.
    _usbConnectionMode.value = mode
    localStorage.saveUsbConnectionMode(mode)
    // The FTP camera and any USB mode other than OFF cannot both be on, so FTP is switched off
    // before the repository learns the new mode.
    if (mode != UsbConnectionMode.OFF && _ftpCameraEnabled.value) {
        addLog("FTP 与 USB 相机不能同时开启，已自动关闭 FTP 相机", LogType.INFO)
        setFtpCameraEnabled(false)
    }
    // The repository mode is set before the next scan starts, and the scan loop reads it to choose
    // between MTP and shooting behaviour.
    cameraTransferRepository.connectionMode = mode
    addLog("USB相机连接模式已切换为：${mode.displayName()}", LogType.INFO)
    // 切换模式前先停止当前相机连接
    stopCameraConnection()
    // 关闭模式只停止，不重新连接
    if (mode != UsbConnectionMode.OFF) {
        // Connection state is cleared here at once, even though the teardown job clears it again
        // later, so the UI shows no camera during the switch.
        _cameraConnected.value = false
        _cameraDiscovered.value = emptyList()
        // These are read after stopCameraConnection, so prevTeardown is the teardown job that was
        // just launched and prevFtpTransition is whatever FTP transition job is stored at this
        // moment.
        val prevTeardown = cameraTeardownJob
        val prevFtpTransition = ftpTransitionJob
        // Without an activity, USB permission cannot be requested. The mode is then only saved,
        // and a warning asks the user to switch again from the main screen.
        if (activity != null) {
            viewModelScope.launch {
                // The wait for the teardown is capped by CAMERA_TEARDOWN_TIMEOUT_MS. The FTP
                // transition is joined without a limit.
                withTimeoutOrNull(CAMERA_TEARDOWN_TIMEOUT_MS) { prevTeardown?.join() }
                prevFtpTransition?.join()
                // 等待旧的拆链（最多 3 秒）与 FTP 过渡结束，FTP 未启用时才请求 USB 权限
                if (!ftpCameraEnabled.value && !ftpServerRunning.value) autoRequestUsbPermission(activity)
            }
        } else {
            addLog("已切换为${mode.displayName()}，但当前没有可用的界面实例，暂无法自动重连；请停留在主界面后重新切换一次", LogType.WARNING)
        }
    }
    // Called after every real change, including OFF, because any USB mode other than OFF counts
    // toward running the background service.
    updateKeepAlive()
}

/**
 * These Chinese labels appear only in log text. The when is exhaustive over the enum, so a new
 * mode will not compile until it gets a label.
 */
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
    // Returning on an unchanged value keeps the background permission request from repeating.
    if (_backgroundRunEnabled.value == enabled) return
    _backgroundRunEnabled.value = enabled
    localStorage.saveBackgroundRunEnabled(enabled)
    addLog("后台运行已${if (enabled) "开启" else "关闭"}", LogType.INFO)
    // Permissions are requested only when enabling and only when an activity is given; with the
    // default null the step is skipped.
    if (enabled) activity?.requestBackgroundPermissions()
    updateKeepAlive()
}

/** 停止 USB 相机连接与扫描（异步拆链 + IO 释放，返回不阻塞） */
internal fun MainViewModel.stopCameraConnection() {
    // 取消正在进行的建连协程
    cameraConnectJob?.cancel()
    // The field is cleared after cancel, so autoRequestUsbPermission's isActive guard no longer
    // blocks a new scan.
    cameraConnectJob = null
    // 结束连接中状态
    endCameraConnecting()
    // The scanning flag is cleared right away, without waiting for the disconnect below.
    _isScanning.value = false
    // 取消上一次未完成的拆链
    cameraTeardownJob?.cancel()
    // Teardown runs in its own job so this function returns at once. The handle is stored so
    // setUsbConnectionMode can join it before reconnecting.
    cameraTeardownJob = viewModelScope.launch {
        // The manager is read when the job runs, not when it is launched.
        val manager = cameraTransferRepository.cameraManager
        // Stopping the scan runs on IO so the caller returns without blocking; a camera that does not
        // answer within CAMERA_TEARDOWN_TIMEOUT_MS is left behind.
        withContext(Dispatchers.IO) { withTimeoutOrNull(CAMERA_TEARDOWN_TIMEOUT_MS) { stopCameraConnection(manager) } }
        // These resets run once the disconnect finishes or its timeout expires, whichever comes
        // first.
        _cameraConnected.value = false
        _cameraDiscovered.value = emptyList()
        // 释放后将品牌恢复为默认的 Sony
        cameraTransferRepository.switchToBrand(CameraBrand.SONY)
        // The log line is written even when the disconnect timed out.
        addLog("已停止 USB 相机扫描并释放资源", LogType.INFO)
    }
}

/** 设置静默打印模式并通知 Mac 端；同步中时拒绝再次切换 */
internal fun MainViewModel.setPrintMode(quiet: Boolean) {
    // While an earlier change is still syncing, the call is refused with a warning. This method
    // sets the flag but never clears it.
    if (_isPrintModeSyncing.value) {
        addLog("打印模式切换中，请稍后...", LogType.WARNING)
        return
    }
    val oldValue = _printMode.value
    // The UI shows the new mode at once, and the old value is passed along to the notify call
    // together with the new one.
    _printMode.value = quiet
    _isPrintModeSyncing.value = true
    notifyMacPrintMode(quiet, oldValue)
}

/** 快速切换打印模式 */
internal fun MainViewModel.togglePrintMode() {
    // Goes through setPrintMode, so the same syncing guard applies to toggling.
    setPrintMode(!_printMode.value)
}

/**
 * 卡内可读取（尚未导入）的照片数：MTP 读入相册时按该相册的已读集统计，其余按卡内未读数；[slot] 为 null 表示全部卡槽。
 */
private suspend fun CameraBrowseCapability.countDownloadableItems(albumId: Int?, slot: Int?): Int {
    // beginBrowse and endBrowse bracket every count. The finally block runs endBrowse on success,
    // on error and on cancellation.
    beginBrowse()
    return try {
        // The per-album count applies only to MtpCameraManager with an album id. Example: 10 JPEG
        // handles in the slot, 4 of them in the album's imported set, gives 6. Any other case
        // falls back to countUnread.
        if (albumId != null && this is MtpCameraManager) {
            val imported = browseImportedHandles(PhotoPool.albumKey(albumId))
            allJpegHandles(slot).count { it !in imported }
        } else {
            countUnread(slot)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown. Any other error counts as zero, so the caller shows no read
        // prompt.
        throw e
    } catch (_: Exception) {
        0
    } finally {
        endBrowse()
    }
}

/**
 * 自动扫描USB相机、申请权限并连接。连接成功后退出扫描循环；失败按退避策略重试。
 */
fun MainViewModel.autoRequestUsbPermission(activity: MainActivity) {
    // The activity is held weakly, so the view model does not keep it alive after it is destroyed.
    lastActivityRef = WeakReference(activity)
    // FTP 相机开启或 FTP 服务运行时不扫描 USB
    if (ftpCameraEnabled.value || ftpServerRunning.value) {
        return
    }
    if (_usbConnectionMode.value == UsbConnectionMode.OFF) {
        addLog("USB相机连接已关闭，跳过权限申请", LogType.INFO)
        return
    }
    // An existing connection needs no scan, and nothing is logged.
    if (_cameraConnected.value) {
        return
    }
    // 已有扫描/连接任务在运行，避免重复
    if (cameraConnectJob?.isActive == true) {
        addLog("扫描/连接任务已在运行，跳过重复启动", LogType.INFO)
        return
    }
    // At this point the old job is null or no longer active, so cancel only drops a finished
    // handle before the field is replaced.
    cameraConnectJob?.cancel()
    cameraConnectJob = viewModelScope.launch {
        // A short pause before the first scan, inside the job, so cancelling the job during this
        // wait stops it cleanly.
        delay(300)

        addLog("开始自动扫描USB相机...", LogType.INFO)

        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        // The device list is read on IO. The logging that follows goes only to logcat and does not
        // change which device is used.
        val devices = withContext(Dispatchers.IO) { usbManager.deviceList }
        android.util.Log.i("USB诊断", "系统USB设备总数: ${devices.size}")
        if (devices.isEmpty()) {
            android.util.Log.w("USB诊断", "USB设备列表为空！请检查：")
            android.util.Log.w("USB诊断", "  1. 相机USB模式是否设为MTP/PTP（不是大容量存储）")
            android.util.Log.w("USB诊断", "  2. 是否使用OTG线（不是普通充电线）")
            android.util.Log.w("USB诊断", "  3. 手机OTG功能是否开启")
        } else {
            for ((index, device) in devices.values.withIndex()) {
                // IDs are printed as four-digit uppercase hex; a vendor id of 291 prints as
                // 0x0123.
                val vid = "0x%04X".format(device.vendorId)
                val pid = "0x%04X".format(device.productId)
                android.util.Log.i("USB诊断",
                    "设备[$index] ${device.productName ?: "(无名称)"} | VID=$vid PID=$pid | 接口数=${device.interfaceCount}"
                )
                for (i in 0 until device.interfaceCount) {
                    val iface = device.getInterface(i)
                    android.util.Log.i("USB诊断",
                        "  接口$i: class=0x${iface.interfaceClass.toString(16)} " +
                        "subclass=${iface.interfaceSubclass} protocol=${iface.interfaceProtocol}")
                }
            }
        }

        // consecutiveFailures drives ReconnectBackoff. It grows on failed connects and on loop
        // exceptions and is not reset inside the loop, because a success breaks out.
        var consecutiveFailures = 0
        // MTP 模式下“有USB设备却扫不到相机”的连续轮数，达到上限即回落到品牌 PTP
        var mtpEmptyScans = 0
        // Holds the last connect error so that a repeated identical message is logged only once.
        var lastConnectError: String? = null
        // Three qualifying empty scans in a row trigger the fallback from MTP to brand PTP.
        val mtpEmptyScanLimit = 3

        // The loop ends on a connection, on a missing manager, or when the job is cancelled; every
        // other outcome waits and then tries again.
        while (isActive) {
            // 循环保护：捕获循环内任何异常并退避，不让异常逃出循环
            val loopStartMs = System.currentTimeMillis()
            try {
                // Checked at the top of each round, so the loop ends if the connected flag became
                // true between rounds.
                if (_cameraConnected.value) {
                    // 已经连接成功了，退出循环
                    addLog("相机已连接，退出扫描循环", LogType.SUCCESS)
                    endCameraConnecting()
                    break
                }

                val cameraManager = cameraTransferRepository.cameraManager
                // A missing manager ends the loop instead of retrying, since every later step
                // needs one.
                if (cameraManager == null) {
                    addLog("CameraManager未初始化", LogType.ERROR)
                    endCameraConnecting()
                    break
                }

                // 扫描USB相机
                _isScanning.value = true
                // Discovery runs on IO. A failed Result becomes an empty list and is handled like
                // finding no camera.
                val cameras = withContext(Dispatchers.IO) { cameraManager.discoverCameras() }
                    .getOrDefault(emptyList())
                _isScanning.value = false

                if (cameras.isNotEmpty()) {
                    // Only the first camera is connected, but the whole list is published for the
                    // UI.
                    val camera = cameras.first()
                    _cameraDiscovered.value = cameras
                    addLog("发现相机: ${camera.name}（品牌=${camera.brand}）", LogType.SUCCESS)

                    // 申请USB权限并等待授权
                    val hasPermission = requestUsbPermissionAndWait(activity, camera, cameraManager)
                    // A denied permission is retried after a fixed 3 s. It is not counted as a
                    // failure, so it does not move the backoff.
                    if (!hasPermission) {
                        addLog("USB权限未获得，3秒后重新扫描...", LogType.WARNING)
                        delay(3000)
                        continue
                    }

                    // 自动选择对应品牌适配器
                    cameraTransferRepository.switchToBrand(camera.brand)
                    // Auto-transfer is set up again after the brand switch, before the manager is
                    // re-read for connecting.
                    setupCameraAutoTransfer()
                    addLog("已切换到 ${camera.brand} 相机管理器", LogType.INFO)
                    // The manager is read again because switchToBrand may replace it, and the
                    // earlier reference could belong to the previous brand.
                    val connectManager = cameraTransferRepository.cameraManager
                    if (connectManager == null) {
                        addLog("切换管理器后获取实例失败", LogType.ERROR)
                        delay(3000)
                        continue
                    }

                    // 连接相机
                    addLog("正在连接相机: ${camera.name}...", LogType.INFO)
                    // Marks the connecting state for the UI. The success path below ends it.
                    beginCameraConnecting()
                    // 仅UI提示：把会话建立事件转成实时文案
                    connectManager.setConnectionTierListener { tier ->
                        if (tier.isConnected && !_cameraSessionUp.value) {
                            // The session flag is set only once; later tier events with
                            // isConnected change nothing.
                            _cameraSessionUp.value = true
                            addLog("相机已连上（PTP 会话已建立），正在完成初始化…", LogType.INFO)
                        }
                    }
                    // The finally block puts no-op listeners back even when connectToCamera
                    // throws, so callbacks from this attempt stop writing to UI state.
                    val result = try {
                        // 握手进度提示
                        connectManager.setConnectionHintListener { hint -> _cameraConnectHint.value = hint }
                        connectManager.connectToCamera(camera)
                    } finally {
                        runCatching { connectManager.setConnectionTierListener {} }
                        runCatching { connectManager.setConnectionHintListener {} }
                    }

                    if (result.isSuccess) {
                        _cameraConnected.value = true
                        endCameraConnecting()
                        addLog("相机连接成功", LogType.SUCCESS)
                        // 尼康 USB 供电提示：仅连上尼康时提示一次（持久标记）
                        val connectedBrand = connectManager.connectionState.value.connectedCamera?.brand
                        if (connectedBrand == CameraBrand.NIKON) {
                            // The stored flag is written before the hint is shown, so the hint
                            // appears at most once, even across restarts.
                            val store = LocalStorage(getApplication())
                            if (!store.isNikonUsbPowerHintShown()) {
                                store.markNikonUsbPowerHintShown()
                                showNikonUsbPowerHint()
                            }
                        }
                        // Any mode other than MTP counts as remote shooting here.
                        val remoteShoot = cameraTransferRepository.connectionMode != UsbConnectionMode.MTP
                        // 仅浏览型传输层暴露 CameraBrowseCapability
                        val browse = connectManager as? CameraBrowseCapability
                        // 一次性消费相册意图
                        val pendingAlbumId = pendingAlbumCameraReadPool
                        // Read and cleared together, so a pending album intent is used at most
                        // once, even when it no longer matches the active pool.
                        pendingAlbumCameraReadPool = null
                        if (pendingAlbumId != null) {
                            // 已在对应系列相册：MTP 下弹读取相机照片窗口，否则提示切到 MTP
                            if (pendingAlbumId == activePoolKey.value) {
                                if (!remoteShoot) {
                                    openCameraReadDialog()
                                } else {
                                    _toastMessage.value = "相机仍处于拍摄模式，请在机身切到 MTP 后重试"
                                }
                            }
                        } else if (browse != null && remoteShoot) {
                            // 拍摄模式只接收按快门后的新照片，不读机内旧图
                            addLog("「遥控拍摄」模式：不读取卡内已有照片（只接收按快门后新拍的照片）。需要读取卡内已有照片请切换到「MTP 模式」，再点「读取相机照片」", LogType.INFO)
                        } else if (browse != null) {
                            val store = LocalStorage(getApplication())
                            // 相册意图：读该系列内部格槽；兜底入口：读全局转移格槽
                            val intendedAlbumId = PhotoPool.albumIdOf(activePoolKey.value)
                            val slot = (if (intendedAlbumId == null) store.getCameraReadSlot()
                                else store.getAlbumCameraReadSlot(intendedAlbumId)).takeIf { it > 0 }
                            if (store.isCameraReadDontAsk()) {
                                // 「不再询问」：后台自动转移一次相机内照片
                                launch(Dispatchers.IO) {
                                    launchCameraReadAutoCopy(browse, store, slot, this@autoRequestUsbPermission, intendedAlbumId)
                                }
                            } else {
                                // 询问是否读取相机已有照片
                                val n = withContext(Dispatchers.IO) { browse.countDownloadableItems(intendedAlbumId, slot) }
                                if (n > 0) {
                                    launch(Dispatchers.IO) { preloadCameraReadPreview(browse) }
                                    _cameraReadPrompt.value = n
                                }
                            }
                        }
                        break // 连接成功，退出扫描循环
                    } else {
                        _cameraConnected.value = false
                        // Only real connect failures increase the counter; discovery finding
                        // nothing does not.
                        consecutiveFailures++
                        val err = result.exceptionOrNull()?.message ?: "未知错误"
                        // 去重：同一错误连续出现只记一次
                        if (err != lastConnectError) {
                            addLog("连接失败: $err", LogType.ERROR)
                            lastConnectError = err
                        }
                        // MTP 连接失败且该品牌有 PTP 路由 → 回落到品牌 PTP(REMOTE_SHOOT) 重试
                        if (cameraTransferRepository.connectionMode == UsbConnectionMode.MTP
                            && CameraRoutePolicy.resolve(camera.brand, UsbConnectionMode.REMOTE_SHOOT) == CameraRoute.PTP
                        ) {
                            addLog("「MTP 模式」连接失败（${camera.brand} 可能是「电脑遥控/PTP」状态）→ 回落到品牌 PTP 方式重试", LogType.WARNING)
                            // Both the repository and the flow switch to REMOTE_SHOOT, but the
                            // stored mode is not written here, so a restart reads the saved mode
                            // again.
                            cameraTransferRepository.connectionMode = UsbConnectionMode.REMOTE_SHOOT
                            _usbConnectionMode.value = UsbConnectionMode.REMOTE_SHOOT
                            // Errors from the brand reset are ignored. The next round picks the
                            // brand again from the discovered camera.
                            runCatching { cameraTransferRepository.switchToBrand(CameraBrand.UNKNOWN) }
                        }
                        val runMs = System.currentTimeMillis() - loopStartMs
                        // The backoff gets both the failure count and how long this round ran, so
                        // a round that failed at once can get a longer wait.
                        val backoffMs = ReconnectBackoff.effectiveDelayFor(consecutiveFailures, runMs)
                        if (runMs < 600L) {
                            addLog("本轮仅耗时 ${runMs}ms（疑似立刻失败），已垫最小间隔 ${backoffMs}ms 防热循环", LogType.WARNING)
                        }
                        // The switch from fast retries to backoff is logged once, on exactly the
                        // round where the count reaches FAST_ATTEMPTS + 1.
                        if (ReconnectBackoff.isFastPhase(consecutiveFailures)) {
                            addLog("连接失败第 $consecutiveFailures/${ReconnectBackoff.FAST_ATTEMPTS} 次（快速重连，等 ${backoffMs}ms）", LogType.INFO)
                        } else if (consecutiveFailures == ReconnectBackoff.FAST_ATTEMPTS + 1) {
                            addLog("快速重连 ${ReconnectBackoff.FAST_ATTEMPTS} 次未果，改为退避重试（最长 30 秒一次）", LogType.WARNING)
                        }
                        try {
                            // The manager is disconnected before the wait so the next round starts
                            // from a closed session.
                            connectManager.disconnect()
                        } catch (e: Exception) {
                            // 断开失败不影响下一轮重试
                        }
                        // A zero backoff skips the delay and goes straight to the next round.
                        if (backoffMs > 0L) {
                            delay(backoffMs)
                        }
                        continue
                    }
                }

                // 没发现相机：MTP 模式下有USB设备却连续扫不到相机时，回落到品牌 PTP
                if (cameraTransferRepository.connectionMode == UsbConnectionMode.MTP) {
                    val systemUsb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as? UsbManager
                    val hasUsbDevice = systemUsb?.deviceList?.isNotEmpty() == true
                    // Rounds without any USB device reset the counter. With the limit at 3, three
                    // rounds in a row with a device but no camera trigger the fallback; an unplug
                    // in round 2 starts the count over.
                    if (!hasUsbDevice) {
                        mtpEmptyScans = 0
                    } else if (++mtpEmptyScans >= mtpEmptyScanLimit) {
                        addLog("MTP 模式枚举不到相机（相机端可能停在「电脑遥控」）→ 回落到品牌 PTP 方式重试", LogType.WARNING)
                        cameraTransferRepository.connectionMode = UsbConnectionMode.REMOTE_SHOOT
                        _usbConnectionMode.value = UsbConnectionMode.REMOTE_SHOOT
                        mtpEmptyScans = 0
                        runCatching { cameraTransferRepository.switchToBrand(CameraBrand.UNKNOWN) }
                        // Auto-transfer is set up again after the brand reset; errors from either
                        // step are ignored.
                        runCatching { setupCameraAutoTransfer() }
                    }
                }
                // 等2秒继续
                delay(2000)
            } catch (e: CancellationException) {
                // 协程取消是正常流程，必须透出
                throw e
            } catch (t: Throwable) {
                // 循环内任何异常/错误：记录→落兜底日志→退避一轮后继续
                val runMs = System.currentTimeMillis() - loopStartMs
                // Any Throwable, Errors included, is logged, counted as a failure and backed off,
                // and the loop then continues.
                addLog("扫描循环异常（已兜底，不会闪退）: ${t.javaClass.simpleName}: ${t.message}", LogType.ERROR)
                try {
                    // A failure while writing the crash record is swallowed so that it cannot end
                    // the loop.
                    CrashLogger.recordFatal(getApplication(), "autoRequestUsbPermission循环", t)
                } catch (ignored: Throwable) {
                }
                consecutiveFailures++
                delay(ReconnectBackoff.effectiveDelayFor(consecutiveFailures, runMs))
            }
        }
    }
}

/**
 * 按电脑 IP 最后一位扫描 IP 段连接，结果通过回调通知；未找到时使用 builtUrl 连接
 */
fun MainViewModel.connectWithLastOctet(
    lastOctet: String,
    builtUrl: String,
    onUrlResolved: (String) -> Unit = {}
) {
    // Shares _isConnecting with connectByAutoScan. Here the flag is cleared only on exception;
    // both other paths hand off to connect.
    if (_isConnecting.value) return
    _isConnecting.value = true
    viewModelScope.launch {
        try {
            // The octet is trimmed. A found URL is reported through the callback before
            // connecting.
            val found = connectionRepository.findConnectableUrl(lastOctet.trim())
            if (found != null) {
                onUrlResolved(found)
                connect(found)
            } else {
                // If no address answers, the caller's prebuilt URL is used instead.
                connect(builtUrl)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _isConnecting.value = false
            addLog("连接扫描异常: ${e.message}", LogType.ERROR)
        }
    }
}

/**
 * 扫描所有网段寻找电脑，结果通过回调通知
 */
fun MainViewModel.connectByAutoScan(
    onScanComplete: (Pair<String, Int>) -> Unit = {}
) {
    // Same guard as connectWithLastOctet, so only one connect attempt runs at a time.
    if (_isConnecting.value) return
    _isConnecting.value = true
    viewModelScope.launch {
        try {
            val result = connectionRepository.scanAllPrefixes()
            if (result != null) {
                onScanComplete(result)
                val url = "http://${result.first}${result.second}:8080"
                connect(url)
            } else {
                // Nothing was found, so the flag is cleared here because connect is never reached.
                _isConnecting.value = false
                addLog("未找到电脑端服务器", LogType.WARNING)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _isConnecting.value = false
            addLog("自动扫描异常: ${e.message}", LogType.ERROR)
        }
    }
}

/** 从电脑端同步打印模式（true = 安静打印，false = 面板打印）。 */
suspend fun MainViewModel.syncPrintModeFromServer() {
    try {
        val serverMode = printRepository.getPrintMode()
        // A null reply or a value equal to the local one changes nothing and writes no log.
        if (serverMode != null && serverMode != _printMode.value) {
            _printMode.value = serverMode
            addLog(
                "已从电脑端同步打印模式: " + if (serverMode) "安静打印" else "面板打印",
                LogType.INFO,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 同步失败时静默忽略，保持本地模式
    }
}

// 兼容可能的空格差异（比较前去空白）
private fun String.looseEquals(other: String): Boolean =
    this.replace(Regex("\\s+"), "").equals(other.replace(Regex("\\s+"), ""))
/** 把电脑端返回的原始 Map 解析成强类型 PrintSettings。 */
private fun parsePrintSettings(map: Map<String, Any>?): PrintSettings? {
    // A null map gives null, which every caller treats as a failed or missing reply.
    if (map == null) return null
    val methods = mutableListOf<PrintMethodOption>()
    (map["printMethods"] as? List<*>)?.forEach { item ->
        val m = item as? Map<String, Any?>
        // Entries that are not maps, or that lack a string key or label, are skipped.
        val key  = m?.get("key") as? String
        val label = m?.get("label") as? String
        if (key != null && label != null) methods.add(PrintMethodOption(key, label))
    }
    // Entries that are not strings are dropped; a missing list becomes empty.
    val sizes = (map["paperSizes"] as? List<*>)?.filterIsInstance<String>().orEmpty()
    val templates = mutableListOf<PrintTemplateOption>()
    (map["templates"] as? List<*>)?.forEach { item ->
        val t = item as? Map<String, Any?>
        // Templates without a key are skipped. Orientation falls back to the key, and the sizes
        // accept any Number.
        val key = t?.get("key") as? String
        if (key != null) {
            templates.add(
                PrintTemplateOption(
                    key = key,
                    name = t["name"] as? String ?: "",
                    orientation = t["orientation"] as? String ?: key,
                    widthMM = (t["widthMM"] as? Number)?.toDouble() ?: 0.0,
                    heightMM = (t["heightMM"] as? Number)?.toDouble() ?: 0.0,
                    selected = t["selected"] as? Boolean ?: false,
                    thumbPath = t["thumb"] as? String ?: "",
                    id = t["id"] as? String ?: "",
                    appliedAs = t["appliedAs"] as? String ?: "",
                )
            )
        }
    }
    // An absent currentProject gives a null project; its totalPrinted is still read below if
    // present.
    val proj = map["currentProject"] as? Map<String, Any?>
    val project = proj?.let {
        ProjectAlbumInfo(
            name = it["name"] as? String ?: "",
            albumId = (it["albumId"] as? Number)?.toInt() ?: 0,
            albumName = it["albumName"] as? String ?: "",
            isGeneralProject = it["isGeneralProject"] as? Boolean ?: false,
        )
    }
    // Only string keys are kept, and values that are not strings become empty strings.
    val slots = mutableMapOf<String, String>()
    (map["templateSlots"] as? Map<*, *>)?.forEach { (k, v) ->
        if (k is String) slots[k] = v as? String ?: ""
    }
    // A missing printers block gives null rather than an empty PcPrinterInfo.
    val pc = map["printers"] as? Map<String, Any?>
    val printers = pc?.let {
        PcPrinterInfo(
            selected = (it["selected"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            fallback = (it["fallback"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            pending = it["pending"] as? Boolean ?: false,
            defaultPrinter = it["default"] as? String ?: "",
        )
    }
    // 当前纸张排在列表首位；列表里没有时补到最前
    val currentSize = map["paperSize"] as? String ?: ""
    // Example: sizes ["4x6", "5 x 7"] with current "5x7" match loosely and give ["5 x 7", "4x6"];
    // a current "6x8" that is not listed gives ["6x8", "4x6", "5 x 7"].
    val finalSizes = if (currentSize.isNotBlank()) {
        val match = sizes.firstOrNull { it.looseEquals(currentSize) }
        if (match != null) listOf(match) + sizes.filter { it != match } else listOf(currentSize) + sizes
    } else sizes
    // 模板排序：both(纵横皆用) > landscape > portrait > 其他
    val sortedTemplates = templates.sortedBy { t -> when (t.appliedAs) { "both" -> 0; "landscape" -> 1; "portrait" -> 2; else -> 3 } }
    // A missing printMethod defaults to "nativePanel".
    return PrintSettings(
        printMethod = map["printMethod"] as? String ?: "nativePanel",
        printMethods = methods,
        paperSize = map["paperSize"] as? String ?: "",
        paperSizes = finalSizes,
        templates = sortedTemplates,
        templateSlots = slots,
        currentProject = project,
        printers = printers,
        totalPrinted = (proj?.get("totalPrinted") as? Number)?.toInt()
            ?: (map["totalPrinted"] as? Number)?.toInt()
            ?: 0,
    )
}

/** 已连接时在后台拉一遍 PC 端打印设置。 */
fun MainViewModel.refreshPrintSettings() {
    // Requires a connection and no sync in progress. The flag is set inside the coroutine and
    // cleared in finally.
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            val raw = printRepository.getPrintSettings()
            // A null or unparsable reply keeps the previous settings and logs a warning.
            val settings = parsePrintSettings(raw)
            if (settings != null) {
                _printSettings.value = settings
            } else {
                addLog("读取电脑端打印设置失败", LogType.WARNING)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            addLog("读取打印设置异常: ${e.message}", LogType.ERROR)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}

/**
 * 从服务器拉取云端打印设置，写入内部状态并记录请求延迟。
 *
 * 未登录时清空云端相关状态；服务器未上报设置时，设置单置空并标记为未上报。
 */
internal fun MainViewModel.refreshCloudPrintSettings(force: Boolean = false) {
    // 同步进行中时，除非 force，否则不重复请求。
    if (_cloudPrintSettingsSyncing.value && !force) return
    // Because the finally block clears the flag, the early returns below also release it.
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            val token = localStorage.getAuthToken()
            // With no token, all cloud state is reset; a latency of -1 means nothing was measured.
            if (token.isNullOrBlank()) {
                _cloudPrintSettings.value = null
                _cloudSettingsReported.value = false
                _cloudLoggedIn.value = false
                _cloudPcOnline.value = false
                _cloudLatencyMs.value = -1
                return@launch
            }
            val sendTime = System.currentTimeMillis()
            val resp = PhotoLiveApi.api.getCloudPrintSettings("Bearer $token")
            // Round-trip time of the settings call. coerceAtLeast keeps it at 1 or more, so a 0 ms
            // reply shows as 1 and stays distinct from -1.
            _cloudLatencyMs.value = (System.currentTimeMillis() - sendTime)
                .toInt()
                .coerceAtLeast(1)
            // An HTTP error keeps the previous cloud settings and login flags.
            if (!resp.isSuccessful) {
                addLog("读取云端打印设置失败(HTTP ${resp.code()})", LogType.WARNING)
                return@launch
            }
            val payload = resp.body()
            // The payload must have code 0 and non-null data; otherwise the server's message is
            // logged.
            if (payload?.code != 0 || payload.data == null) {
                addLog("读取云端打印设置失败: ${payload?.msg}", LogType.WARNING)
                return@launch
            }
            val data = payload.data
            _cloudLoggedIn.value = true
            // Login and PC status are updated even when the server has no settings.
            _cloudPcOnline.value = data.computerOnline
            if (!data.hasSettings) {
                // 服务器没有可用的打印设置。
                _cloudSettingsReported.value = false
                _cloudPrintSettings.value = null
                return@launch
            }
            _cloudSettingsReported.value = true
            // Only six template fields are copied from the cloud; the rest keep
            // PrintTemplateOption's defaults.
            _cloudPrintSettings.value = PrintSettings(
                printMethod = data.printMethod,
                printMethods = data.printMethods.map { PrintMethodOption(it.key, it.label) },
                paperSize = data.paperSize,
                paperSizes = data.paperSizes,
                templates = data.templates.map {
                    PrintTemplateOption(
                        it.key, it.name, it.orientation, it.widthMM, it.heightMM, it.selected
                    )
                },
                currentProject = data.currentProject?.toProjectAlbumInfo(),
                pcStatus = data.pcStatus?.toPcPrintStatus(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            addLog("读取云端打印设置异常: ${e.message}", LogType.ERROR)
        } finally {
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

/**
 * 把打印设置写回云端，返回服务器给出的设置单；未登录时返回 null，失败时抛出异常。
 */
private suspend fun MainViewModel.postCloudPrintSettings(
    printMethod: String? = null,
    paperSize: String? = null,
    templateKey: String? = null,
): PrintSettings? {
    // A null token returns null, and the callers then keep their local value.
    val token = localStorage.getAuthToken() ?: return null
    val resp = PhotoLiveApi.api.updateCloudPrintSettings(
        "Bearer $token",
        UpdateCloudPrintSettingsRequest(printMethod, paperSize, templateKey)
    )
    // A non-2xx status throws with the code; a payload with a nonzero code or no data throws the
    // server's message.
    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code()}")
    val payload = resp.body()
    if (payload?.code != 0 || payload.data == null) {
        throw Exception(payload?.msg ?: "写入失败")
    }
    val data = payload.data
    // Mapped the same way as in refreshCloudPrintSettings, so either path yields the same shape.
    return PrintSettings(
        printMethod = data.printMethod,
        printMethods = data.printMethods.map { PrintMethodOption(it.key, it.label) },
        paperSize = data.paperSize,
        paperSizes = data.paperSizes,
        templates = data.templates.map {
            PrintTemplateOption(
                it.key, it.name, it.orientation, it.widthMM, it.heightMM, it.selected
            )
        },
        currentProject = data.currentProject?.toProjectAlbumInfo(),
        pcStatus = data.pcStatus?.toPcPrintStatus(),
    )
}

/**
 * Copies each status field one to one.
 */
private fun CloudPcStatus.toPcPrintStatus(): PcPrintStatus = PcPrintStatus(
    autoAccept = autoAccept,
    boundAlbumId = boundAlbumId,
    boundAlbumName = boundAlbumName,
    busy = busy,
    stage = stage,
    queued = queued,
    ready = ready,
    ts = ts,
)

/**
 * Positional arguments, so their order must follow ProjectAlbumInfo's constructor: name, albumId,
 * albumName, isGeneralProject.
 */
private fun CloudProjectAlbum.toProjectAlbumInfo(): ProjectAlbumInfo = ProjectAlbumInfo(
    name,
    albumId,
    albumName,
    isGeneralProject,
)

fun MainViewModel.setCloudPrintMethod(methodKey: String) {
    // Refused while a cloud sync runs. The local copy is no-op when no cloud settings are loaded
    // yet.
    if (_cloudPrintSettingsSyncing.value) return
    _cloudPrintSettings.value = _cloudPrintSettings.value?.copy(printMethod = methodKey)
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            // A null result (no token) keeps the local value already set.
            val settings = postCloudPrintSettings(printMethod = methodKey)
            if (settings != null) _cloudPrintSettings.value = settings
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure
            throw e
        } catch (e: Exception) {
            // On failure the user gets a toast, and the cloud settings are fetched again so the
            // screen shows the server's state instead of the local change.
            addLog("云端切换打印方式失败: ${e.message}", LogType.ERROR)
            _toastMessage.value = "切换打印方式失败，请检查网络后重试"
            _cloudPrintSettingsSyncing.value = false
            refreshCloudPrintSettings()
        } finally {
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

fun MainViewModel.setCloudPaperSize(size: String) {
    if (_cloudPrintSettingsSyncing.value) return
    // Empty sizes are ignored before any local change.
    if (size.isEmpty()) return
    _cloudPrintSettings.value = _cloudPrintSettings.value?.copy(paperSize = size)
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            val settings = postCloudPrintSettings(paperSize = size)
            if (settings != null) _cloudPrintSettings.value = settings
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure
            throw e
        } catch (e: Exception) {
            addLog("云端切换纸张失败: ${e.message}", LogType.ERROR)
            _toastMessage.value = "切换纸张失败，请检查网络后重试"
            _cloudPrintSettingsSyncing.value = false
            refreshCloudPrintSettings()
        } finally {
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

fun MainViewModel.setCloudPrintTemplate(templateKey: String) {
    if (_cloudPrintSettingsSyncing.value) return
    // Unlike method and paper, the template has no local change; the screen updates only when the
    // server answers.
    if (templateKey.isEmpty()) return
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            val settings = postCloudPrintSettings(templateKey = templateKey)
            if (settings != null) _cloudPrintSettings.value = settings
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure
            throw e
        } catch (e: Exception) {
            addLog("云端切换模板失败: ${e.message}", LogType.ERROR)
            _toastMessage.value = "切换模板失败，请检查网络后重试"
            _cloudPrintSettingsSyncing.value = false
            refreshCloudPrintSettings()
        } finally {
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

/**
 * How long setPrintMethod waits for the computer's reply before it restores the previous method.
 */
private const val PRINT_METHOD_ACK_TIMEOUT_MS = 5_000L

/**
 * 切换打印方式：先乐观更新本地，再等待电脑端回执（5 秒超时），校验回执的 requestId、
 * ack.applied 是否等于期望方式（dyeSub 期望电脑端生效为 nativeSilent）以及 accepted，
 * 确认后用响应里的电脑端真实设置更新本地，否则还原为原来方式。
 */
fun MainViewModel.setPrintMethod(methodKey: String) {
    // 判断条件：未连接或上一次切换还没结束时不发起新请求。
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return

    // dyeSub 时电脑端会 fallback 到 nativeSilent，按预期一致算达成。
    val expected = if (methodKey == "dyeSub") "nativeSilent" else methodKey
    // Saved for restoring. It is null when no settings are loaded, and then no restore happens.
    val before = _printSettings.value?.printMethod
    // 乐观更新本地状态，未获电脑端确认时再还原。
    _printSettings.value = _printSettings.value?.copy(printMethod = methodKey)

    // 方法的功能：设置打印方式（等待电脑端 ack 确认，未确认则还原）。
    // 对外参数：methodKey — 打印方式 key
    // 对外返回值：无
    viewModelScope.launch {
        // 判断条件：进入切换流程，锁按钮。
        _printSettingsSyncing.value = true
        // An 8-character id taken from the start of a random UUID; the reply's ack must echo it.
        val requestId = UUID.randomUUID().toString().substring(0, 8)
        try {
            // 第一步：发送打印方式请求，带 requestId；5 秒内拿不到回执则视为无响应。
            val result = withTimeoutOrNull(PRINT_METHOD_ACK_TIMEOUT_MS) {
                printRepository.setPrintMethod(methodKey, requestId)
            }
            val parsed = result?.let { parsePrintSettings(it) }
            // The ack map sits beside the settings in the same reply.
            val ack = (result?.get("ack") as? Map<*, *>)
            val ackReqId = ack?.get("requestId") as? String
            val applied = ack?.get("applied") as? String
            val accepted = ack?.get("accepted") as? Boolean

            // 判断条件：必须同时满足 ①有回执 ②回执 requestId 匹配 ③applied 等于期望方式 ④accepted=true
            //          才视为电脑端确认。
            val confirmed = parsed != null &&
                ackReqId == requestId &&
                applied == expected &&
                accepted == true

            if (confirmed) {
                // 方法的功能：电脑端已确认生效，用响应更新本地 printSettings。
                _printSettings.value = parsed
                // The label is looked up under the expected key, so choosing dyeSub shows
                // nativeSilent's label, with methodKey as a fallback.
                val label = parsed.printMethods?.firstOrNull { it.key == expected }?.label ?: methodKey
                addLog("打印方式已切换为「$label」（电脑端已确认 req=$requestId）", LogType.SUCCESS)
            } else {
                // 未接受 / 未回执 / applied 不匹配：还原为原来方式，报超时或拒绝。
                if (before != null) _printSettings.value = _printSettings.value?.copy(printMethod = before)
                // The first failing check names the reason. A reply with a matching id but applied
                // "nativePanel" for an expected "nativeSilent" reports the applied method.
                val reason = when {
                    result == null -> "电脑端无响应（5 秒超时）"
                    parsed == null -> "电脑端返回异常"
                    ackReqId != requestId -> "回执号不匹配（$ackReqId）"
                    applied != expected -> "电脑端实际生效为 $applied"
                    else -> "电脑端未接受"
                }
                addLog("切换打印方式未获电脑端确认：$reason，已还原为原来方式", LogType.ERROR)
                _toastMessage.value = "切换未生效：$reason"
            }
        } catch (e: Exception) {
            // Cancellation is rethrown before any restore, so a cancelled switch keeps the local
            // change.
            if (e is CancellationException) throw e
            addLog("切换打印方式异常: ${e.message}", LogType.ERROR)
            if (before != null) _printSettings.value = _printSettings.value?.copy(printMethod = before)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}

/**
 * 切换打印纸张：先乐观更新本地，再以电脑端返回的 printSettings 覆盖。
 */
fun MainViewModel.setPaperSize(size: String) {
    // 判断条件：未连接 / 上一次切换未结束 / 尺寸非法时不发起新请求。
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return
    // A blank size is rejected before any local change.
    if (size.isBlank()) return

    val before = _printSettings.value?.paperSize
    // 乐观更新本地状态，后续按电脑端响应覆盖。
    _printSettings.value = _printSettings.value?.copy(paperSize = size)

    // 方法的功能：设置打印纸张。
    // 对外参数：size — 尺寸 code
    // 对外返回值：无
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            // No timeout wraps this call, unlike setPrintMethod and setPrintTemplate.
            val result = printRepository.setPrintSettings(paperSize = size)
            val parsed = parsePrintSettings(result)
            // 电脑端返回可解析的 printSettings 即视为已确认；否则提示失败。
            if (parsed != null) {
                _printSettings.value = parsed
                addLog("打印纸张已切换为「$size」", LogType.SUCCESS)
            } else {
                // A failed parse restores the previous size, if one was known, and tells the user.
                if (before != null) _printSettings.value = _printSettings.value?.copy(paperSize = before)
                addLog("切换纸张失败，请检查连接", LogType.ERROR)
                _toastMessage.value = "切换纸张失败，请检查连接"
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            addLog("切换纸张异常: ${e.message}", LogType.ERROR)
            if (before != null) _printSettings.value = _printSettings.value?.copy(paperSize = before)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}

/**
 * Logcat tag used by sendDeviceInfoToServer.
 */
private const val TAG = "MainViewModel"

/** 向电脑端下发模板（模板 id + 横竖版），返回电脑端回给的打印设置原始数据。 */
private suspend fun MainViewModel.setPrintTemplateRaw(templateId: String, orientation: String): Map<String, Any>? =
    printRepository.setPrintSettings(templateId = templateId, orientation = orientation)

/**
 * Requires a connection, no sync in progress, and a non-blank id and orientation.
 */
fun MainViewModel.setPrintTemplate(templateId: String, orientation: String) {
    val state = _connectionState.value
    if (!state.isConnected) return
    if (_printSettingsSyncing.value) return
    if (templateId.isBlank() || orientation.isBlank()) return
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            // Waits up to 8 s; a timeout gives null and is handled like a reply that cannot be
            // parsed.
            val rawData = withTimeoutOrNull(8000) {
                setPrintTemplateRaw(templateId, orientation)
            }
            val parsed = rawData?.let { parsePrintSettings(it) }
            if (parsed != null) {
                _printSettings.value = parsed
                // The template is found by id. A missing entry or a blank name falls back to a
                // generic label.
                val selected = parsed.templates.find { it.id == templateId }
                val templateName = selected?.name?.takeIf { it.isNotBlank() } ?: "所选模板"
                // Any orientation other than "landscape" is labelled as portrait.
                val orientationText = if (orientation == "landscape") "横版" else "竖版"
                addLog("已应用${orientationText}合成模板「$templateName」", LogType.SUCCESS)
                _toastMessage.value = "已应用${orientationText}合成模板：$templateName"
            } else {
                addLog("应用合成模板失败，请检查连接", LogType.ERROR)
                _toastMessage.value = "应用合成模板失败，请检查连接"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            addLog("应用合成模板异常: ${e.message}", LogType.ERROR)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}

/**
 * Sends a POST to serverUrl + "/deviceinfo" on IO with 5 s connect and read timeouts. Failures are
 * only logged.
 */
suspend fun MainViewModel.sendDeviceInfoToServer(serverUrl: String) {
    withContext(Dispatchers.IO) {
        try {
            val deviceName = DeviceUtil.getDeviceName()
            val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
            val url = "$serverUrl/deviceinfo"
            // The device name also goes in a header, next to the JSON body.
            val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Device-Name", deviceName)
                setRequestProperty("X-Device-Model", "Android")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }
            // Built with JSONObject so quotes or backslashes in the device name stay escaped
            val body = JSONObject()
                .put("deviceName", deviceName)
                .put("androidId", androidId)
                .toString()
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode completes the exchange; the code is only logged.
                val responseCode = conn.responseCode
                android.util.Log.d(TAG, "Device info sent, response: $responseCode")
            } finally {
                // The connection is closed in finally, even when the write throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to send device info: ${e.message}")
        }
    }
}

/**
 * A failed result is ignored without a log. The status is only logged, and missing canUseFeatures
 * counts as true.
 */
suspend fun MainViewModel.checkMemberStatus() {
    try {
        val result = printRepository.memberStatus()
        if (result.isSuccess) {
            val info = result.getOrNull() ?: return
            val canUse = info["canUseFeatures"] as? Boolean ?: true
            if (canUse) {
                val type = info["membershipType"] as? String ?: "未知"
                addLog("电脑端会员验证通过: $type", LogType.INFO)
            } else {
                val isExpired = info["isExpired"] as? Boolean ?: false
                addLog("电脑端会员状态: ${if (isExpired) "会员已到期" else "电脑端未登录会员"}（安卓端不限制，仅记录）", LogType.INFO)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        addLog("会员状态查询失败: ${e.message}", LogType.WARNING)
    }
}

fun MainViewModel.disconnect() {
    // The computer link's jobs are cancelled first so that no refresh or reconnect restores state
    // after the reset below.
    connectJob?.cancel()
    connectJob = null
    stopAutoRefresh()
    stopAutoReconnect()
    cameraConnectJob?.cancel()
    cameraConnectJob = null
    wasDisconnected = true
    updateKeepAlive()
    // The computer is told only when a server URL is set. The notice runs in its own coroutine and
    // is not awaited.
    if (_connectionState.value.serverUrl.isNotBlank()) {
        viewModelScope.launch {
            printRepository.notifyDisconnect()
        }
    }
    // A default ConnectionState marks the view model as disconnected with no URL.
    _connectionState.value = ConnectionState()
    _isLoading.value = false
    _isConnecting.value = false
    _isPreloading.value = false
    consecutiveFailCount = 0
    // Clears the record of files printed in this session.
    clearSessionPrintedServerFileNames()
    addLog("已断开连接", LogType.INFO)
    _toastMessage.value = "已断开连接"
}

fun MainViewModel.updateKeepAlive() {
    // An active upload or PhotoUploadKeepAlive.needed keeps the service on by themselves; FTP, USB
    // or a computer link count only when background running is enabled.
    val shouldRun = _photoUploadActive.value
        || PhotoUploadKeepAlive.needed
        || (_backgroundRunEnabled.value && (
            _ftpCameraEnabled.value
                || _usbConnectionMode.value != UsbConnectionMode.OFF
                || _connectionState.value.isConnected
        ))
    if (shouldRun) {
        // The service and the camera wake lock always change together.
        BackgroundService.start(getApplication<Application>())
        acquireCameraWakeLock()
    } else {
        BackgroundService.stop(getApplication<Application>())
        releaseCameraWakeLock()
    }
}

fun MainViewModel.startAutoReconnect() {
    // Any earlier reconnect job is stopped first, so only one runs.
    stopAutoReconnect()
    reconnectJob = viewModelScope.launch {
        val url = _connectionState.value.serverUrl
        // Without a saved URL there is nothing to reconnect to.
        if (url.isBlank()) return@launch
        addLog("自动重连中...", LogType.INFO)
        delay(3000)
        var ping = connectionRepository.ping(url)
        // A ping of 0 or less counts as failure. It retries every 3 s with no limit until it
        // succeeds or the job is cancelled.
        while (ping <= 0) {
            delay(3000)
            ping = connectionRepository.ping(url)
        }
        // 重连成功
        connectJob?.cancel()
        connectJob = null
        _connectionState.value = ConnectionState(true, ping, url)
        consecutiveFailCount = 0
        addLog("自动重连成功", LogType.SUCCESS)
        // The total is loaded first, because the filter and the preview steps depend on it.
        loadTotalPhotosSync()
        if (_totalPhotos.value > 0) _photoFilter.value = MainViewModel.PhotoFilter.ALL
        loadComputerSkippedFiles()
        if (_totalPhotos.value > 0) {
            preloadInitial()
            loadPreview(0, false, false)
        }
        startAutoRefresh()
        syncPrintModeFromServer()
        refreshPrintSettings()
        // The background service is started after reconnecting, whatever the keep-alive settings
        // say.
        BackgroundService.start(getApplication())
    }
}

fun MainViewModel.stopAutoReconnect() {
    reconnectJob?.cancel()
    reconnectJob = null
}

fun MainViewModel.stopAutoRefresh() {
    autoRefreshJob?.cancel()
    autoRefreshJob = null
}

/**
 * Turns a network exception into a Chinese hint for the user.
 */
fun friendlyNetworkError(e: Throwable): String {
    val raw = e.message
    // Messages that already contain CJK text are shown as they are
    if (!raw.isNullOrBlank() && raw.any { it.code in 0x4E00..0x9FFF }) return raw
    val msg = (raw ?: "").lowercase()
    // The exception type is checked before the message text.
    return when (e) {
        is SocketTimeoutException -> "连接超时，请检查手机与电脑是否在同一网络"
        is ConnectException -> "无法连接电脑，请确认电脑端软件已打开、手机与电脑在同一网络"
        is NoRouteToHostException -> "无法访问电脑，请检查网络连接"
        is UnknownHostException -> "找不到电脑，请检查网络连接"
        else -> when {
            // The message checks run in order and the first match wins: "Read timed out" gives the
            // timeout hint, and "Broken pipe" gives network unavailable.
            msg.contains("timeout") || msg.contains("timed out") -> "连接超时，请检查手机与电脑是否在同一网络"
            msg.contains("failed to connect") || msg.contains("connection refused") || msg.contains("connect") -> "无法连接电脑，请确认电脑端软件已打开、手机与电脑在同一网络"
            msg.contains("no route") || msg.contains("unreachable") -> "网络不可用，请检查手机网络连接"
            msg.contains("not connected") || msg.contains("socket") || msg.contains("broken pipe") -> "网络不可用，请检查手机网络连接"
            else -> "网络异常，请稍后重试"
        }
    }
}
