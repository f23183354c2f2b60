package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.service.BackgroundService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val INTERNAL_CONNECT_MAX_ATTEMPTS = 5
private const val CONNECT_RETRY_BASE_MS = 1000L
private const val CONNECT_RETRY_INCREMENT_MS = 500L

/**
 * 连接到服务器。连接失败时自动重试，最多尝试 5 次（间隔线性增长：1s, 1.5s, 2s, 2.5s）。
 * 若已有连接任务进行中，会取消旧任务并重新开始。
 */
fun MainViewModel.connect(serverUrl: String) {
    // Only one connect job may run at a time. A repeated call cancels the earlier one before
    // starting.
    connectJob?.cancel()
    connectJob = null
    stopAutoReconnect()
    // Set before launching so the UI shows the connecting state immediately.
    _isConnecting.value = true
    connectJob = viewModelScope.launch {
        try {
            _isLoading.value = true
            addLog("🔗 开始连接: $serverUrl", LogType.INFO)
            connectionRepository.saveServerUrl(serverUrl)
            printRepository.updateBaseUrl(serverUrl)
            cameraTransferRepository.updateBaseUrl(serverUrl)

            var lastException: Throwable? = null
            var connected = false

            // 内部重试：最多 5 次，间隔线性增长（1s, 1.5s, 2s, 2.5s）
            for (attempt in 0 until INTERNAL_CONNECT_MAX_ATTEMPTS) {
                val result = connectionRepository.testConnection(serverUrl)
                result.fold(
                    onSuccess = { latencyMs ->
                        // 已连接或服务器地址变化时标记 wasDisconnected
                        val wasPreviouslyConnected = _connectionState.value.isConnected
                        val isReconnect = wasPreviouslyConnected || _connectionState.value.serverUrl != serverUrl
                        if (isReconnect) {
                            wasDisconnected = true
                        }
                        // 立即更新中间态，让 UI 尽早显示"已连接"
                        _connectionState.value = ConnectionState(
                            isConnected = true,
                            latencyMs = latencyMs.toInt(),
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
                            // The wait grows by 500 ms per failed attempt: attempts 0 to 3 wait
                            // 1000, 1500, 2000 and 2500 ms, which is 7 s in all. The fifth failure
                            // does not wait.
                            val delayMs = CONNECT_RETRY_BASE_MS + attempt * CONNECT_RETRY_INCREMENT_MS
                            addLog("连接失败（第 ${attempt + 1}/${INTERNAL_CONNECT_MAX_ATTEMPTS} 次）：${e.message}，${delayMs / 1000.0}秒后重试...", type = LogType.WARNING)
                            delay(delayMs)
                        } else {
                            addLog("连接失败: ${e.message}", type = LogType.ERROR)
                            _toastMessage.value = friendlyConnectionError(e)
                        }
                    }
                )
                // fold's lambdas cannot break out of the loop, so success is carried out through
                // this flag.
                if (connected) break
            }

            if (connected) {
                // 重新拉取打印设置
                refreshPrintSettings()

                // 刷新图片
                preloadInitial()
                // Incremented rather than assigned, so observers always see a changed value.
                _refreshTrigger.value++
                // 启动连接成功后的定时刷新
                startAutoRefresh()
                // 启动后台服务
                BackgroundService.start(getApplication())
                refreshFaceCountMap()
            } else {
                _connectionState.value = ConnectionState(
                    isConnected = false,
                    serverUrl = serverUrl
                )
                _errorMessage.value = lastException?.let { friendlyNetworkError(it) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling this job, as a new connect() call does, is not swallowed
            // by the generic catch below and does not overwrite the new attempt's connection
            // state.
            throw e
        } catch (e: Exception) {
            // Any other exception resets the state to disconnected for this URL but sets no toast
            // or error message.
            addLog("连接过程异常: ${e.message}", type = LogType.ERROR)
            _connectionState.value = ConnectionState(
                isConnected = false, serverUrl = serverUrl
            )
        } finally {
            _isLoading.value = false
            _isConnecting.value = false
        }
    }
}
