package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.model.PrintPreview
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val previewCacheManager = PreviewCacheManager()

    // Decoded bitmaps for the reprint thumbnails, keyed by name.
    private val reprintBitmapCache: MutableMap<String, Bitmap> =
        java.util.Collections.synchronizedMap(LinkedHashMap<String, Bitmap>())

    // Decoded preview bitmaps, keyed by index; guarded by its own lock.
    private val previewCacheMap = mutableMapOf<Int, Bitmap?>()

    internal var periodicVerificationJob: Job? = null

    internal var configPreloading = false

    internal val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    private val _previewCacheCount = MutableStateFlow(0)
    val previewCacheCount = _previewCacheCount.asStateFlow()

    internal fun refreshCacheCount() {
        _previewCacheCount.value = previewCacheManager.size()
    }

    internal var loadOperatedFilesJob: Job? = null

    internal var isReprintThumbnailLoading = false

    /**
     * Volatile so a job assigned on one thread is visible to reads on another.
     */
    @Volatile
    internal var reprintThumbnailOwnerJob: Job? = null

    @Volatile
    internal var reprintThumbnailLoadingStartedAt = 0L

    // Keys of reprint thumbnails currently being loaded.
    internal val reprintThumbnailInflight = mutableSetOf<String>()

    // Recycles every cached reprint bitmap, then empties the cache.
    internal fun clearReprintBitmapsWithRecycle() {
        for (b in reprintBitmapCache.values) {
            // Skipping already-recycled bitmaps keeps recycle from running twice on the same
            // bitmap.
            if (!b.isRecycled) {
                // A failure to recycle one bitmap is swallowed so the remaining bitmaps are still
                // recycled and the cache is still emptied.
                try { b.recycle() } catch (_: Exception) {}
            }
        }
        reprintBitmapCache.clear()
    }

    private fun clearPreviewBitmapsWithRecycle(){
        // The map is guarded by its own monitor, so any other read or write of previewCacheMap
        // must hold this same lock.
        synchronized(previewCacheMap){
            for( b in previewCacheMap.values){
                // Null entries are allowed in this map and are only removed, not recycled.
                if(b != null && !b.isRecycled) {
                    try {b.recycle()} catch(_: Exception){}
                }
            }
            previewCacheMap.clear()
        }

    }

    // Cache files live in the app's external files directory.
    internal val cameraPhotoCacheFile: File by lazy {
        // Resolved on first access, not at construction. If getExternalFilesDir returns null, File
        // treats the name as a relative path.
        File(getApplication<Application>().getExternalFilesDir(null), "camera_photos_cache.json")
    }
    internal val skippedCameraPhotosCacheFile: File by lazy {
        File(
            getApplication<Application>().getExternalFilesDir(null),
            "skipped_camera_photos_cache.json"
        )
    }

    data class PendingPrintRecovery(
        val fileName: String,
        val originalIndex: Int,
        val serverVersionBefore: Int,
        val timestamp: Long
    )

    enum class PhotoFilter {
        ALL,
        CAMERA,
        COMPUTER
    }

    enum class PhotoSource {
        COMPUTER,
        CAMERA
    }

    data class PreviewAndBitmap(val preview: PrintPreview?, val bitmap: Bitmap?)

}
