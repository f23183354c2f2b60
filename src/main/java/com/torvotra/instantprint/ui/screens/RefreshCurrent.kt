/*
 * Refreshes the print pool with two poolFetch requests: the project index first, then the photos
 * of whichever project is selected after that. Each success replaces the UI state and caches the
 * response JSON in cachePrefs. A failed index request does not stop the photo request, which then
 * uses the existing selection.
 */
package com.torvotra.instantprint.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject
import com.torvotra.instantprint.data.remote.WebAuthResponse
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

/**
 * 重新拉取打印缓冲池：先项目列表（选中的项目不在列表中时改选第一个），再拉 [selectedProjectId] 的照片；
 * 结果存入 [cachePrefs]。失败时写 [errorText]，1301 置为离线。
 */
internal suspend fun refreshCurrent(
    selectedProject: PrintPoolProject?,
    token: String,
    loadingIndex: MutableState<Boolean>,
    errorText: MutableState<String?>,
    online: MutableState<Boolean>,
    projects: MutableState<List<PrintPoolProject>>,
    selectedProjectId: MutableState<String>,
    cachePrefs: SharedPreferences,
    gson: Gson,
    photos: MutableState<List<PrintPoolPhoto>>,
    syncingProject: MutableState<Boolean>,
    syncedAt: MutableState<in String>,
) {
    poolFetch(loadingIndex, errorText, online) { PhotoLiveApi.api.fetchPrintPoolIndex("Bearer $token") }?.let { index ->
        projects.value = index.projects
        online.value = index.computerOnline
        // If the selected id is no longer listed, the first project is taken. For example,
        // selection p2 with projects p1 and p3 becomes p1, and an empty list gives an empty id.
        if (index.projects.none { it.projectId == selectedProjectId.value }) {
            selectedProjectId.value = index.projects.firstOrNull()?.projectId ?: ""
        }
        cachePrefs.edit().putString("print_pool_index", gson.toJson(index)).apply()
    }
    // An empty id ends the refresh without requesting photos.
    val projectId = selectedProjectId.value.takeIf { it.isNotEmpty() } ?: return
    poolFetch(syncingProject, errorText, online) { PhotoLiveApi.api.fetchPrintPoolView("Bearer $token", projectId) }?.let { view ->
        photos.value = view.photos
        syncedAt.value = view.syncedAt
        online.value = view.computerOnline
        cachePrefs.edit().putString("print_pool_view_$projectId", gson.toJson(view)).apply()
    }
}

/** 带 [busy] 标记发一次请求；code 0 时返回 data，否则写 [errorText] 并返回 null。 */
private suspend fun <T> poolFetch(
    busy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    online: MutableState<Boolean>,
    call: suspend () -> Response<WebAuthResponse<T>>,
): T? {
    // busy is raised before the call and lowered on every path out, including cancellation.
    busy.value = true
    val data = runCatching { call() }.fold({ resp ->
        val body = resp.body()
        if (resp.isSuccessful && body?.code == 0 && body.data != null) {
            errorText.value = null
            body.data
        } else {
            // Without a parsed body, the error code comes from poolErrCode; code 1301 sets online
            // to false.
            if ((body?.code ?: poolErrCode(resp)) == 1301) online.value = false
            // The message comes from the body's msg first, then poolErrMsg, then the HTTP status,
            // e.g. "加载失败(502)".
            errorText.value = body?.msg ?: poolErrMsg(resp) ?: "加载失败(${resp.code()})"
            null
        }
    }, { e ->
        if (e is CancellationException) {
            busy.value = false
            throw e
        }
        errorText.value = "加载失败：${e.message}"
        null
    })
    busy.value = false
    return data
}
