/*
 * Sets a photo as the album cover through the remote API and mirrors the result in the managed
 * photo list. Every outcome except cancellation ends in a toast.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.SetCoverRequest
import com.torvotra.instantprint.data.remote.WebAuthResponse
import kotlinx.coroutines.CancellationException
import retrofit2.Response

internal class SetCoverJob(
    private val token: String,
    private val albumId: Int,
    private val photoId: Long,
    private val model: PhotoLiveViewModel,
) {
    suspend fun execute() {
        try {
            val resp: Response<WebAuthResponse<Any?>> = PhotoLiveApi.api.setAlbumCover(
                auth = "Bearer $token",
                albumId = albumId,
                request = SetCoverRequest(photoId = photoId),
            )
            val body = resp.body()
            // Success needs an HTTP success, a non-null body and code 0. Otherwise the server's
            // msg is shown, or a fixed text if there is none.
            if (resp.isSuccessful && body != null && body.code == 0) {
                model._managePhotos.value = model._managePhotos.value.map {
                    // Marks the chosen photo as cover and clears isCover on every other photo.
                    if (it.id == photoId) it.copy(isCover = 1) else it.copy(isCover = 0)
                }
                model._toastMessage.value = "已设为封面"
            } else {
                model._toastMessage.value = body?.msg ?: "设置封面失败"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model._toastMessage.value = "设置封面失败：${friendlyNetworkError(e)}"
        }
    }
}
