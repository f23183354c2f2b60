/*
 * Creates an album through the remote API, then optionally attaches a background and a cover
 * image, reporting every outcome through _toastMessage. The album must exist first, because both
 * image uploads need its id. Each image goes through three steps in order: request a presigned
 * upload from the server, PUT the bytes to storage, then confirm with the server. A failed image
 * step only sets a toast and returns, so album creation still counts as successful.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumCreateRequest
import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.AlbumManageApi
import com.torvotra.instantprint.data.remote.AssetConfirmRequest
import com.torvotra.instantprint.data.remote.AssetPresignRequest
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 创建相册。
 *
 * 流程：
 *   1) 创建相册；
 *   2) 若选了背景图 → presign(type="background") + OSS PUT + confirm；
 *   3) 若选了封面 → 同上（type="cover"）。
 * 背景/封面为可选，未选也能创建成功。成功 → Toast「相册创建成功」+ onSuccess(albumId)。
 */
fun PhotoLiveViewModel.createAlbum(
    name: String, subtitle: String, eventDate: String, location: String,
    backgroundUri: Uri?, coverUri: Uri?,
    onSuccess: (Int) -> Unit,
) {
    // A null or blank token aborts before any request, and onSuccess is not called.
    val token = authToken?.takeIf { it.isNotBlank() } ?: run { _toastMessage.value = "登录已失效，请重新登录"; return }
    viewModelScope.launch {
        try {
            // 1) 创建相册。
            val resp = PhotoLiveApi.api.createAlbum(
                "Bearer $token",
                AlbumCreateRequest(name = name, subtitle = subtitle, eventDate = eventDate, eventLocation = location),
            )
            val body = resp.body()
            // Any of these counts as failure: a non-2xx status, a missing body, a nonzero code or
            // null data. The server's msg is preferred for the toast.
            if (!resp.isSuccessful || body == null || body.code != 0 || body.data == null) {
                _toastMessage.value = body?.msg ?: "创建相册失败"
                return@launch
            }
            val album: AlbumDetail = body.data
            // This id is passed to both uploads and to onSuccess.
            val albumId = album.id

            // 2) 上传背景图（可选）。
            if (backgroundUri != null) uploadNewAlbumAsset(albumId, "background", backgroundUri, token)
            // 3) 上传封面图（可选）。
            if (coverUri != null) uploadNewAlbumAsset(albumId, "cover", coverUri, token)

            _toastMessage.value = "相册创建成功"
            onSuccess(albumId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling viewModelScope is not reported as a
            // creation failure.
            throw e
        } catch (e: Exception) {
            _toastMessage.value = "创建相册失败：${friendlyNetworkError(e)}"
        }
    }
}

/** 创建相册时上传背景/封面：presign → OSS PUT → confirm。失败仅 Toast，不中断整流程。 */
private suspend fun PhotoLiveViewModel.uploadNewAlbumAsset(
    albumId: Int, type: String, uri: Uri, token: String,
) {
    val app = getApplication<Application>()
    val info = resolveImageFileInfo(app, uri) ?: run {
        _toastMessage.value = "无法读取所选图片"; return
    }
    // The size is widened to Long for the presign request. The mime type is reused as the PUT
    // content type.
    val (filename, mime, size) = info

    val pre = try {
        AlbumManageApi.api.assetPresign(
            "Bearer $token", albumId,
            AssetPresignRequest(type = type, filename = filename, contentType = mime, fileSize = size.toLong()),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _toastMessage.value = "图片上传失败：${friendlyNetworkError(e)}"; return
    }
    val preBody = pre.body()
    if (!pre.isSuccessful || preBody == null || preBody.code != 0 || preBody.data == null) {
        _toastMessage.value = "图片上传失败：${preBody?.msg ?: "申请凭证失败"}"
        return
    }
    val presign = preBody.data

    // The whole image is read into memory on the IO dispatcher, and only after presign succeeds. A
    // null stream ends the upload with a toast.
    val data = withContext(Dispatchers.IO) { app.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
        ?: run { _toastMessage.value = "读取图片失败"; return }

    val ossResult = PhotoLiveApi.uploadToOss(presign.uploadUrl, mime, data)
    if (ossResult.isFailure) {
        val cause = ossResult.exceptionOrNull()
        _toastMessage.value = "图片上传失败：${cause?.let { friendlyNetworkError(it) } ?: "网络异常"}"
        return
    }

    val conf = try {
        // Confirm sends back the objectKey, publicUrl and filename from the presign response, not
        // the locally resolved filename.
        AlbumManageApi.api.assetConfirm(
            "Bearer $token", albumId,
            AssetConfirmRequest(type = type, objectKey = presign.objectKey, publicUrl = presign.publicUrl, filename = presign.filename),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _toastMessage.value = "图片确认失败：${friendlyNetworkError(e)}"; return
    }
    val confBody = conf.body()
    // Only status, body and code are checked here, and data is ignored. A failure sets a toast and
    // nothing is retried.
    if (!conf.isSuccessful || confBody == null || confBody.code != 0) {
        _toastMessage.value = confBody?.msg ?: "图片确认失败"
    }
}
