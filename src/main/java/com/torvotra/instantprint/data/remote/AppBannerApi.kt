/*
 * Loads the banner list through PhotoLiveApi and keeps it only when the HTTP call succeeds, a body
 * is present and its code is 0. It drops items with blank image URLs, keeps at most MAX_COUNT of
 * them and rewrites CDN addresses to ask for resized images.
 */
package com.torvotra.instantprint.data.remote

import java.util.concurrent.CancellationException

/**
 * AppBannerApi —— 读取后台配置的活动横幅图。
 * 失败或异常时返回 null(或 fetchBanners 中的空列表)。
 */
object AppBannerApi {
    /** 活动图至多取6张。 */
    private const val MAX_COUNT = 6

    /** CDN 图片且未带查询参数时追加缩放规则,其余原样返回。 */
    private fun cdnUrl(raw: String): String {
        // For example, a CDN address ending in a.jpg gains the resize query, while an address that
        // already has "?" is returned as is, so it never gets a second "?".
        if (raw.isBlank() || !raw.contains("img.banner-cdn.example") || raw.contains("?")) return raw
        return "$raw?x-oss-process=image/resize,w_800,m_lfit"
    }

    suspend fun fetchBanners(): List<AppBannerItem> = fetchBannersOrNull() ?: emptyList()

    suspend fun fetchBannersOrNull(): List<AppBannerItem>? {
        return try {
            val resp = PhotoLiveApi.api.banners()
            val body = resp.body()
            // A null data field or item list yields an empty list, not null, so only a failed or
            // rejected response returns null.
            if (!resp.isSuccessful || body == null || body.code != 0) null
            else body.data?.items
                .orEmpty()
                .filter { it.imageUrl.isNotBlank() }
                .take(MAX_COUNT)
                .map { it.copy(imageUrl = cdnUrl(it.imageUrl)) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops instead of being
            // swallowed by the catch below.
            throw e
        } catch (_: Exception) {
            null // 网络/解析异常一律回落,不向首页抛异常
        }
    }
}
