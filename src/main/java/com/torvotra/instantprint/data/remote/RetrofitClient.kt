/*
 * Offers category lookups for a photo-live album. Each lookup prefixes Bearer to the token, calls
 * PhotoLiveApi.api and folds the Retrofit response into an ApiResult through the shared call
 * helper.
 */
package com.torvotra.instantprint.data.remote

import retrofit2.Response

/**
 * 照片直播分类查询的另一组入口：传入的 token 不带前缀，这里补上 "Bearer "，
 * 结果包成 [ApiResult]。底层共用 [PhotoLiveApi.api]。
 */
object RetrofitClient {

    val client = Client

    /** 相册是否启用分类。 */
    data class CategoryEnabledData(val categoryEnabled: Boolean)

    object Client {
        /**
         * Only the value 1 counts as enabled, so 0 or any other number gives false. Errors pass
         * through unchanged.
         */
        suspend fun getCategoryEnabled(token: String, albumId: Int): ApiResult<CategoryEnabledData> =
            when (val r = call { PhotoLiveApi.api.albumDetail("Bearer $token", albumId) }) {
                is ApiResult.Success -> ApiResult.Success(CategoryEnabledData(r.data.isCategoryEnabled == 1))
                is ApiResult.Error -> r
            }

        suspend fun getAlbumCategories(token: String, albumId: Int): ApiResult<CategoryListData> =
            call { PhotoLiveApi.api.albumCategories("Bearer $token", albumId) }

        /** HTTP 2xx、code 0 且带 data 才算成功；异常按网络错误（code -1）返回。 */
        private suspend fun <T> call(request: suspend () -> Response<WebAuthResponse<T>>): ApiResult<T> =
            try {
                val response = request()
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body != null && body.code == 0 && data != null) ApiResult.Success(data)
                else ApiResult.Error(body?.code ?: response.code(), body?.msg?.takeIf { it.isNotBlank() } ?: "请求失败（${response.code()}）")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that it is not turned into a -1 network error.
                throw e
            } catch (e: Exception) {
                ApiResult.Error(-1, e.message ?: "网络异常")
            }
    }
}
