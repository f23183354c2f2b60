package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.service.BackgroundService
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun MainViewModel.startAutoReconnect() {
    // Cancels any earlier loop first, so only one reconnect job polls the server.
    stopAutoReconnect()
    reconnectJob = viewModelScope.launch {
        val url = _connectionState.value.serverUrl
        if (url.isBlank()) return@launch
        addLog("自动重连中...", LogType.INFO)
        delay(3000)
        var ping = connectionRepository.ping(url)
        // A ping of zero or below counts as a failure. The loop retries every 3 s with no limit
        // and ends only on success or cancellation.
        while (ping <= 0) {
            delay(3000)
            ping = connectionRepository.ping(url)
        }
        // 重连成功
        connectJob?.cancel()
        connectJob = null
        // Marks the connection live with the measured ping and clears the failure count before
        // data is reloaded.
        _connectionState.value = ConnectionState(true, ping, url)
        consecutiveFailCount = 0
        addLog("自动重连成功", LogType.SUCCESS)
        loadTotalPhotosSync()
        // The filter resets to ALL only when the reload found photos. Preloading is skipped for an
        // empty library.
        if (_totalPhotos.value > 0) _photoFilter.value = MainViewModel.PhotoFilter.ALL
        loadComputerSkippedFiles()
        if (_totalPhotos.value > 0) {
            preloadInitial()
            loadPreview(0, false, false)
        }
        startAutoRefresh()
        syncPrintModeFromServer()
        refreshPrintSettings()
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

fun friendlyNetworkError(e: Throwable): String {
    val raw = e.message
    // Messages that already contain CJK text are shown as they are
    if (!raw.isNullOrBlank() && raw.any { it.code in 0x4E00..0x9FFF }) return raw
    val msg = (raw ?: "").lowercase()
    // Exception type wins over message text.
    return when (e) {
        is SocketTimeoutException -> "连接超时，请检查手机与电脑是否在同一网络"
        is ConnectException -> "无法连接电脑，请确认电脑端软件已打开、手机与电脑在同一网络"
        is NoRouteToHostException -> "无法访问电脑，请检查网络连接"
        is UnknownHostException -> "找不到电脑，请检查网络连接"
        else -> when {
            msg.contains("timeout") || msg.contains("timed out") -> "无法连接电脑，请确认电脑端软件已打开、手机与电脑在同一网络"
            // Branches match in order, so any message containing "connect", including "not
            // connected", gets this text.
            msg.contains("failed to connect") || msg.contains("connection refused") || msg.contains("connect") -> "无法连接电脑，请确认电脑端软件已打开、手机与电脑在同一网络"
            msg.contains("no route") || msg.contains("unreachable") -> "网络不可用，请检查手机网络连接"
            msg.contains("not connected") || msg.contains("socket") || msg.contains("broken pipe") -> "网络不可用，请检查手机网络连接"
            else -> "网络异常，请稍后重试"
        }
    }
}
