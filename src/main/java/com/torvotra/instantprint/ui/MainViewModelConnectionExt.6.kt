package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.remote.CloudPcStatus
import com.torvotra.instantprint.data.remote.CloudProjectAlbum
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.UpdateCloudPrintSettingsRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 从服务器拉取云端打印设置，写入内部状态并记录请求延迟。
 *
 * 未登录时清空云端相关状态；服务器未上报设置时，设置单置空并标记为未上报。
 */
internal fun MainViewModel.refreshCloudPrintSettings(force: Boolean) {
    // 同步进行中时，除非 force，否则不重复请求。
    if (_cloudPrintSettingsSyncing.value && !force) return
    viewModelScope.launch {
        _cloudPrintSettingsSyncing.value = true
        try {
            val token = localStorage.getAuthToken()
            if (token.isNullOrBlank()) {
                _cloudPrintSettings.value = null
                _cloudSettingsReported.value = false
                _cloudLoggedIn.value = false
                _cloudPcOnline.value = false
                _cloudLatencyMs.value = -1
                return@launch
            }
            val sendTime = System.currentTimeMillis()
            val resp = PhotoLiveApi.api.getCloudPrintSettings("Bearer $token")
            // Measured even when the request then fails. Clamped to at least 1 so a real reading
            // never equals the -1 used when logged out; a reply under 1 ms reads 0 and is stored
            // as 1.
            _cloudLatencyMs.value = (System.currentTimeMillis() - sendTime)
                .toInt()
                .coerceAtLeast(1)
            if (!resp.isSuccessful) {
                addLog("读取云端打印设置失败(HTTP ${resp.code()})", LogType.WARNING)
                // HTTP failure keeps the previous settings and login state, only logging.
                return@launch
            }
            val payload = resp.body()
            // Covers a missing body, a nonzero code and a null data.
            if (payload?.code != 0 || payload.data == null) {
                addLog("读取云端打印设置失败: ${payload?.msg}", LogType.WARNING)
                return@launch
            }
            val data = payload.data
            // Login and PC online state update before the hasSettings check, so they refresh even
            // when no settings exist.
            _cloudLoggedIn.value = true
            _cloudPcOnline.value = data.computerOnline
            if (!data.hasSettings) {
                // 服务器没有可用的打印设置。
                _cloudSettingsReported.value = false
                _cloudPrintSettings.value = null
                return@launch
            }
            _cloudSettingsReported.value = true
            _cloudPrintSettings.value = PrintSettings(
                printMethod = data.printMethod,
                printMethods = data.printMethods.map { PrintMethodOption(it.key, it.label) },
                paperSize = data.paperSize,
                paperSizes = data.paperSizes,
                templates = data.templates.map {
                    PrintTemplateOption(
                        it.key, it.name, it.orientation, it.widthMM, it.heightMM, it.selected
                    )
                },
                currentProject = data.currentProject?.toProjectAlbumInfo(),
                pcStatus = data.pcStatus?.toPcPrintStatus(),
            )
        } catch (e: CancellationException) {
            // Rethrown so cancelling viewModelScope is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            addLog("读取云端打印设置异常: ${e.message}", LogType.ERROR)
        } finally {
            // Runs on every path, including the early returns and cancellation, so the flag never
            // stays set and block later non-forced refreshes.
            _cloudPrintSettingsSyncing.value = false
        }
    }
}

/**
 * 把打印设置写回云端，返回服务器给出的设置单；未登录时返回 null，失败时抛出异常。
 */
private suspend fun MainViewModel.postCloudPrintSettings(
    printMethod: String? = null,
    paperSize: String? = null,
    templateKey: String? = null,
): PrintSettings? {
    // Only a null token returns null; any other failure is thrown for the caller to handle.
    val token = localStorage.getAuthToken() ?: return null
    val resp = PhotoLiveApi.api.updateCloudPrintSettings(
        "Bearer $token",
        UpdateCloudPrintSettingsRequest(printMethod, paperSize, templateKey)
    )
    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code()}")
    val payload = resp.body()
    if (payload?.code != 0 || payload.data == null) {
        throw Exception(payload?.msg ?: "写入失败")
    }
    val data = payload.data
    return PrintSettings(
        printMethod = data.printMethod,
        printMethods = data.printMethods.map { PrintMethodOption(it.key, it.label) },
        paperSize = data.paperSize,
        paperSizes = data.paperSizes,
        templates = data.templates.map {
            PrintTemplateOption(
                it.key, it.name, it.orientation, it.widthMM, it.heightMM, it.selected
            )
        },
        currentProject = data.currentProject?.toProjectAlbumInfo(),
        pcStatus = data.pcStatus?.toPcPrintStatus(),
    )
}

private fun CloudPcStatus.toPcPrintStatus(): PcPrintStatus = PcPrintStatus(
    autoAccept = autoAccept,
    boundAlbumId = boundAlbumId,
    boundAlbumName = boundAlbumName,
    busy = busy,
    stage = stage,
    queued = queued,
    ready = ready,
    ts = ts,
)

private fun CloudProjectAlbum.toProjectAlbumInfo(): ProjectAlbumInfo = ProjectAlbumInfo(
    name,
    albumId,
    albumName,
    isGeneralProject,
)
