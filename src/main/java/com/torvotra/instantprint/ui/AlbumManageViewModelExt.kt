/*
 * Extension functions on PhotoLiveViewModel for album management: loading the category list and
 * the album's category and AI-pick switches, moving photos between categories, and reading an
 * image's name, content type and size. Each server call sends the stored authToken as a Bearer
 * header and does nothing when that token is null. Server and network failures go to
 * _toastMessage, and cancellation is always rethrown.
 */
package com.torvotra.instantprint.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.AlbumManageApi
import com.torvotra.instantprint.data.remote.CategoryListData
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.ReclassifyRequest
import com.torvotra.instantprint.data.remote.WebAuthResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拉取分类列表 + 当前相册的分类开关。 */
fun PhotoLiveViewModel.loadManageCategories(albumId: Int) {
    // The album id is recorded before the token check, so it is kept even when nothing loads.
    _manageAlbumId.value = albumId
    val token = authToken ?: return
    viewModelScope.launch(Dispatchers.IO) {
        _manageCategoriesLoading.value = true
        try {
            val listResp = AlbumManageApi.api.categories("Bearer $token", albumId)
            // Both requests run one after the other, and an exception in either skips both
            // results.
            val detailResp = PhotoLiveApi.api.albumDetail("Bearer $token", albumId)
            val listBody = listResp.body()
            if (listResp.isSuccessful && listBody != null && listBody.code == 0 && listBody.data != null) {
                _manageCategories.value = listBody.data!!.categories
                _manageUncategorizedCount.value = listBody.data!!.uncategorizedCount
            } else {
                _toastMessage.value = listBody?.msg ?: "分类加载失败"
            }
            val detailBody = detailResp.body()
            // The detail result is applied separately from the list result, and a failed detail
            // request shows no toast.
            if (detailResp.isSuccessful && detailBody != null && detailBody.code == 0 && detailBody.data != null) {
                _isCategoryEnabled.value = detailBody.data!!.isCategoryEnabled == 1
                _manageAiPickEnabled.value = detailBody.data!!.aiPickEnabled == 1
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            _toastMessage.value = "分类加载失败：${friendlyNetworkError(e)}"
        } finally {
            // Runs on success, error and cancellation, so the loading flag never stays set.
            _manageCategoriesLoading.value = false
        }
    }
}

/** 重新归组：把一批照片移到某分类，成功后回调 onSuccess */
fun PhotoLiveViewModel.reclassifyManagePhotos(
    albumId: Int,
    photoIds: List<Long>,
    categoryId: Int?,
    onSuccess: () -> Unit,
) {
    // An empty list or a missing token returns without a request or a toast.
    if (photoIds.isEmpty()) return
    val token = authToken ?: return
    viewModelScope.launch {
        try {
            val resp = AlbumManageApi.api.reclassifyPhotos(
                "Bearer $token", albumId, ReclassifyRequest(photoIds, categoryId),
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.code == 0) {
                // onSuccess runs before the success toast is set.
                onSuccess()
                _toastMessage.value = "已归组 ${photoIds.size} 张照片"
            } else {
                _toastMessage.value = body?.msg ?: "归组失败"
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            _toastMessage.value = "归组失败：${friendlyNetworkError(e)}"
        }
    }
}

/**
 * 从 content URI 中解析出文件名、contentType 与 sizeBytes；
 * 非 content URI 按本地文件路径处理。
 *
 * 内部用 withContext(Dispatchers.IO)。
 */
internal suspend fun resolveImageFileInfo(
    context: Context,
    uri: Uri,
): Triple<String, String, Long>? = withContext(Dispatchers.IO) {
    try {
        // These defaults stay when the provider's row lacks a name or size column.
        var name = "image.jpg"
        var size = 0L
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0 && c.moveToFirst()) c.getString(nameIdx)?.let { name = it }
                val sizeIdx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                // A size column that is present but null leaves size at 0, which triggers the
                // stream read below.
                if (sizeIdx >= 0 && c.moveToFirst() && !c.isNull(sizeIdx)) size = c.getLong(sizeIdx)
            }
        } else {
            // A non-content URI is read as a file path, and a missing path or file yields null.
            uri.path?.let { file ->
                val f = File(file)
                if (f.exists()) {
                    name = f.name
                    size = f.length()
                } else return@withContext null
            } ?: return@withContext null
        }
        // 兜底：没有拿到 size 时，把整个流读出来算
        if (size <= 0) {
            // This reads the whole stream into memory, including for an existing empty file, which
            // gives size 0 again.
            val stream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            val bytes = stream.use { it.readBytes() }
            size = bytes.size.toLong()
        }
        // The content type is derived from the file name, so the "image.jpg" fallback decides it
        // when no name is found.
        Triple(name, PhotoLiveApi.contentTypeFor(name), size)
    } catch (_: Exception) { null }
}
