/*
 * Loads a filename's print preview from the shared image cache, or from the API on a cache miss,
 * and caches a non-empty successful body before returning it; any exception becomes a failed
 * Result.
 */
package com.torvotra.instantprint.data.repository

import com.torvotra.instantprint.data.cache.CacheManager
import com.torvotra.instantprint.data.model.PrintPreview

/**
 * 获取预览图 (根据文件名)
 * 
 * 缓存优化：
 * - 先检查缓存，命中则直接返回（快速路径）
 * - 没有缓存才发起网络请求（慢速路径）
 * - 请求成功后将数据放入缓存，供下次使用
 * 
 * @param filename 文件名
 * @param maxSize 最大尺寸
 * @return PrintPreview 对象
 */
suspend fun PrintRepository.getPreviewByFilename(
    filename: String,
    maxSize: Int
): Result<PrintPreview> { return try {
    // 快速路径：先检查缓存
    val cached = CacheManager.imageCache.getPreviewByFilename(filename)
    // The lookup is keyed by filename alone, so a cache hit is returned whatever maxSize was asked
    // for.
    if (cached != null) {
        return Result.success(cached)
    }
    // 慢速路径：发起网络请求
    val response = apiService?.getPreviewByFilename(filename, maxSize)
    // A null apiService gives a null response, which falls into the failure branch.
    if (response != null && response.isSuccessful) {
        Result.success(response.body()?.also { preview ->
            // 请求成功后放入缓存
            CacheManager.imageCache.putPreviewByFilename(filename, preview)
        } ?: throw Exception("Empty response"))
    } else {
        throw Exception("Failed to get preview by filename")
    }
} catch (e: Exception) {
    Result.failure(e)
} }
