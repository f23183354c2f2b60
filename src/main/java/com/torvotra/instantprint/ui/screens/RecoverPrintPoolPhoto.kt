/*
 * Sends a recover command for one photo and reports the outcome through shared Compose state. On
 * success it shows the print count, clears actionPhoto, waits, then reloads the selected project
 * with refreshCurrent. On failure it shows the server message or the HTTP error. In every case it
 * then clears actionBusy and hides the message after a pause.
 */
package com.torvotra.instantprint.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PrintPoolCommandRequest
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject
import kotlinx.coroutines.delay

internal suspend fun recoverPrintPoolPhoto(
    token: String,
    photo: PrintPoolPhoto,
    printCount: MutableIntState,
    selectedProjectId: MutableState<String>,
    actionMsg: MutableState<String?>,
    actionPhoto: MutableState<PrintPoolPhoto?>,
    selectedProject: PrintPoolProject?,
    loadingIndex: MutableState<Boolean>,
    errorText: MutableState<String?>,
    online: MutableState<Boolean>,
    projects: MutableState<List<PrintPoolProject>>,
    cachePrefs: SharedPreferences,
    gson: Gson,
    photos: MutableState<List<PrintPoolPhoto>>,
    syncingProject: MutableState<Boolean>,
    syncedAt: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
) {
    // Only the request is guarded, so exceptions thrown inside onSuccess, including from
    // refreshCurrent, propagate.
    runCatching {
        PhotoLiveApi.api.sendPrintPoolCommand(
            "Bearer $token", PrintPoolCommandRequest(
                "recover", photo.filename, printCount.intValue, selectedProjectId.value)
        )
    }.onSuccess { resp ->
        val body = resp.body()
        // Success needs both an HTTP 2xx status and a body code of 0.
        val okM = resp.isSuccessful && body?.code == 0
        if (okM) {
            actionMsg.value = "已恢复并打印（${printCount.intValue} 张）"
            actionPhoto.value = null
            kotlinx.coroutines.delay(3000)
            refreshCurrent(
                selectedProject, token, loadingIndex, errorText, online,
                projects, selectedProjectId, cachePrefs, gson, photos, syncingProject, syncedAt
            )
        } else {
            // Without a body, the code comes from poolErrCode; a code of 1301 sets online to
            // false.
            val code = body?.code ?: poolErrCode(resp)
            if (code == 1301) online.value = false
            actionMsg.value = body?.msg ?: poolErrMsg(resp) ?: "指令下发失败(${resp.code()})"
        }
    }.onFailure { actionMsg.value = "指令下发失败：${it.message}" }
    actionBusy.value = false
    // This pause keeps the message visible before it is cleared; on success it comes after the
    // 3-second wait and the refresh.
    kotlinx.coroutines.delay(2000)
    actionMsg.value = null
}
