package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.model.LogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

fun MainViewModel.notifyMacPrintMode(quiet: Boolean, oldValue: Boolean) {
    viewModelScope.launch {
        try {
            val ok = printRepository.setPrintMode(quiet)
            if (!ok) {
                addLog("打印模式同步失败，请检查与电脑端的连接", LogType.ERROR)
                _toastMessage.value = "打印模式同步失败，请检查连接"
            } else {
                addLog("打印模式已切换为${if (quiet) "安静打印" else "面板打印"}", LogType.SUCCESS)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop; the finally block still resets the
            // syncing flag.
            throw e
        } catch (e: Exception) {
            addLog("打印模式同步异常: ${e.message}", LogType.ERROR)
            _toastMessage.value = "打印模式同步异常：${friendlyConnectionError(e)}"
        } finally {
            _isPrintModeSyncing.value = false
        }
    }
}


fun MainViewModel.setConnecting(value: Boolean) {
    _isConnecting.value = value
}


// ---- 消息提示 ----

fun MainViewModel.showToast(message: String) {
    _toastMessage.value = message
}


fun MainViewModel.clearToastMessage() {
    _toastMessage.value = null
}


// ---- USB权限管理 ----

fun MainViewModel.friendlyConnectionError(e: Throwable): String = friendlyNetworkError(e)


fun MainViewModel.onUsbPermissionResult(granted: Boolean) {
    // Clearing after completion makes a repeated callback for the same request do nothing.
    permissionResult?.complete(granted)
    permissionResult = null
    if (granted) {
        addLog("USB权限已授予", LogType.SUCCESS)
    }
}


fun MainViewModel.hasCameraPermission(cameraManager: CameraManager, camera: DiscoveredCamera): Boolean {
    // A manager that is not a CameraUsbPermissionHost always counts as lacking permission.
    return (cameraManager as? CameraUsbPermissionHost)?.hasUsbPermission(camera) ?: false
}


suspend fun MainViewModel.requestUsbPermissionAndWait(
    activity: MainActivity,
    camera: DiscoveredCamera,
    cameraManager: CameraManager
): Boolean {
    if (hasCameraPermission(cameraManager, camera)) {
        addLog("USB权限已就绪(系统已授权)", LogType.SUCCESS)
        return true
    }

    val maxRetries = 5
    var attempt = 0

    while (attempt < maxRetries) {
        attempt++
        permissionResult?.complete(false)
        // Any waiter from an earlier attempt was already completed with false, so the new deferred
        // alone receives the next callback.
        val deferred = CompletableDeferred<Boolean>()
        permissionResult = deferred

        addLog("请求USB权限 (第 $attempt/$maxRetries 次)...", LogType.INFO)
        activity.doRequestPermission(camera)

        // TimeoutCancellationException is itself a CancellationException, so it must be caught
        // first; otherwise the next branch would rethrow the timeout and end the whole request.
        val granted = try {
            withTimeout(10000L) {
                deferred.await()
            }
        } catch (_: TimeoutCancellationException) {
            addLog("权限请求超时(10秒无响应)", LogType.WARNING)
            false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            addLog("权限请求超时(10秒无响应)", LogType.WARNING)
            false
        }

        if (granted) {
            return true
        }

        // The permission callback may report failure although access was actually granted
        if (hasCameraPermission(cameraManager, camera)) {
            addLog("系统回调异常但实际有权限(Flyme bug)，继续连接", LogType.SUCCESS)
            return true
        }

        // The last attempt returns without delay, so the worst case is 5 × 10 s of waiting plus 4
        // × 200 ms, about 50.8 s.
        if (attempt >= maxRetries) {
            addLog("权限申请达到最大重试次数($maxRetries)", LogType.ERROR)
            return false
        }

        addLog("权限未获得，200ms后重新申请...", LogType.WARNING)
        delay(200)
    }

    return false
}
