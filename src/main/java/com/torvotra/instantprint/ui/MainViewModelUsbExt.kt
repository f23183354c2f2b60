/*
 * Reacts to USB attach and detach, to return to foreground, to remote capture and to camera hints.
 * USB events are debounced through usbStabilizer, and only the coroutine that opened a window
 * settles it, by requesting permission, keeping the link or tearing it down. The foreground and
 * capture paths both use cameraTransferRepository.cameraManager, and several outcomes fall back to
 * autoRequestUsbPermission to reconnect. lastActivityRef is refreshed as a weak reference on each
 * USB and foreground event.
 */
package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.RecoveryPolicy
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

// ==================== USB 插拔、回前台、相机提示 ====================

/**
 * USB 插入/拔出事件（广播或 onNewIntent）。事件先进稳定窗口 [MainViewModel.usbStabilizer]，
 * 窗口到期后只按最后一个意图处置一次：插入 → 申请权限并连接；拔出 → 相机确已离开总线才拆链。
 */
fun MainViewModel.onUsbEvent(attached: Boolean, deviceKey: String?, source: String, activity: MainActivity) {
    lastActivityRef = WeakReference(activity)
    addLog("USB ${if (attached) "插入" else "拔出"}（$source）：${deviceKey ?: "未知设备"}", LogType.INFO)
    val ack = usbStabilizer.onEvent(attached, deviceKey)
    // 同一窗口内的后续事件只改写最终意图，不另排到期任务
    if (!ack.windowOpened) return
    // After windowMs, settle returns the final intent for this window id, or null, in which case
    // nothing is done.
    usbStabilizeJob = viewModelScope.launch {
        delay(usbStabilizer.windowMs)
        val decision = usbStabilizer.settle(ack.windowId) ?: return@launch
        if (decision.attached) {
            // An attach cancels any pending detach teardown, so a quick replug does not finish
            // disconnecting.
            usbDetachCleanupJob?.cancel()
            usbDetachCleanupJob = null
            // Permission is requested only when USB mode is on and no camera is connected, so a
            // repeated attach does not reconnect a live camera.
            if (_usbConnectionMode.value != UsbConnectionMode.OFF && !_cameraConnected.value) {
                autoRequestUsbPermission(activity)
            }
        } else if (isCameraStillOnBus(activity)) {
            addLog("USB 拔出事件后相机仍在总线上，按抖动处理，保持连接", LogType.INFO)
        } else if (_cameraConnected.value || _cameraConnecting.value) {
            addLog("相机已拔出，释放相机连接", LogType.WARNING)
            stopCameraConnection()
            // The teardown job is kept so a later attach can cancel it.
            usbDetachCleanupJob = cameraTeardownJob
        }
    }
}

