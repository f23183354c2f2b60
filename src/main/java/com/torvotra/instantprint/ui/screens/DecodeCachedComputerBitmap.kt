/*
 * Decodes a cached base64 computer preview synchronously and keeps the result in an LRU cache
 * under bitmapKey; a malformed string or undecodable bytes return null and put nothing in the
 * cache.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.torvotra.instantprint.data.model.PrintPreview

/**
 * base64 캐시된 컴퓨터 프리뷰를 동기 디코드 후 [viewerComputerBitmapCache]에 저장.
 */
internal fun decodeCachedComputerBitmap(cachedPreview: PrintPreview, bitmapKey: String): Bitmap? {
    return try {
        val bytes = Base64.decode(cachedPreview.image, Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (decoded != null) {
            viewerComputerBitmapCache.put(bitmapKey, decoded)
            decoded
        } else null
    } catch (_: Exception) { null }
}

/** 全屏查看器里电脑端预览的解码缓存（按字节计，32MB）。 */
internal val viewerComputerBitmapCache = object : android.util.LruCache<String, Bitmap>(32 * 1024 * 1024) {
    // Entries are sized in bytes, so a 1000x1000 ARGB_8888 bitmap takes 4,000,000 of the
    // 33,554,432-byte budget.
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
