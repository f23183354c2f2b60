/*
 * Connects the app to the desktop print server, obtains USB permission for a camera, holds a
 * camera wake lock and polls the server in the background, all as extensions that share
 * MainViewModel's state. connect saves the URL, points the repositories at it and tests it with
 * retries. On success it starts startAutoRefresh, which polls every 3 s, follows the server's
 * version counter to resync the photo list, and after repeated failures marks the link down and
 * calls startAutoReconnect. requestUsbPermissionAndWait parks a CompletableDeferred in
 * permissionResult, and onUsbPermissionResult completes it when the system answers.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.service.BackgroundService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Sends the new mode to the computer and restores oldValue in _printMode if the server does not
 * confirm it or the call throws. The finally block clears _isPrintModeSyncing on every outcome,
 * cancellation included.
 */
fun MainViewModel.notifyMacPrintMode(quiet: Boolean, oldValue: Boolean) {
    viewModelScope.launch {
        try {
            val ok = printRepository.setPrintMode(quiet)
            if (!ok) {
                // 电脑端未确认：界面退回切换前的模式
                _printMode.value = oldValue
                addLog("打印模式同步失败，请检查与电脑端的连接", LogType.ERROR)
                _toastMessage.value = "打印模式同步失败，请检查连接"
            } else {
                addLog("打印模式已切换为${if (quiet) "安静打印" else "面板打印"}", LogType.SUCCESS)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler, so a cancelled scope neither
            // reverts the mode nor shows a sync error.
            throw e
        } catch (e: Exception) {
            _printMode.value = oldValue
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


/**
 * Completes the waiter left by requestUsbPermissionAndWait, if any, and drops the reference so a
 * late second callback finds nothing to complete.
 */
fun MainViewModel.onUsbPermissionResult(granted: Boolean) {
    permissionResult?.complete(granted)
    permissionResult = null
    if (granted) {
        addLog("USB权限已授予", LogType.SUCCESS)
    }
}


fun MainViewModel.hasCameraPermission(cameraManager: CameraManager, camera: DiscoveredCamera): Boolean {
    // Answers false whenever the camera manager does not implement CameraUsbPermissionHost, so
    // such managers always go through the request loop.
    return (cameraManager as? CameraUsbPermissionHost)?.hasUsbPermission(camera) ?: false
}


/**
 * Makes at most 5 requests, each waiting up to 10 s for onUsbPermissionResult, with 200 ms between
 * tries, so the worst case is about 5 × 10 s + 4 × 0.2 s = 50.8 s. After each failed answer it
 * checks the real permission state before asking again.
 */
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
        // Any earlier waiter has just been completed with false so it cannot hang. A fresh
        // deferred is then installed before the request fires, so a fast callback has something to
        // complete.
        val deferred = CompletableDeferred<Boolean>()
        permissionResult = deferred

        addLog("请求USB权限 (第 $attempt/$maxRetries 次)...", LogType.INFO)
        activity.doRequestPermission(camera)

        // TimeoutCancellationException is a subclass of CancellationException, so it must be
        // caught first. Otherwise a timeout would escape and abort the caller instead of moving on
        // to the next attempt.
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

        if (attempt >= maxRetries) {
            addLog("权限申请达到最大重试次数($maxRetries)", LogType.ERROR)
            return false
        }

        addLog("权限未获得，200ms后重新申请...", LogType.WARNING)
        delay(200)
    }

    return false
}

/**
 * Retry waits grow linearly with the zero-based attempt. Attempt 0 waits 1000 ms, then 1500, 2000
 * and 2500 ms, and there is no wait after the fifth, last failure.
 */
private const val INTERNAL_CONNECT_MAX_ATTEMPTS = 5
private const val CONNECT_RETRY_BASE_MS = 1000L
private const val CONNECT_RETRY_INCREMENT_MS = 500L

/**
 * 连接到服务器。连接失败时自动重试，最多尝试 5 次（间隔线性增长：1s, 1.5s, 2s, 2.5s）。
 * 若已有连接任务进行中，会取消旧任务并重新开始。
 */
fun MainViewModel.connect(serverUrl: String) {
    // Cancelling the previous job and stopping auto-reconnect first keeps two connection flows
    // from writing _connectionState at the same time.
    connectJob?.cancel()
    connectJob = null
    stopAutoReconnect()
    _isConnecting.value = true
    connectJob = viewModelScope.launch {
        try {
            _isLoading.value = true
            addLog("🔗 开始连接: $serverUrl", LogType.INFO)
            // The URL is stored and given to both repositories before the first test, so even a
            // failed connect leaves them pointed at the new address.
            connectionRepository.saveServerUrl(serverUrl)
            printRepository.updateBaseUrl(serverUrl)
            cameraTransferRepository.updateBaseUrl(serverUrl)

            var lastException: Throwable? = null
            var connected = false

            // 内部重试：最多 5 次，间隔线性增长（1s, 1.5s, 2s, 2.5s）
            for (attempt in 0 until INTERNAL_CONNECT_MAX_ATTEMPTS) {
                val result = connectionRepository.testConnection(serverUrl)
                // fold is inline, so the suspending delay and the other suspending calls can run
                // inside its lambdas.
                result.fold(
                    onSuccess = { latencyMs ->
                        // 已连接或服务器地址变化时标记 wasDisconnected
                        val wasPreviouslyConnected = _connectionState.value.isConnected
                        val isReconnect = wasPreviouslyConnected || _connectionState.value.serverUrl != serverUrl
                        if (isReconnect) {
                            // Once this flag is set, the polling loop clears it and logs a
                            // recovery on its first tick with a non-zero total. A first connect
                            // whose URL differs from the stored state also counts here.
                            wasDisconnected = true
                        }
                        // 立即更新中间态，让 UI 尽早显示"已连接"
                        _connectionState.value = ConnectionState(
                            isConnected = true,
                            ping = latencyMs.toInt(),
                            serverUrl = serverUrl,
                            computerName = _connectionState.value.computerName
                        )
                        addLog(
                            "已连接到服务器（第 ${attempt + 1} 次尝试）",
                            type = LogType.SUCCESS
                        )
                        _toastMessage.value = "已连接到电脑"

                        // 连接成功后立即发送设备信息
                        sendDeviceInfoToServer(serverUrl)
                        checkMemberStatus()
                        loadComputerSkippedFiles()
                        loadTotalPhotosSync()
                        // 有照片时切换到「全部」
                        if (_totalPhotos.value > 0) {
                            _photoFilter.value = MainViewModel.PhotoFilter.ALL
                        }
                        syncPrintModeFromServer()
                        connected = true
                    },
                    onFailure = { e ->
                        lastException = e
                        val isLast = attempt >= INTERNAL_CONNECT_MAX_ATTEMPTS - 1
                        if (!isLast) {
                            val delayMs = CONNECT_RETRY_BASE_MS + attempt * CONNECT_RETRY_INCREMENT_MS
                            addLog("连接失败（第 ${attempt + 1}/${INTERNAL_CONNECT_MAX_ATTEMPTS} 次）：${e.message}，${delayMs / 1000.0}秒后重试...", type = LogType.WARNING)
                            delay(delayMs)
                        } else {
                            addLog("连接失败: ${e.message}", type = LogType.ERROR)
                            _toastMessage.value = friendlyConnectionError(e)
                        }
                    }
                )
                // connected is set inside the success lambda, so this is the only exit from the
                // retry loop before it runs out of attempts.
                if (connected) break
            }

            if (connected) {
                // 重新拉取打印设置
                refreshPrintSettings()

                // 刷新图片
                preloadInitial()
                // Only the change of value matters: bumping the counter makes collectors of
                // _refreshTrigger reload even though the photos may be the same.
                _refreshTrigger.value++
                // 启动连接成功后的定时刷新
                startAutoRefresh()
                // 启动后台服务
                BackgroundService.start(getApplication())
                refreshFaceCountMap()
            } else {
                // A new state drops ping and computerName. _errorMessage stays null only if no
                // attempt failed with an exception.
                _connectionState.value = ConnectionState(
                    isConnected = false,
                    serverUrl = serverUrl
                )
                _errorMessage.value = lastException?.let { friendlyNetworkError(it) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unexpected errors mark the link down and log it but set no toast or error message.
            addLog("连接过程异常: ${e.message}", type = LogType.ERROR)
            _connectionState.value = ConnectionState(
                isConnected = false, serverUrl = serverUrl
            )
        } finally {
            // This also runs when the job is cancelled by a newer connect call.
            _isLoading.value = false
            _isConnecting.value = false
        }
    }
}

/**
 * The lock is created once and is not reference-counted, so repeated acquires are undone by a
 * single release. acquire() takes no timeout, so the lock stays held until releaseCameraWakeLock
 * runs.
 */
fun MainViewModel.acquireCameraWakeLock() {
    try {
        if (cameraWakeLock == null) {
            val powerManager = getApplication<Application>().getSystemService(Context.POWER_SERVICE) as PowerManager
            cameraWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainViewModel:camera").apply {
                setReferenceCounted(false)
            }
        }
        cameraWakeLock?.acquire()
    } catch (e: Exception) {
        addLog("获取相机唤醒锁失败: ${e.message}", LogType.ERROR)
    }
}

/**
 * Release happens only while held, so extra calls do nothing, and any exception is ignored without
 * a log.
 */
fun MainViewModel.releaseCameraWakeLock() {
    try {
        cameraWakeLock?.let { wl ->
            if (wl.isHeld) {
                wl.release()
            }
        }
    } catch (e: Exception) {
    }
}

/**
 * The loop never ends by itself and stops only when autoRefreshJob is cancelled. Every 3 s tick
 * counts toward updateKeepAlive, which runs every 2nd tick (6 s) even while disconnected or
 * printing. Server work happens only when connected and not printing.
 */
fun MainViewModel.startAutoRefresh() {
    stopAutoRefresh()
    autoRefreshJob = viewModelScope.launch {
        // Starting at -1 makes the first connected tick report the count even when the total is 0.
        var lastRefreshedTotal = -1
        var syncTick = 0
        while (true) {
            delay(3000)
            syncTick++
            if (syncTick % 2 == 0) {
                updateKeepAlive()
            }
            if (_connectionState.value.isConnected && !_isPrinting.value) {
                val pingStart = System.currentTimeMillis()
                val result = printRepository.getTotal()
                if (result.isSuccess) {
                    val serverData = result.getOrThrow()
                    consecutiveFailCount = 0
                    val rtt = (System.currentTimeMillis() - pingStart).toInt()
                    // Round trips outside 1..4999 ms are shown as -1. A reply in the same
                    // millisecond gives 0 and also shows -1.
                    _lanPingMs.value = if (rtt in 1..4999) rtt else -1

                    if (serverData.computerName.isNotBlank() &&
                        _connectionState.value.computerName != serverData.computerName) {
                        _connectionState.value =
                            _connectionState.value.copy(computerName = serverData.computerName)
                    }

                    // 每 7 次轮询：同步打印模式和打印设置
                    if (!_isPrintModeSyncing.value && syncTick % 7 == 0) {
                        syncPrintModeFromServer()
                    }
                    if (!_printSettingsSyncing.value && syncTick % 7 == 0) {
                        refreshPrintSettings()
                    }
                    if (syncTick % 3 == 0) {
                        refreshFaceCountMap()
                    }

                    val oldTotal = _totalPhotos.value
                    _totalPhotos.value = serverData.total

                    // 检测电脑端文件是否真的未移走（版本未变则恢复被秒删的照片）
                    val pending = pendingPrintRecovery
                    // A pending recovery is judged only after 5 s. An unchanged server version
                    // means the printed file was not moved, so the photo list and the preview at
                    // the current index are restored.
                    if (pending != null && System.currentTimeMillis() - pending.timestamp > 5000) {
                        if (serverData.version == pending.serverVersionBefore) {
                            addLog("⚠️ 检测到电脑端文件未移走（version=${serverData.version}），恢复被秒删的照片: ${pending.fileName}", LogType.WARNING)
                            _toastMessage.value = "照片已恢复显示，请核对电脑端打印任务"
                            pendingPrintRecovery = null
                            val files = printRepository.getFilelist()
                            updateServerFileNames(files)
                            if (!files.isNullOrEmpty()) {
                                previewCacheManager.rebuildIndices(files)
                                refreshCacheCount()
                                viewModelScope.launch { prefetchPreviews() }
                                val safeIdx = _currentIndex.value
                                if (safeIdx < _totalPhotos.value) {
                                    loadPreview(safeIdx, true, false)
                                }
                            }
                        }
                    }

                    if (serverData.total > 0) {
                        // A negative serverVersion means there is no baseline yet, so the first
                        // positive version is adopted without a sync. Example: -1 then 12 just
                        // stores 12, and a later 13 triggers the incremental resync.
                        if (serverVersion >= 0 && serverData.version != serverVersion) {
                            val cacheCount = previewCacheManager.size()
                            addLog("[性能] 版本变化 ${serverVersion}->${serverData.version} 文件数${oldTotal}->${serverData.total} 缓存${cacheCount}张，准备增量同步", LogType.INFO)
                            serverVersion = serverData.version
                            pendingPrintRecovery = null

                            val files = printRepository.getFilelist()
                            updateServerFileNames(files)
                            if (!files.isNullOrEmpty()) {
                                val newIndices = previewCacheManager.rebuildIndices(files)
                                // Example: a total of 20 with 15 cached indices kept logs 5 new
                                // photos to load.
                                addLog("[性能] 增量同步完成: 保留${newIndices.size}张 已缓存, 新增${serverData.total - newIndices.size}张待加载", LogType.INFO)
                            }

                            refreshCacheCount()
                            viewModelScope.launch { prefetchPreviewsAfterSync() }
                            loadOperatedFiles()
                        } else if (serverData.version > 0) {
                            serverVersion = serverData.version
                        }
                    } else {
                        // The cache is cleared only on the change from some photos to none, not on
                        // every empty poll.
                        if (oldTotal > 0) {
                            previewCacheManager.clear()
                            refreshCacheCount()
                            addLog("电脑端照片已清空，清理本地预览缓存", LogType.INFO)
                        }
                        if (serverVersion >= 0 && serverData.version != serverVersion) {
                            serverVersion = serverData.version
                            loadOperatedFiles()
                        }
                    }

                    if (syncTick % 3 == 0) {
                        loadOperatedFiles()
                    }

                    if (wasDisconnected && serverData.total > 0) {
                        wasDisconnected = false
                        addLog("重连后恢复，总数: ${serverData.total} 缓存: ${previewCacheManager.size()}/${_totalPhotos.value}", LogType.INFO)
                    }
                }
                // The threshold comes from MAX_FAIL_BEFORE_DISCONNECT. Once isConnected is false,
                // later ticks skip the server block until a reconnect succeeds, and the next
                // successful poll resets the counter.
                if (result.isFailure) {
                    consecutiveFailCount++
                    if (consecutiveFailCount >= MAX_FAIL_BEFORE_DISCONNECT && _connectionState.value.isConnected) {
                        _lanPingMs.value = -1
                        addLog("连接异常（连续 $consecutiveFailCount 次失败），检测到断连", LogType.WARNING)
                        _connectionState.value = _connectionState.value.copy(isConnected = false)
                        wasDisconnected = true
                        startAutoReconnect()
                    }
                }
                // The phone's count is sent only when it differs from the last one reported, so
                // failed or unchanged polls send nothing.
                val currentTotal = _totalPhotos.value
                if (currentTotal != lastRefreshedTotal) {
                    lastRefreshedTotal = currentTotal
                    printRepository.reportPhoneCount(currentTotal)
                }
            }
        }
    }
}
