/*
 * Asks the connection repository to probe every network prefix for a server, then writes the
 * result into the UI state and the log. On a hit it fills in the prefix and last octet and
 * connects to that address on port 8080. On a miss or an exception it logs the problem and shows a
 * toast. The scanning flag is cleared in every case.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.addLog
import com.torvotra.instantprint.ui.connect
import com.torvotra.instantprint.ui.friendlyNetworkError
import com.torvotra.instantprint.ui.showToast

internal suspend fun scanPrefixes(
    viewModel: MainViewModel,
    selectedPrefix: MutableState<String>,
    lastOctet: MutableState<String>,
    connectionState: State<ConnectionState>,
    isConnecting: MutableState<Boolean>,
    isScanning: MutableState<Boolean>
) {
    try {
        val solution = viewModel.connectionRepository.scanAllPrefixes()
        if (solution != null) {
            val (prefix, octet) = solution
            selectedPrefix.value = prefix
            lastOctet.value = octet.toString()
            viewModel.addLog("发现服务器: $prefix$octet:8080", LogType.SUCCESS)
            viewModel.showToast("发现服务器，正在连接...")
            // This guard skips a second connect while a connection is live or pending, and
            // isConnecting is set before the call starts.
            if (!connectionState.value.isConnected && !isConnecting.value) {
                isConnecting.value = true
                viewModel.connect("http://$prefix$octet:8080")
            }
        } else {
            viewModel.addLog("未发现服务器，请检查电脑端是否已启动", LogType.WARNING)
            viewModel.showToast("未发现服务器，请检查电脑端是否已启动")
        }
    } catch (e: Exception) {
        viewModel.addLog("扫描失败: ${e.message}", LogType.ERROR)
        viewModel.showToast("扫描失败：${friendlyNetworkError(e)}")
    } finally {
        isScanning.value = false
    }
}
