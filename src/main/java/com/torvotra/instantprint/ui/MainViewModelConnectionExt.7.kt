package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun MainViewModel.setCloudPrintMethod(methodKey: String) {
    // Calls made while a settings sync is in flight are dropped, not queued.
    if (_cloudPrintSettingsSyncing.value) return
    // The new method shows at once, before the server answers; it stays null if no settings have
    // loaded yet.
    _cloudPrintSettings.value = _cloudPrintSettings.value?.copy(method_key = methodKey)
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            val settings = postCloudPrintSettings(methodKey = methodKey)
            // A null reply keeps the value set above.
            if (settings != null) _cloudPrintSettings.value = settings
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure
            throw e
        } catch (e: Exception) {
            addLog("云端切换打印方式失败: ${e.message}", LogType.ERROR)
            _toastMessage.value = "切换打印方式失败，请检查网络后重试"
            // Cleared before the refresh so the flag is already false while
            // refreshCloudPrintSettings runs.
            _cloudPrintSettingsSyncing.value = false
            // Reloads from the server so the value set above does not outlive a failed change.
            refreshCloudPrintSettings()
        } finally {
            // Runs on success, failure and cancellation alike.
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

fun MainViewModel.setCloudPaperSize(size: String) {
    if (_cloudPrintSettingsSyncing.value) return
    if (size.isEmpty()) return
    _cloudPrintSettings.value = _cloudPrintSettings.value?.copy(paper_size = size)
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
    if (templateKey.isEmpty()) return
    // Unlike method and paper size, the template changes only once the server replies.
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