/** 回到前台：让相机管理器做健康自检，按结果重连（登录态恢复由 MainActivity 另行调用）。 */
fun MainViewModel.onAppReturnToForeground(activity: MainActivity) {
    lastActivityRef = WeakReference(activity)
    // Nothing is done when USB mode is off or the FTP camera path is enabled.
    if (_usbConnectionMode.value == UsbConnectionMode.OFF || _ftpCameraEnabled.value) return
    val manager = cameraTransferRepository.cameraManager ?: return
    viewModelScope.launch {
        val outcome = try {
            // connectInFlight tells the manager whether a connect job is already running.
            manager.onAppReturnToForeground(connectInFlight = cameraConnectJob?.isActive == true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any non-cancel exception maps to REBUILD_FAILED, so the rescan branch below handles
            // it.
            RecoveryPolicy.Outcome.REBUILD_FAILED
        }
        when (outcome) {
            RecoveryPolicy.Outcome.REBUILT -> addLog("回前台：相机连接已重建", LogType.SUCCESS)
            RecoveryPolicy.Outcome.REPAIRED_POLLING -> addLog("回前台：已补启相机照片检测", LogType.INFO)
            RecoveryPolicy.Outcome.REBUILD_FAILED -> {
                addLog("回前台：相机连接重建失败，重新扫描", LogType.WARNING)
                // The connected flag is cleared before the rescan so the UI and later checks no
                // longer treat the camera as live.
                _cameraConnected.value = false
                autoRequestUsbPermission(activity)
            }
            RecoveryPolicy.Outcome.DEFERRED_TO_PERMISSION -> autoRequestUsbPermission(activity)
            // SKIPPED triggers a rescan only when no camera is connected.
            RecoveryPolicy.Outcome.SKIPPED -> if (!_cameraConnected.value) autoRequestUsbPermission(activity)
        }
    }
}

/** 遥控拍一张：25 秒内相机没出片算超时；不经回调送片的相机，拍到的照片在这里入列表。 */
fun MainViewModel.capturePhoto() {
    // This is a re-entry guard: a second tap while a capture is running returns.
    if (_isCapturing.value) return
    val manager = cameraTransferRepository.cameraManager
    if (!_cameraConnected.value || manager == null) {
        _toastMessage.value = "相机未连接"
        return
    }
    _isCapturing.value = true
    viewModelScope.launch {
        try {
            // A null result from captureWithTimeout means the 25-second limit passed, and a
            // non-null one carries success or failure.
            val result = withContext(Dispatchers.IO) { captureWithTimeout(manager) }
            when {
                result == null -> {
                    addLog("拍摄超时：25 秒内相机未返回照片", LogType.WARNING)
                    _toastMessage.value = "拍摄超时，请重试"
                }
                result.isSuccess -> {
                    val photo = result.getOrThrow()
                    addLog("拍摄成功: ${photo.name}", LogType.SUCCESS)
                    // Managers that implement CameraPhotoCallbackHost deliver the photo
                    // themselves. Only the others have it added here.
                    if (manager !is CameraPhotoCallbackHost) onPhotoReceived(photo, true)
                }
                else -> {
                    addLog("拍摄失败: ${result.exceptionOrNull()?.message}", LogType.ERROR)
                    _toastMessage.value = "拍摄失败"
                }
            }
        } finally {
            _isCapturing.value = false
            // The live-view hint is cleared on every outcome, including timeout and failure.
            _liveViewHint.value = null
        }
    }
}

/** 尼康 USB 供电提示（每台设备只提示一次，由调用方记标记）。 */
internal fun MainViewModel.showNikonUsbPowerHint() {
    val hint = "尼康相机：连接期间请关闭相机自动关机，电量不足时 USB 可能断开"
    addLog(hint, LogType.INFO)
    _toastMessage.value = hint
}

/** 尼康部分机型读不到星标：首次遇到时提示一次。 */
internal fun MainViewModel.showNikonMarkUnsupportedHintIfNeeded() {
    // The flag is stored before the hint is shown, so it appears at most once per localStorage.
    if (localStorage.isNikonMarkUnsupportedHintShown()) return
    localStorage.markNikonMarkUnsupportedHintShown()
    val hint = "部分尼康机型不支持通过 USB 读取星标，请改用「自动读取」或「手动读取」"
    addLog(hint, LogType.INFO)
    _toastMessage.value = hint
}

/** 「以后不再询问」时，连上相机后按上次保存的读取方式自动读取一次（手动读取不自动进行）。 */
internal suspend fun launchCameraReadAutoCopy(
    browse: CameraBrowseCapability,
    store: LocalStorage,
    slot: Int?,
    model: MainViewModel,
    albumId: Int?,
) {
    val mode = store.getCameraReadMode()
    // Manual mode never reads automatically. The identity check also stops the read if browse is
    // no longer the view model's current browse manager.
    if (mode == "manual" || model.browseManager() !== browse) return
    model.addLog("已设为不再询问：自动读取相机照片（${if (albumId != null) "相册 $albumId" else "打印页"}）", LogType.INFO)
    // handleCameraReadChoice runs on Main. Its callbacks are no-ops because nothing here waits on
    // status or completion, and a null slot becomes 0.
    withContext(Dispatchers.Main) {
        model.handleCameraReadChoice(
            mode = mode,
            dontAskAgain = true,
            onStatus = {},
            onDone = { _, _ -> },
            scanCount = store.getCameraScanCount(),
            slot = slot ?: 0,
        )
    }
}

/** 读取提示弹出前，预先取相机的卡槽列表作为卡槽选项。 */
internal suspend fun MainViewModel.preloadCameraReadPreview(browse: CameraBrowseCapability) {
    val storages = try {
        // endBrowse runs in finally even when beginBrowse or browseStorages throws. Any non-cancel
        // error yields an empty slot list.
        browse.beginBrowse()
        browse.browseStorages()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    } finally {
        browse.endBrowse()
    }
    // Only the second element of each pair is kept, and blank labels are dropped.
    _cameraReadSlotOptions.value = storages.map { it.second }.filter { it.isNotBlank() }
}
