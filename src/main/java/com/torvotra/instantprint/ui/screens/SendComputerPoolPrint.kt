/*
 * Sends a print command for one photo to the print pool and updates the calling screen's state
 * with the outcome. The request is built and sent inside runCatching, then a status message is set
 * and, on success, the current project is reloaded after a pause. Afterwards actionBusy is cleared
 * and, two seconds later, the message.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PrintPoolCommandRequest
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject

// Sends a print command for the photo to the computer pool, then refreshes the project and clears the message.
internal suspend fun sendComputerPoolPrint(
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
    cachePrefs: android.content.SharedPreferences,
    gson: Gson,
    photos: MutableState<List<PrintPoolPhoto>>,
    syncingProject: MutableState<Boolean>,
    syncedAt: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
) {
    // Exceptions from building or sending the request end up in onFailure instead of escaping to
    // the caller.
    val result = runCatching {
        val body = PrintPoolCommandRequest(
            "print",
            photo.filename,
            printCount.intValue,
            selectedProjectId.value,
        )
        PhotoLiveApi.api.sendPrintPoolCommand("Bearer $token", body)
    }
    result.onSuccess { resp ->
        val j = resp.body()
        // A reply fails when the HTTP status is not 2xx or the body's code is not 0; a null body
        // also fails because null != 0.
        val httpErr = !resp.isSuccessful || (j?.code != 0)
        if (httpErr) {
            // 1301: the pool computer is offline
            if ((j?.code ?: poolErrCode(resp)) == 1301) online.value = false
            // The message falls back from the body's msg to poolErrMsg, then to a text with the
            // HTTP status, such as 502.
            actionMsg.value = j?.msg ?: poolErrMsg(resp) ?: "指令下发失败(${resp.code()})"
        } else {
            actionMsg.value = "已发送打印指令（${printCount.intValue} 张）"
            // The selected photo is cleared only on success, so after a failed command it stays
            // set.
            actionPhoto.value = null
            kotlinx.coroutines.delay(3000)
            refreshCurrent(
                selectedProject, token, loadingIndex, errorText, online, projects,
                selectedProjectId, cachePrefs, gson, photos, syncingProject, syncedAt,
            )
        }
    }.onFailure {
        actionMsg.value = "指令下发失败：${it.message}"
    }
    // Busy clears before the two-second pause, so another command can start while the message is
    // still shown.
    actionBusy.value = false
    kotlinx.coroutines.delay(2000)
    actionMsg.value = null
}
