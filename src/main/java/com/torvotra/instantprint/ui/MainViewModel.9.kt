package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.UsbEventStabilizer
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.OperatedFile
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PrintPreview
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

// This file shows one part of the MainViewModel class: its state holders with their accessors,
// the preview preloading, and the clearing of the preview and reprint caches.
// Members used here and declared in other parts:
//   internal val _connectionState: MutableStateFlow<ConnectionState>
//   internal val _totalPhotos: MutableStateFlow<Int>
//   internal fun clearLocalReprintStats()
//   internal fun clearReprintBitmapsWithRecycle()
//   class PendingPrintRecovery
class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val _cameraBrowseRequested = MutableStateFlow(false)
    val cameraBrowseRequested: StateFlow<Boolean> = _cameraBrowseRequested.asStateFlow()

    internal val _lastCapturedPhoto = MutableStateFlow<CameraPhoto?>(null)
    val lastCapturedPhoto: StateFlow<CameraPhoto?> = _lastCapturedPhoto.asStateFlow()

    internal val _currentPhotoIndex = MutableStateFlow(0)
    val currentPhotoIndex: StateFlow<Int> = _currentPhotoIndex.asStateFlow()

    // ==================== 首页照片来源 ====================
    /** 首页选择：电脑照片 / 相机照片 */
    enum class PhotoSource {
        COMPUTER, CAMERA
    }

    internal val _photoSource = MutableStateFlow(PhotoSource.COMPUTER)
    val photoSource: StateFlow<PhotoSource> = _photoSource.asStateFlow()

    /** 历史记录筛选 */
    enum class PhotoFilter {
        ALL, CAMERA, COMPUTER
    }

    internal val _photoFilter = MutableStateFlow(PhotoFilter.ALL)
    val photoFilter: StateFlow<PhotoFilter> = _photoFilter.asStateFlow()

    /** 生命周期记录 */
    internal val _lifecycleRecords = MutableStateFlow<List<PhotoLifecycleRecord>>(emptyList())
    val lifecycleRecords: StateFlow<List<PhotoLifecycleRecord>> = _lifecycleRecords.asStateFlow()

    internal var permissionResult: CompletableDeferred<Boolean>? = null

    internal val _operatedFiles = MutableStateFlow<List<OperatedFile>>(emptyList())
    val operatedFiles: StateFlow<List<OperatedFile>> = _operatedFiles.asStateFlow()

    internal val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    // ==================== Preview bitmap cache ====================
    internal val previewCacheFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "preview_cache_data.json")
    }
    private val previewCacheManager = PreviewCacheManager(application)
    internal val previewCacheMap = mutableMapOf<Int, Bitmap>()
    private val PRELOAD_AHEAD = 2
    private val PRELOAD_BEHIND = 1
    private var preloadJob: Job? = null

    @Volatile
    internal var serverVersion: Int = 0
    internal var autoRefreshJob: Job? = null
    internal var snVerifyJob: Job? = null

    @Volatile
    internal var pendingPrintRecovery: PendingPrintRecovery? = null

    internal val _isPrinting = MutableStateFlow(false)
    val isPrinting: StateFlow<Boolean> = _isPrinting.asStateFlow()

    internal val _isReprinting = MutableStateFlow(false)
    val isReprinting: StateFlow<Boolean> = _isReprinting.asStateFlow()
    @Volatile internal var consecutiveFailCount: Int = 0
    @Volatile internal var wasDisconnected: Boolean = false
    internal val MAX_FAIL_BEFORE_DISCONNECT = 2

    // ==================== 重印功能 ====================

    // Reprint state
    // reprintPreviewCache 是源数据，reprintPreviewFlow 是 UI 观察者
    internal val MAX_REPRINT_CACHE_ENTRIES = 200
    internal val reprintPreviewCache = mutableMapOf<String, PrintPreview>()
    internal val _reprintPreviewFlow = MutableStateFlow<Map<String, PrintPreview>>(emptyMap())
    val reprintPreviewFlow: StateFlow<Map<String, PrintPreview>> = _reprintPreviewFlow.asStateFlow()

    internal val reprintBitmapCache = mutableMapOf<String, Bitmap>()
    internal val _reprintBitmapFlow = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val reprintBitmapFlow: StateFlow<Map<String, Bitmap>> = _reprintBitmapFlow.asStateFlow()

    // 自动重连与 USB 防抖
    internal var connectJob: Job? = null
    internal var reconnectJob: Job? = null
    internal var cameraConnectJob: Job? = null
    internal var cameraTeardownJob: Job? = null
    internal val usbStabilizer = UsbEventStabilizer(2000L)
    internal var usbStabilizeJob: Job? = null
    internal var usbDetachCleanupJob: Job? = null

    // 持久化下载缓存文件（重启的不丢）
    internal val reprintCacheFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "reprint_cache_data.json")
    }
    internal val reprintThumbFile by lazy {
        File(getApplication<Application>().getExternalFilesDir(null), "reprint_thumb_cache.json")
    }

    // OkHttpClient 复用连接池（懒初始化）
    private val httpClient by lazy {
        // One lazily built client is shared by all preview requests so connections are pooled.
        // Each connect or read waits at most 15 seconds.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these shared instances must
     * not be used from several threads at once.
     */
    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    internal val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    private fun preloadPreview(index: Int) {
        // 新加载触发时取消旧的预加载任务
        preloadJob?.cancel()
        preloadJob = viewModelScope.launch {
            // With no server URL, nothing is preloaded, and the cancelled job is not replaced by
            // any work.
            val serverUrl = _connectionState.value.serverUrl ?: return@launch
            val total = _totalPhotos.value
            // The window runs from one before to two after the shown photo, clipped to 0 until
            // total and minus entries already cached. With index 5 and total 7, this gives 4, 5,
            // 6.
            val indices = (-PRELOAD_BEHIND..PRELOAD_AHEAD)
                .map { index + it }
                .filter { it in 0 until total }
                .filter { previewCacheMap[it] == null }

            for (i in indices) {
                try {
                    val previewUrl = "$serverUrl/api/print/preview/$i"
                    val request = Request.Builder().url(previewUrl)
                        .header("User-Agent", "Mozilla/5.0 (Android)").build()

                    withContext(Dispatchers.IO) {
                        httpClient.newCall(request).execute().use { response ->
                            val bytes = response.body?.bytes()
                            // A failed response, a missing body or undecodable bytes leaves no
                            // entry, so the index is requested again on a later preload.
                            if (response.isSuccessful && bytes != null) {
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
                                    synchronized(previewCacheMap) {
                                        previewCacheMap[i] = bitmap
                                    }
                                }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrow so that cancelling preloadJob stops the loop at once, rather than
                    // being logged as a failed preview and moving on to the next index.
                    throw e
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Failed to preload preview $i: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns null while the preview for this index is not yet loaded or after the cache was
     * cleared.
     */
    fun getCachedPreviewBitmap(index: Int): Bitmap? {
        return synchronized(previewCacheMap) {
            previewCacheMap[index]
        }
    }

    // 预览缓存刷新触发
    private val _refreshTrigger = MutableStateFlow(0)

    fun clearPreviewCache() {
        synchronized(previewCacheMap) {
            // Recycling makes any bitmap earlier returned by getCachedPreviewBitmap unusable, so
            // callers must not keep drawing one after a clear.
            previewCacheMap.values.forEach { it?.recycle() }
            previewCacheMap.clear()
        }
        previewCacheManager.clear()
        // 删除预览缓存文件
        try {
            // A failed delete is ignored so the remaining caches are still cleared.
            previewCacheFile?.delete()
        } catch (_: Exception) {
        }
        // 清空重印缓存
        reprintPreviewCache.clear()
        // The backing cache is emptied before the flows are reset, so observers never get a
        // snapshot holding recycled bitmaps.
        clearReprintBitmapsWithRecycle()
        _reprintPreviewFlow.value = emptyMap()
        _reprintBitmapFlow.value = emptyMap()
        try {
            reprintCacheFile?.delete()
        } catch (_: Exception) {
        }
        try {
            reprintThumbFile?.delete()
        } catch (_: Exception) {
        }
        // 清空操作记录列表
        _operatedFiles.value = emptyList()
        // 清空本地重印统计
        clearLocalReprintStats()
        // 触发刷新，通知界面重新加载
        _refreshTrigger.value = _refreshTrigger.value + 1
    }
}
