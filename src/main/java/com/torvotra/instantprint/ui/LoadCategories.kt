/*
 * Requests an album's categories and then its detail, and writes the category-enabled flag and the
 * category list into the view model. Each successful result is cached with a timestamp. If the
 * user switched albums meanwhile, the results are discarded. On failure, cached values are used,
 * or an empty list or false.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.CategoryListData
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import kotlin.coroutines.cancellation.CancellationException

/** [PhotoLiveViewModel.loadCategories] 的主体。 */
internal suspend fun loadCategories(
    model: PhotoLiveViewModel,
    token: String,
    albumId: Int,
    cachedEnabled: Pair<Long, Boolean>?
) {
    try {
        val resp = PhotoLiveApi.api.albumCategories("Bearer $token", albumId)
        // 分类是否启用取自相册详情接口
        val detailResp = PhotoLiveApi.api.albumDetail("Bearer $token", albumId)
        // Both requests finish before this check, so a late response for a previously selected
        // album never overwrites the current album's state.
        if (model._selectedAlbumId.value != albumId) return

        val detailBody = detailResp.body()
        val detail = detailBody?.data
        // 详情接口失败时不写缓存，回退到已缓存的值（无缓存则为 false）。
        val detailOk = detailResp.isSuccessful
                && detailBody != null && detailBody.code == 0 && detail != null
        // Enabled only when the detail call succeeded and isCategoryEnabled equals 1; any other
        // value, including null, yields false.
        val enabled = detailOk && detail?.isCategoryEnabled == 1
        if (detailOk) {
            model._isCategoryEnabled.value = enabled
            model.categoryEnabledCache[albumId] = System.currentTimeMillis() to enabled
        } else {
            model._isCategoryEnabled.value = cachedEnabled?.second ?: false
        }

        // categories 接口失败时不写缓存。
        val body = resp.body()
        val data = body?.data
        if (resp.isSuccessful && body != null && body.code == 0 && data != null) {
            model.applyCategories(data.categories, enabled, albumId)
            model.categoriesCache[albumId] = System.currentTimeMillis() to data.categories
        } else if (model.categoriesCache[albumId] == null) {
            // 没缓存可兜底时清空避免残留旧相册数据
            model._categories.value = emptyList()
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
        throw e
    } catch (_: Exception) {
        // 网络/解析失败：保留旧数据（如果有），不强行覆盖
        if (model._selectedAlbumId.value == albumId && model.categoriesCache[albumId] == null) {
            model._categories.value = emptyList()
        }
    }
}
