package com.torvotra.instantprint.data.cache

import com.torvotra.instantprint.data.model.PrintPreview

/**
 * Cached Preview - 缓存的预览数据
 */
data class CachedPreview(
    val index: Int,
    val preview: PrintPreview,
    val loadTime: Long = System.currentTimeMillis()
)
