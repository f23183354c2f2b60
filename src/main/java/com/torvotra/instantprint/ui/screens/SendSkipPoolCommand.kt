/*
 * Posts a skip command for one photo's filename in the selected project and reports the outcome
 * through actionMsg. On a zero result code it waits three seconds, then reloads the project via
 * refreshCurrent. Afterwards it clears actionBusy and wipes the message two seconds later.
 */
package com.torvotra.instantprint.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PrintPoolCommandRequest
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject
import kotlinx.coroutines.delay

/** Sends a "skip" command for [photo] to the print pool and refreshes the current project on success. */
internal suspend fun sendSkipPoolCommand(
    token: String,
    photo: PrintPoolPhoto,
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
    actionBusy: MutableState<Boolean>
) {
    // Exceptions thrown by the request go to onFailure, so only real HTTP responses reach the
    // result-code check.
    runCatching {
        PhotoLiveApi.api.sendPrintPoolCommand(
            "Bearer $token",
            PrintPoolCommandRequest(action = "skip", filename = photo.filename, projectId = selectedProjectId.value)
        )
    }.onSuccess { response ->
        val body = response.body()
        // Both a 2xx status and a body code of 0 are required; a 2xx with a missing body or a
        // nonzero code takes the error branch.
        if (response.isSuccessful && body?.code == 0) {
            actionMsg.value = "已发送跳过指令"
            actionPhoto.value = null
            delay(3000)
            refreshCurrent(selectedProject, token, loadingIndex, errorText, online, projects, selectedProjectId, cachePrefs, gson, photos, syncingProject, syncedAt)
        } else {
            // If the body has no code, poolErrCode supplies one; a value of 1301 sets online to
            // false.
            if ((body?.code ?: poolErrCode(response)) == 1301) online.value = false
            // The message is the body msg if present, otherwise poolErrMsg, otherwise a text with
            // the HTTP status.
            actionMsg.value = body?.msg ?: poolErrMsg(response) ?: "指令下发失败(${response.code()})"
        }
    }.onFailure { error -> actionMsg.value = "指令下发失败：${error.message}" }
    // This line runs after the success, error and exception branches alike.
    actionBusy.value = false
    delay(2000)
    actionMsg.value = null
}
