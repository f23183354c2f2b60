package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.service.BackgroundService
import com.torvotra.instantprint.service.PhotoUploadKeepAlive
import com.torvotra.instantprint.util.DeviceUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

private const val TAG = "MainViewModel"

fun MainViewModel.setPrintTemplate(templateId: String, orientation: String) {
    val state = _connectionState.value
    if (!state.isConnected) return
    // A request made while another sync is in flight is dropped, not queued.
    if (_printSettingsSyncing.value) return
    if (templateId.isBlank() || orientation.isBlank()) return
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            // Anything that has not finished within 8000 ms yields null and takes the failure
            // branch below, not the exception branch.
            val rawData = withTimeoutOrNull(8000) {
                setPrintTemplateRaw(templateId, orientation)
            }
            val parsed = rawData?.let { parsePrintSettings(it) }
            if (parsed != null) {
                _printSettings.value = parsed
                val selected = parsed.templates.find { it.id == templateId }
                val templateName = selected?.name?.takeIf { it.isNotBlank() } ?: "所选模板"
                // Any value other than "landscape" is reported as portrait.
                val orientationText = if (orientation == "landscape") "横版" else "竖版"
                addLog("已应用${orientationText}合成模板「$templateName」", LogType.SUCCESS)
                _toastMessage.value = "已应用${orientationText}合成模板：$templateName"
            } else {
                addLog("应用合成模板失败，请检查连接", LogType.ERROR)
                _toastMessage.value = "应用合成模板失败，请检查连接"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            addLog("应用合成模板异常: ${e.message}", LogType.ERROR)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}

suspend fun MainViewModel.sendDeviceInfoToServer(serverUrl: String) {
    withContext(Dispatchers.IO) {
        try {
            val deviceName = DeviceUtil.getDeviceName()
            val androidId = DeviceUtil.getAndroidId(application)
            val url = "$serverUrl/deviceinfo"
            val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Device-Name", deviceName)
                setRequestProperty("X-Device-Model", "Android")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }
            // Built with JSONObject so quotes or backslashes in the device name stay escaped
            val body = JSONObject()
                .put("deviceName", deviceName)
                .put("androidId", androidId)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the response code completes the request; the code is only logged.
            val responseCode = conn.responseCode
            android.util.Log.d(TAG, "Device info sent, response: $responseCode")
            conn.disconnect()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to send device info: ${e.message}")
        }
    }
}

suspend fun MainViewModel.checkMemberStatus() {
    try {
        val result = printRepository.memberStatus()
        if (result.isSuccess) {
            val info = result.getOrNull() ?: return
            // A missing or non-boolean flag counts as allowed, and a denied status is only logged,
            // never enforced.
            val canUse = info["canUseFeatures"] as? Boolean ?: true
            if (canUse) {
                val type = info["membershipType"] as? String ?: "未知"
                addLog("电脑端会员验证通过: $type", LogType.INFO)
            } else {
                val isExpired = info["isExpired"] as? Boolean ?: false
                addLog("电脑端会员状态: ${if (isExpired) "会员已到期" else "电脑端未登录会员"}（安卓端不限制，仅记录）", LogType.INFO)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        addLog("会员状态查询失败: ${e.message}", LogType.WARNING)
    }
}

fun MainViewModel.disconnect() {
    connectJob?.cancel()
    connectJob = null
    stopAutoRefresh()
    stopAutoReconnect()
    cameraConnectJob?.cancel()
    cameraConnectJob = null
    wasDisconnected = true
    updateKeepAlive()
    // The server URL is read before the state is replaced with a fresh ConnectionState below.
    if (_connectionState.value.serverUrl.isNotBlank()) {
        viewModelScope.launch {
            printRepository.notifyDisconnect()
        }
    }
    _connectionState.value = ConnectionState()
    _isLoading.value = false
    _isConnecting.value = false
    _isPreloading.value = false
    consecutiveFailCount = 0
    clearSessionPrintedServerFileNames()
    addLog("已断开连接", LogType.INFO)
    _toastMessage.value = "已断开连接"
}

fun MainViewModel.updateKeepAlive() {
    // Upload activity keeps the service running regardless of the background setting; the other
    // sources need background running enabled.
    val shouldRun = _photoUploadActive.value
        || PhotoUploadKeepAlive.needed
        || (_backgroundRunEnabled.value && (
            _ftpCameraEnabled.value
                || _usbConnectionMode.value != UsbConnectionMode.OFF
                || _connectionState.value.isConnected
        ))
    if (shouldRun) {
        BackgroundService.start(application)
        acquireCameraWakeLock()
    } else {
        BackgroundService.stop(application)
        releaseCameraWakeLock()
    }
}
