package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraRoute
import com.torvotra.instantprint.data.camera.CameraRoutePolicy
import com.torvotra.instantprint.data.camera.ReconnectBackoff
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.util.CrashLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动扫描USB相机、申请权限并连接。连接成功后退出扫描循环；失败按退避策略重试。
 */
fun MainViewModel.autoRequestUsbPermission(activity: MainActivity) {
    // Held weakly so the ViewModel does not keep the Activity alive after it is destroyed.
    lastActivityRef = WeakReference(activity)
    // FTP 相机开启或 FTP 服务运行时不扫描 USB
    if (ftpCameraEnabled.value || ftpServerRunning.value) {
        return
    }
    if (_usbConnectionMode.value == UsbConnectionMode.OFF) {
        addLog("USB相机连接已关闭，跳过权限申请", LogType.INFO)
        return
    }
    if (_cameraConnected.value) {
        return
    }
    // 已有扫描/连接任务在运行，避免重复
    if (cameraConnectJob?.isActive == true) {
        addLog("扫描/连接任务已在运行，跳过重复启动", LogType.INFO)
        return
    }
    // An active job has already returned above, so this only cancels a job that has finished or
    // been cancelled.
    cameraConnectJob?.cancel()
    cameraConnectJob = viewModelScope.launch {
        delay(300)

        addLog("开始自动扫描USB相机...", LogType.INFO)

        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        val devices = withContext(Dispatchers.IO) { usbManager.deviceList }
        android.util.Log.i("USB诊断", "系统USB设备总数: ${devices.size}")
        if (devices.isEmpty()) {
            android.util.Log.w("USB诊断", "USB设备列表为空！请检查：")
            android.util.Log.w("USB诊断", "  1. 相机USB模式是否设为MTP/PTP（不是大容量存储）")
            android.util.Log.w("USB诊断", "  2. 是否使用OTG线（不是普通充电线）")
            android.util.Log.w("USB诊断", "  3. 手机OTG功能是否开启")
        } else {
            for ((index, device) in devices.values.withIndex()) {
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

        var consecutiveFailures = 0
        // MTP 模式下“有USB设备却扫不到相机”的连续轮数，达到上限即回落到品牌 PTP
        var mtpEmptyScans = 0
        var lastConnectError: String? = null
        val mtpEmptyScanLimit = 3

        while (isActive) {
            // 循环保护：捕获循环内任何异常并退避，不让异常逃出循环
            val loopStartMs = System.currentTimeMillis()
            // Each round runs inside this try. A CancellationException is rethrown so cancelling
            // the job ends the loop. Any other throwable is logged and counted as a failure, then
            // the loop waits a backoff delay and continues.
            try {
                if (_cameraConnected.value) {
                    // 已经连接成功了，退出循环
                    addLog("相机已连接，退出扫描循环", LogType.SUCCESS)
                    endCameraConnecting()
                    break
                }

                val cameraManager = cameraTransferRepository.cameraManager
                if (cameraManager == null) {
                    addLog("CameraManager未初始化", LogType.ERROR)
                    endCameraConnecting()
                    break
                }

                // 扫描USB相机
                _isScanning.value = true
                // A failed scan becomes an empty list, so it is handled the same as "no camera
                // found".
                val cameras = withContext(Dispatchers.IO) { cameraManager.scanForCameras() }
                    .getOrDefault(emptyList())
                _isScanning.value = false

                if (cameras.isNotEmpty()) {
                    // Only the first camera found is connected in each round.
                    val camera = cameras.first()
                    _cameraDiscovered.value = cameras
                    addLog("发现相机: ${camera.name}（品牌=${camera.brand}）", LogType.SUCCESS)

                    // 申请USB权限并等待授权
                    val hasPermission = requestUsbPermissionAndWait(activity, camera, cameraManager)
                    // A denied permission waits 3 s and rescans. It does not add to
                    // consecutiveFailures, so it never moves the backoff out of the fast phase.
                    if (!hasPermission) {
                        addLog("USB权限未获得，3秒后重新扫描...", LogType.WARNING)
                        delay(3000)
                        continue
                    }

                    // 自动选择对应品牌适配器
                    cameraTransferRepository.switchToBrand(camera.brand)
                    setupCameraAutoTransfer()
                    addLog("已切换到 ${camera.brand} 相机管理器", LogType.INFO)
                    // Read the manager again because switchToBrand may replace the instance that
                    // was scanned with.
                    val connectManager = cameraTransferRepository.cameraManager
                    if (connectManager == null) {
                        addLog("切换管理器后获取实例失败", LogType.ERROR)
                        delay(3000)
                        continue
                    }

                    // 连接相机
                    addLog("正在连接相机: ${camera.name}...", LogType.INFO)
                    beginCameraConnecting()
                    // 仅UI提示：把会话建立事件转成实时文案
                    connectManager.setConnectionTierListener { tier ->
                        if (tier.isConnected && !_cameraSessionUp.value) {
                            _cameraSessionUp.value = true
                            addLog("相机已连上（PTP 会话已建立），正在完成初始化…", LogType.INFO)
                        }
                    }
                    // The finally removes both listeners even when connectToCamera throws or the
                    // job is cancelled, so they do not outlive this attempt.
                    val result = try {
                        // 握手进度提示
                        connectManager.setConnectionHintListener { hint -> _cameraConnectHint.value = hint }
                        connectManager.connectToCamera(camera)
                    } finally {
                        runCatching { connectManager.setConnectionTierListener(null) }
                        runCatching { connectManager.setConnectionHintListener(null) }
                    }

                    if (result.isSuccess) {
                        _cameraConnected.value = true
                        endCameraConnecting()
                        addLog("相机连接成功", LogType.SUCCESS)
                        // 尼康 USB 供电提示：仅连上尼康时提示一次（持久标记）
                        val connectedBrand = connectManager.connectionState.value.connectedCamera?.brand
                        if (connectedBrand == CameraBrand.NIKON) {
                            val store = LocalStorage(getApplication())
                            if (!store.isNikonUsbPowerHintShown()) {
                                // The flag is marked before the hint is shown, so the hint appears
                                // at most once even if showing it fails.
                                store.markNikonUsbPowerHintShown()
                                showNikonUsbPowerHint()
                            }
                        }
                        // Every mode except MTP counts as remote shooting here.
                        val remoteShoot = cameraTransferRepository.connectionMode != UsbConnectionMode.MTP
                        // 仅浏览型传输层暴露 CameraBrowseCapability
                        val browse = connectManager as? CameraBrowseCapability
                        // 一次性消费相册意图
                        val pendingAlbumId = pendingAlbumCameraReadPool
                        // Cleared before the branches run, so the album intent is used once. If a
                        // different album is now active, it is dropped with no action.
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
                            // A stored slot of 0 or less becomes null, which means no slot.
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
                                // The prompt is raised only when there is at least one item to
                                // download. The preview loads in the background at the same time.
                                if (n > 0) {
                                    launch(Dispatchers.IO) { preloadCameraReadPreview(browse) }
                                    _cameraReadPrompt.value = n
                                }
                            }
                        }
                        break // 连接成功，退出扫描循环
                    } else {
                        _cameraConnected.value = false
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
                            // After the fallback, the mode is no longer MTP, so this branch cannot
                            // fire again in the same run. Switching to UNKNOWN makes the next
                            // round scan under the new mode. runCatching keeps a failing switch
                            // out of the outer catch.
                            cameraTransferRepository.connectionMode = UsbConnectionMode.REMOTE_SHOOT
                            _usbConnectionMode.value = UsbConnectionMode.REMOTE_SHOOT
                            runCatching { cameraTransferRepository.switchToBrand(CameraBrand.UNKNOWN) }
                        }
                        val runMs = System.currentTimeMillis() - loopStartMs
                        val backoffMs = ReconnectBackoff.effectiveDelayFor(consecutiveFailures, runMs)
                        // Under 600 ms, the attempt most likely failed immediately. The log shows
                        // the minimum gap that is added so the loop does not spin.
                        if (runMs < 600L) {
                            addLog("本轮仅耗时 ${runMs}ms（疑似立刻失败），已垫最小间隔 ${backoffMs}ms 防热循环", LogType.WARNING)
                        }
                        if (ReconnectBackoff.isFastPhase(consecutiveFailures)) {
                            addLog("连接失败第 $consecutiveFailures/${ReconnectBackoff.FAST_ATTEMPTS} 次（快速重连，等 ${backoffMs}ms）", LogType.INFO)
                        } else if (consecutiveFailures == ReconnectBackoff.FAST_ATTEMPTS + 1) {
                            addLog("快速重连 ${ReconnectBackoff.FAST_ATTEMPTS} 次未果，改为退避重试（最长 30 秒一次）", LogType.WARNING)
                        }
                        try {
                            // A disconnect error is ignored so it cannot stop the next retry.
                            connectManager.disconnect()
                        } catch (e: Exception) {
                            // 断开失败不影响下一轮重试
                        }
                        if (backoffMs > 0L) {
                            delay(backoffMs)
                        }
                        continue
                    }
                }

                // 没发现相机：MTP 模式下有USB设备却连续扫不到相机时，回落到品牌 PTP
                if (cameraTransferRepository.connectionMode == UsbConnectionMode.MTP) {
                    val systemUsb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as? UsbManager
                    // mtpEmptyScans counts consecutive rounds where USB devices exist but no
                    // camera is found. A round with no USB device at all resets the count.
                    val hasUsbDevice = systemUsb?.deviceList?.isNotEmpty() == true
                    if (!hasUsbDevice) {
                        mtpEmptyScans = 0
                    } else if (++mtpEmptyScans >= mtpEmptyScanLimit) {
                        addLog("MTP 模式枚举不到相机（相机端可能停在「电脑遥控」）→ 回落到品牌 PTP 方式重试", LogType.WARNING)
                        cameraTransferRepository.connectionMode = UsbConnectionMode.REMOTE_SHOOT
                        _usbConnectionMode.value = UsbConnectionMode.REMOTE_SHOOT
                        mtpEmptyScans = 0
                        runCatching { cameraTransferRepository.switchToBrand(CameraBrand.UNKNOWN) }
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
                addLog("扫描循环异常（已兜底，不会闪退）: ${t.javaClass.simpleName}: ${t.message}", LogType.ERROR)
                try {
                    CrashLogger.recordFatal(getApplication(), "autoRequestUsbPermission循环", t)
                } catch (ignored: Throwable) {
                }
                // Loop exceptions add to the same failure count, so repeated crashes also back off
                // longer each time.
                consecutiveFailures++
                delay(ReconnectBackoff.effectiveDelayFor(consecutiveFailures, runMs))
            }
        }
    }
}
