/*
 * Blocks on one HTTP fetch, decodes the image, and stores the bitmap under its index in the shared
 * preview cache, locked for trimming and insertion.
 */
package com.torvotra.instantprint.ui

import android.graphics.BitmapFactory
import android.util.Log
import okhttp3.Request

internal suspend fun MainViewModel.preloadPreviewJob(request: Request, preloadIndex: Int) {
    httpClient.newCall(request).execute().use { response ->
    if (response.isSuccessful) {
        response.body?.byteStream()?.use { inputStream ->
            val bitmap = BitmapFactory.decodeStream(inputStream)
            // A failed HTTP status or an undecodable body leaves the cache unchanged.
            if (bitmap != null) {
                synchronized(previewCacheMap) {
                    if (previewCacheMap.size >= MAX_CACHE_SIZE) {
                        // Evict the lowest indices to make room for the new entry
                        val keysToRemove = previewCacheMap.keys.sorted().take(previewCacheMap.size - MAX_CACHE_SIZE + 1)
                        for (key in keysToRemove) {
                            previewCacheMap[key]?.recycle()
                            previewCacheMap.remove(key)
                        }
                    }
                    previewCacheMap[preloadIndex] = bitmap
                }
                Log.d("MainViewModel", "Preloaded preview for index: $preloadIndex")
            }
        }
    }
    }
}
