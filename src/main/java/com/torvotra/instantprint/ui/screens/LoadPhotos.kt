/*
 * Fills Compose state for an album screen: the loading flag, error text, photo list and print-mark
 * map. loadPhotos calls fetchPrintedMarks with merge = false only after a successful photo
 * response, so the marks match the new list. fetchPrintedMarks with merge = true adds to the
 * existing marks instead.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.AlbumPrintMarkData
import com.torvotra.instantprint.data.remote.PhotoLiveApi

/** 加载 [album] 的照片，成功后拉取这些照片的打印标记；失败写 [errorText]（空串 = 无错误）。 */
internal suspend fun loadPhotos(
    token: String,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    photos: MutableState<List<AlbumPhoto>>,
    marks: MutableState<Map<Long, AlbumPrintMarkData>>,
    album: AlbumItem,
) {
    loading.value = true
    errorText.value = ""
    // Success needs an HTTP 2xx and body code 0. Otherwise the server's non-blank msg is shown, or
    // a status fallback such as 照片加载失败(500).
    runCatching { PhotoLiveApi.api.albumPhotos("Bearer $token", album.id) }.onSuccess { resp ->
        val data = resp.body()?.takeIf { resp.isSuccessful && it.code == 0 }?.data
        if (data == null) {
            errorText.value = resp.body()?.msg?.ifBlank { null } ?: "照片加载失败(${resp.code()})"
        } else {
            photos.value = data.photos
            fetchPrintedMarks(token, marks, data.photos.map { it.id }, false)
        }
    }.onFailure { errorText.value = "照片加载失败：${it.message}" }
    // Reached after either branch, so loading is cleared on errors too.
    loading.value = false
}

/** 拉取 [ids] 的打印标记；[merge] 为 false 时替换整张表，否则并入已有标记。失败时保留原标记。 */
internal suspend fun fetchPrintedMarks(
    token: String,
    marks: MutableState<Map<Long, AlbumPrintMarkData>>,
    ids: List<Long>,
    merge: Boolean,
) {
    // Any exception, a non-zero code or missing data returns early and leaves the existing marks
    // in place.
    val printed = runCatching {
        PhotoLiveApi.api.fetchPrintedAlbumPhotos("Bearer $token", ids.joinToString(","))
            .body()?.takeIf { it.code == 0 }?.data?.printed
    }.getOrNull() ?: return
    // Keys that are not numeric are dropped, e.g. "12" becomes 12 and "abc" is skipped.
    val got = printed.mapNotNull { (id, mark) -> id.toLongOrNull()?.let { it to mark } }.toMap()
    // When merging, a new mark replaces the old one for the same id.
    marks.value = if (merge) marks.value + got else got
}
