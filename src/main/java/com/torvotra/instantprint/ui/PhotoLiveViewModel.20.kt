package com.torvotra.instantprint.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.remote.AiPickCounts
import com.torvotra.instantprint.data.remote.AlbumCategory
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.AlbumDetail
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.CloudRetouchCounts
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.data.remote.PhotoCounts
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PhotoLiveViewModel(application: Application) : AndroidViewModel(application) {
    internal val _manageAlbumId = MutableStateFlow(-1)
    val manageAlbumId: StateFlow<Int> = _manageAlbumId

    private val _managePhotos = MutableStateFlow<List<AlbumPhoto>>(emptyList())
    val managePhotos: StateFlow<List<AlbumPhoto>> = _managePhotos
    private val _managePhotosLoading = MutableStateFlow(false)
    val managePhotosLoading: StateFlow<Boolean> = _managePhotosLoading
    internal val _manageAlbumDetail = MutableStateFlow<AlbumDetail?>(null)
    val manageAlbumDetail: StateFlow<AlbumDetail?> = _manageAlbumDetail
    private val _managePhotoStatus = MutableStateFlow("active")
    val managePhotoStatus: StateFlow<String> = _managePhotoStatus
    private val _managePhotoCounts = MutableStateFlow(PhotoCounts())
    val managePhotoCounts: StateFlow<PhotoCounts> = _managePhotoCounts
    private val _manageCategoryFilter = MutableStateFlow<Int?>(null)
    val manageCategoryFilter: StateFlow<Int?> = _manageCategoryFilter
    private val _manageAiFilter = MutableStateFlow("")
    val manageAiFilter: StateFlow<String> = _manageAiFilter
    private val _manageAiPickCounts = MutableStateFlow(AiPickCounts())
    val manageAiPickCounts: StateFlow<AiPickCounts> = _manageAiPickCounts
    internal val _manageAiPickEnabled = MutableStateFlow(false)
    val manageAiPickEnabled: StateFlow<Boolean> = _manageAiPickEnabled
    internal val _manageCategories = MutableStateFlow<List<AlbumCategory>>(emptyList())
    val manageCategories: StateFlow<List<AlbumCategory>> = _manageCategories
    internal val _manageUncategorizedCount = MutableStateFlow(0)
    val manageUncategorizedCount: StateFlow<Int> = _manageUncategorizedCount
    internal val _manageCategoriesLoading = MutableStateFlow(false)
    val manageCategoriesLoading: StateFlow<Boolean> = _manageCategoriesLoading

    internal val _cloudRetouchCounts = MutableStateFlow(CloudRetouchCounts())
    val cloudRetouchCounts: StateFlow<CloudRetouchCounts> = _cloudRetouchCounts
    internal val _cloudRetouchCountsLoading = MutableStateFlow(false)
    val cloudRetouchCountsLoading: StateFlow<Boolean> = _cloudRetouchCountsLoading
    internal val _albumCloudRetouch = MutableStateFlow<AlbumCloudRetouchConfig?>(null)
    val albumCloudRetouch: StateFlow<AlbumCloudRetouchConfig?> = _albumCloudRetouch
    internal val _cloudRetouchSaving = MutableStateFlow(false)
    val cloudRetouchSaving: StateFlow<Boolean> = _cloudRetouchSaving
    internal val _cloudRetouchPresets = MutableStateFlow<List<CloudRetouchPreset>>(emptyList())
    val cloudRetouchPresets: StateFlow<List<CloudRetouchPreset>> = _cloudRetouchPresets

    private var managePhotoRequest = 0L
    private var managePhotoRevision: Pair<Int, String?>? = null
    private var uploadJob: Job? = null
    private var uploadNetworkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCleared() {
        super.onCleared()
        // 取消后台上传任务
        uploadJob?.cancel()
        uploadNetworkCallback?.let { callback ->
            try {
                val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
                // 注销失败时忽略
            }
            uploadNetworkCallback = null
        }
    }

    /**
     * Reloads only when the server reports a photo revision that differs from the one recorded by
     * the last successful load of this same album; any failure is silently ignored.
     */
    suspend fun refreshManagePhotosIfChanged(albumId: Int) {
        val token = authToken ?: return
        val current = managePhotoRevision
        // Skipped while a load is running or before any load has recorded a revision for this
        // album.
        if (_managePhotosLoading.value || current == null || current.first != albumId) return
        // Captured before the probe so a load started meanwhile makes this result stale.
        val request = managePhotoRequest
        val revision = try {
            // A one-item page is fetched only to read the current revision.
            val response = PhotoLiveApi.api.albumPhotos("Bearer $token", albumId, limit = 1)
            response.body()?.takeIf { it.code == 0 }?.data?.photoRevision
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        } ?: return
        if (request != managePhotoRequest || revision == managePhotoRevision?.second) return
        loadManagePhotos(albumId, _managePhotoStatus.value, _manageCategoryFilter.value)
        // revision 变化时同时刷新分类列表
        loadManageCategories(albumId)
    }

    /**
     * Each call supersedes earlier ones; only the newest request may change the photo list or the
     * loading flag.
     */
    fun loadManagePhotos(
        albumId: Int,
        status: String = "active",
        categoryId: Int? = null,
        aiFilter: String? = null
    ) {
        // Filters are stored before the token check, so they persist even when no request is sent.
        _managePhotoStatus.value = status
        _manageCategoryFilter.value = categoryId
        // AI 精选筛选；不传则沿用当前值
        if (aiFilter != null) _manageAiFilter.value = aiFilter
        val effectiveAiFilter = aiFilter ?: _manageAiFilter.value
        val token = authToken ?: return
        // Incremented before launching so any response from an older call is recognised as stale.
        val request = ++managePhotoRequest
        viewModelScope.launch {
            _managePhotosLoading.value = true
            try {
                val response = PhotoLiveApi.api.albumPhotos(
                    "Bearer $token", albumId,
                    status = status, categoryId = categoryId?.toString() ?: "", aiFilter = effectiveAiFilter
                )
                val body = response.body()
                // Checked after the body is read so a stale response never overwrites newer data.
                if (request != managePhotoRequest) return@launch
                if (!response.isSuccessful || body == null || body.code != 0 || body.data == null) {
                    // A failed load clears the list rather than leaving the previous album's
                    // photos.
                    _managePhotos.value = emptyList()
                    _toastMessage.value = body?.msg ?: "照片加载失败"
                    return@launch
                }
                // Paired with the album id so the revision check never compares across albums.
                managePhotoRevision = albumId to body.data.photoRevision
                _managePhotos.value = body.data.photos
                // Counts are replaced only when present, so previous values are kept otherwise.
                body.data.counts?.let { _managePhotoCounts.value = it }
                body.data.aiCounts?.let { _manageAiPickCounts.value = it }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                if (request == managePhotoRequest) _toastMessage.value = "照片加载失败：${e.friendlyNetworkError()}"
            } finally {
                // An older request finishing must not clear the flag of a newer one still running.
                if (request == managePhotoRequest) _managePhotosLoading.value = false
            }
        }
    }

    companion object
}
