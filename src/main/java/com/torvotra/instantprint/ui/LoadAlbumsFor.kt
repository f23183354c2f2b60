/*
 * Fetches albums with a bearer token. On HTTP success with body code 0 and non-null data, it
 * publishes the albums, caches their share codes and marks the state loaded, then resyncs the
 * selected album or restores the saved one. Any other outcome sets an error state and a toast.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.AlbumShareCodeCache
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException

internal suspend fun PhotoLiveViewModel.loadAlbumsFor(token: String) {
    try {
        val response = PhotoLiveApi.api.albums("Bearer $token")
        val body = response.body()
        val data = body?.data
        if (response.isSuccessful && body?.code == 0 && data != null) {
            _albums.value = data.albums
            AlbumShareCodeCache.remember(data.albums)
            _albumsState.value = "loaded"
            val currentAlbumId = _selectedAlbumId.value
            // Only resync when no upload is in progress for the current album
            if (currentAlbumId != null && _items.value.none { it.status == PhotoLiveUploadStatus.UPLOADING }) {
                syncUploadToRetouchForAlbum(currentAlbumId)
            }
            if (_selectedAlbumId.value == null) {
                // -1 means nothing was saved; the saved id is used only if the fetched list still
                // contains it.
                val lastId = albumPrefs.getInt(KEY_LAST_ALBUM_ID, -1)
                if (lastId != -1 && data.albums.any { it.id == lastId }) {
                    selectAlbum(lastId)
                }
            }
        } else {
            _albumsState.value = "error"
            _toastMessage.value = "加载相册失败：${body?.msg ?: "网络异常"}"
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as a load error.
        throw e
    } catch (e: Exception) {
        _albumsState.value = "error"
        _toastMessage.value = "加载相册失败：${friendlyNetworkError(e)}"
    }
}
