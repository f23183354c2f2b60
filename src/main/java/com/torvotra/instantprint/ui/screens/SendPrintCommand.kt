/*
 * Sends a print command for one photo through the pool API and reports the outcome through Compose
 * state holders the caller owns. On success it shows a confirmation, clears the action photo,
 * waits three seconds, then reloads through refreshCurrent. On failure it shows an error message
 * instead. Afterwards it resets actionBusy and clears the message.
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

/**
 * Sends a reprint command for [photo] and refreshes the current project on success.
 * The resulting message is shown for two seconds before it is cleared.
 */
internal suspend fun sendPrintCommand(
    token: String,
    photo: PrintPoolPhoto,
    printCount: MutableIntState,
    projectId: MutableState<String>,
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
    // Only the request is inside runCatching, so network or parsing exceptions go to onFailure,
    // while anything thrown inside onSuccess propagates.
    runCatching {
        PhotoLiveApi.api.sendPrintPoolCommand(
            "Bearer $token",
            PrintPoolCommandRequest("print", photo.filename, printCount.intValue, projectId.value))
    }.onSuccess { resp ->
        val body = resp.body()
        // A successful HTTP response still fails here unless the body code is 0, and a null body
        // also counts as failure.
        if (!resp.isSuccessful || body?.code != 0) {
            // The body code is checked first, and poolErrCode() from the response is used when
            // there is no body.
            if ((body?.code ?: resp.poolErrCode()) == 1301) online.value = false
            // The message comes from the body msg first, then poolErrMsg(), then a text with the
            // HTTP status.
            actionMsg.value = body?.msg ?: resp.poolErrMsg() ?: "指令下发失败(${resp.code()})"
            return@onSuccess
        }
        actionMsg.value = "已发送补打指令（${printCount.intValue} 张）"
        actionPhoto.value = null
        delay(3000)
        refreshCurrent(selectedProject, token, loadingIndex, errorText, online, projects, projectId, cachePrefs, gson, photos, syncingProject, syncedAt)
    }.onFailure { e -> actionMsg.value = "指令下发失败：${e.message}" }
    actionBusy.value = false
    // On success the caller is already suspended for three seconds plus the refresh before this
    // two-second wait begins.
    delay(2000)
    actionMsg.value = null
}
