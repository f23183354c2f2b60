/*
 * Process-wide holder of a single ImageCache, reporting its entry count and memory size as one
 * pair and clearing it on request.
 */
package com.torvotra.instantprint.data.cache

/**
 * Cache Manager - 管理所有缓存
 */
object CacheManager {
    
    val imageCache = ImageCache()
    
    /**
     * 获取缓存大小信息（条目数, 内存缓存大小）
     */
    fun getCacheSizeInfo(): Pair<Int, Int> {
        val entryCount = imageCache.getEntryCount()
        val memorySize = imageCache.getMemoryCacheSize()
        return Pair(entryCount, memorySize)
    }
    
    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        imageCache.clearAll()
    }
}
