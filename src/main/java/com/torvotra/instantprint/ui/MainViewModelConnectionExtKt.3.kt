package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun MainViewModel.acquireCameraWakeLock() {
    try {
        if (cameraWakeLock == null) {
            val powerManager = getApplication<Application>().getSystemService(Context.POWER_SERVICE) as PowerManager
            cameraWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainViewModel:camera").apply {
                // Not reference-counted, so repeated acquire calls do not stack and one release
                // frees the lock. The acquire below has no timeout, so the lock is held until
                // released.
                setReferenceCounted(false)
            }
        }
        cameraWakeLock?.acquire()
    } catch (e: Exception) {
        addLog("获取相机唤醒锁失败: ${e.message}", LogType.ERROR)
    }
}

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

fun MainViewModel.startAutoRefresh() {
    // Cancels any running loop first, so only one poll loop exists at a time.
    stopAutoRefresh()
    autoRefreshJob = viewModelScope.launch {
        // Starts at -1 so the first finished poll always reports the count.
        var lastRefreshedTotal = -1
        var syncTick = 0
        while (true) {
            delay(3000)
            // One tick is 3 s. Keep-alive runs every 2 ticks (6 s), face counts and operated files
            // every 3 (9 s), mode and settings sync every 7 (21 s).
            syncTick++
            if (syncTick % 2 == 0) {
                updateKeepAlive()
            }
            // Ticks keep counting while disconnected or printing, but the server is not polled.
            if (_connectionState.value.isConnected && !_isPrinting.value) {
                val pingStart = System.currentTimeMillis()
                val result = printRepository.getTotal()
                if (result.isSuccess) {
                    val serverData = result.getOrThrow()
                    consecutiveFailCount = 0
                    val rtt = (System.currentTimeMillis() - pingStart).toInt()
                    // An RTT of 0 ms or 5000 ms and above is shown as unknown (-1).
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
                    // Waits more than 5 s after the delete before judging. An unchanged version
                    // then means the computer never moved the file, so the photo is brought back.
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
                        // serverVersion below 0 means no baseline yet. The first version seen is
                        // only recorded, with no resync.
                        if (serverVersion >= 0 && serverData.version != serverVersion) {
                            val cacheCount = previewCacheManager.size()
                            addLog("[性能] 版本变化 ${serverVersion}->${serverData.version} 文件数${oldTotal}->${serverData.total} 缓存${cacheCount}张，准备增量同步", LogType.INFO)
                            serverVersion = serverData.version
                            // The version moved, so the file did leave the computer and no
                            // recovery is due.
                            pendingPrintRecovery = null

                            val files = printRepository.getFilelist()
                            updateServerFileNames(files)
                            if (!files.isNullOrEmpty()) {
                                val newIndices = previewCacheManager.rebuildIndices(files)
                                addLog("[性能] 增量同步完成: 保留${newIndices.size}张 已缓存, 新增${serverData.total - newIndices.size}张待加载", LogType.INFO)
                            }

                            refreshCacheCount()
                            viewModelScope.launch { prefetchPreviewsAfterSync() }
                            loadOperatedFiles()
                        } else if (serverData.version > 0) {
                            serverVersion = serverData.version
                        }
                    } else {
                        // Clears the cache only when the total first drops to 0, not on every
                        // empty poll.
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
                val currentTotal = _totalPhotos.value
                // Reports to the server only when the total has changed.
                if (currentTotal != lastRefreshedTotal) {
                    lastRefreshedTotal = currentTotal
                    printRepository.reportPhoneCount(currentTotal)
                }
            }
        }
    }
}
