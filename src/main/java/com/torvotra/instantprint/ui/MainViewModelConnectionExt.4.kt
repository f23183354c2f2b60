package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 按电脑 IP 最后一位扫描 IP 段连接，结果通过回调通知；未找到时使用 builtUrl 连接
 */
fun MainViewModel.connectWithLastOctet(
    lastOctet: String,
    builtUrl: String,
    onUrlResolved: (String) -> Unit = {}
) {
    // Set before launching so a repeat call returns early instead of starting a parallel scan;
    // here the flag is cleared only on exception.
    if (_isConnecting.value) return
    _isConnecting.value = true
    viewModelScope.launch {
        try {
            val found = connectionRepository.findConnectableUrl(lastOctet.trim())
            if (found != null) {
                onUrlResolved(found)
                connect(found)
            } else {
                connect(builtUrl)
            }
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below does not swallow coroutine cancellation.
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
                // No connect call follows, so the flag is cleared here.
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
