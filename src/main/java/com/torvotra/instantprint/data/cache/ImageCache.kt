/*
 * Keeps PrintPreview objects in two separate maps, one keyed by index and one by filename, and
 * decodes each preview's Base64 image into a Bitmap stored in a single shared LruCache under
 * "preview_<index>" or "filename_<name>" keys. Map entries leave only through the clear methods,
 * while bitmaps can be evicted once the memory budget is exceeded. So getBitmap may return null
 * while getPreview still returns the preview. The clear methods remove a key from both the map and
 * the bitmap cache.
 */
package com.torvotra.instantprint.data.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import com.torvotra.instantprint.data.model.PrintPreview
import java.util.concurrent.ConcurrentHashMap

/**
 * 图片缓存管理 - 缓存 PrintPreview 及其 Bitmap
 */
class ImageCache {

    private val memoryCache: LruCache<String, Bitmap>
    private val previewCache = ConcurrentHashMap<Int, PrintPreview>()
    private val filenameCache = ConcurrentHashMap<String, PrintPreview>()
    
    init {
        // The heap limit is taken in KB, and the cache gets one eighth of it. For example, a 256
        // MB heap gives 262144 KB and a 32768 KB budget, which matches sizeOf's KB units.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        
        memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // Integer division means any bitmap under 1 KB counts as 0 toward the budget.
                return bitmap.allocationByteCount / 1024
            }
            
            // Runs on eviction, on remove and on replacement by put, and recycles the outgoing
            // bitmap. A Bitmap obtained from getBitmap must not be used after its key is removed
            // or evicted.
            override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
                // 被同一 Bitmap 替换时不回收
                if (oldValue != newValue && !oldValue.isRecycled) {
                    try {
                        oldValue.recycle()
                    } catch (_: Exception) { }
                }
            }
        }
    }

    /**
     * 保存预览信息并缓存 Bitmap（按索引）
     */
    fun putPreview(index: Int, preview: PrintPreview) {
        previewCache[index] = preview
        // Removing first recycles the old bitmap, so if decoding fails the index has no stale
        // image while the new preview is still stored.
        memoryCache.remove("preview_$index")
        try {
            val imageBytes = Base64.decode(preview.image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap != null) {
                memoryCache.put("preview_$index", bitmap)
            }
        } catch (e: Exception) {
            // Decode errors are swallowed, so the preview stays cached with no bitmap.
            e.printStackTrace()
        }
    }

    /**
     * 获取 PrintPreview（按索引）
     */
    fun getPreview(index: Int): PrintPreview? {
        return previewCache[index]
    }

    /**
     * 保存预览信息并缓存 Bitmap（按文件名）
     */
    fun putPreviewByFilename(filename: String, preview: PrintPreview) {
        // Decoding is skipped only when the Base64 string is unchanged and the bitmap has not been
        // evicted; otherwise it falls through to a full re-decode.
        val existingPreview = filenameCache[filename]
        // 图像未变且 Bitmap 仍在缓存中时只更新预览信息，不重新解码
        if (existingPreview != null && existingPreview.image == preview.image &&
            memoryCache.get("filename_$filename") != null
        ) {
            filenameCache[filename] = preview
            return
        }
        filenameCache[filename] = preview
        memoryCache.remove("filename_$filename")
        try {
            val imageBytes = Base64.decode(preview.image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap != null) {
                memoryCache.put("filename_$filename", bitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取 PrintPreview（按文件名）
     */
    fun getPreviewByFilename(filename: String): PrintPreview? {
        return filenameCache[filename]
    }

    /**
     * 获取 Bitmap（按索引）
     */
    fun getBitmap(index: Int): Bitmap? {
        return memoryCache.get("preview_$index")
    }

    /**
     * 获取 Bitmap（按文件名）
     */
    fun getBitmapByFilename(filename: String): Bitmap? {
        return memoryCache.get("filename_$filename")
    }

    /**
     * 清除指定缓存（按索引）
     */
    fun clearIndex(index: Int) {
        previewCache.remove(index)
        memoryCache.remove("preview_$index")
    }

    /**
     * 清除指定缓存（按文件名）
     */
    fun clearFilename(filename: String) {
        filenameCache.remove(filename)
        memoryCache.remove("filename_$filename")
    }

    /**
     * 清除所有缓存
     */
    fun clearAll() {
        memoryCache.evictAll()
        previewCache.clear()
        filenameCache.clear()
    }

    /**
     * 获取预览信息条目总数
     */
    fun getEntryCount(): Int {
        // A preview stored under both an index and a filename is counted twice.
        return filenameCache.size + previewCache.size
    }

    /**
     * 获取 Bitmap 缓存当前占用（KB）
     */
    fun getMemoryCacheSize(): Int {
        // The value is in KB, because sizeOf reports kilobytes.
        return memoryCache.size().coerceAtLeast(0)
    }
}
