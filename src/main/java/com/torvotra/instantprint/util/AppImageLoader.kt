/*
 * Builds one app-wide Coil ImageLoader and registers it as Coil's singleton once per process.
 * install guards this with a volatile flag checked before and inside a lock. build can also be
 * called on its own to get a loader with the same settings.
 */
package com.torvotra.instantprint.util

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.size.Precision

/**
 * 全局 Coil ImageLoader：限制内存缓存 + INEXACT 解码。
 */
object AppImageLoader {
    private const val MEMORY_CACHE_BYTES = 48L * 1024 * 1024 // 48MB

    @Volatile
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        synchronized(this) {
            // The second check inside the lock stops two threads that both passed the first check
            // from installing twice.
            if (installed) return
            try {
                val ctx = context.applicationContext
                SingletonImageLoader.setUnsafe(build(ctx))
                installed = true
                AppLogger.i("全局 ImageLoader 已注入（缓存 48MB / INEXACT 解码）")
            } catch (e: Exception) {
                AppLogger.e("全局 ImageLoader 注入失败，使用默认配置: ${e.message}")
            }
        }
    }

    fun build(context: Context): ImageLoader {
        val appContext = context.applicationContext ?: context
        return ImageLoader.Builder(appContext)
            .memoryCache { buildMemoryCache(appContext) }
            .precision(Precision.INEXACT)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    /**
     * Both a 20% share of app memory and the fixed byte cap are handed to the cache builder.
     */
    private fun buildMemoryCache(context: Context): MemoryCache {
        return MemoryCache.Builder()
            .maxSizePercent(context, 0.20)
            .maxSizeBytes(MEMORY_CACHE_BYTES)
            .build()
    }
}
