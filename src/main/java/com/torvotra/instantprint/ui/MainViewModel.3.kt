package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.AlignmentManager
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.PhotoDedupLedger
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.camera.ftp.FtpServerHolder
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.repository.CameraTransferRepository
import com.torvotra.instantprint.data.repository.ConnectionRepository
import com.torvotra.instantprint.data.repository.PhotoLifecycleRepository
import com.torvotra.instantprint.data.repository.PrintRepository
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.util.AppLogger
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var autoRefreshJob: Job? = null
    private var cameraConnectJob: Job? = null
    private var connectJob: Job? = null
    private var ftpCameraServer: FtpCameraServer? = null
    private var ftpIpCollectJob: Job? = null
    private var liveViewFrameJob: Job? = null
    private var liveViewStatusJob: Job? = null
    private var loadOperatedFilesJob: Job? = null
    private var photoCacheSaveJob: Job? = null
    private var preloadJob: Job? = null
    private var preloadNextJob: Job? = null
    private var reconnectJob: Job? = null
    private var snVerifyJob: Job? = null

    internal val localStorage: LocalStorage
    val userRepository: UserRepository
    val connectionRepository: ConnectionRepository
    val printRepository: PrintRepository
    val alignmentManager: AlignmentManager
    val previewCacheManager: PreviewCacheManager
    val photoEditOverridePaths: SnapshotStateMap<String, String>
    val lanReplacedFileNames: SnapshotStateMap<String, Boolean>
    val cameraTransferRepository: CameraTransferRepository
    val photoLifecycleRepository: PhotoLifecycleRepository

    /**
     * The ledger is created on first use, with the application context.
     */
    private val photoDedupLedger: PhotoDedupLedger by lazy {
        PhotoDedupLedger(getApplication<Application>())
    }

    private val _isPrintModeSyncing: MutableStateFlow<Boolean>
    private val _isLoading: MutableStateFlow<Boolean>
    private val _isConnecting: MutableStateFlow<Boolean>
    private val _isPreloading: MutableStateFlow<Boolean>
    private val _toastMessage: MutableStateFlow<String?>
    private val previewPhotos: MutableSharedFlow<CameraPhoto>
    private val photoStateStore: CameraPhotoStateStore
    private val _activePoolKey: MutableStateFlow<String>
    private val _isScanning: MutableStateFlow<Boolean>
    private val _isTransferring: MutableStateFlow<Boolean>
    private val _isCapturing: MutableStateFlow<Boolean>
    private val _liveViewBitmap: MutableStateFlow<Bitmap?>
    private val _isPrinting: MutableStateFlow<Boolean>
    private val _isReprinting: MutableStateFlow<Boolean>
    private val reprintBitmapCache: MutableMap<String, Bitmap>
    private val _isRefreshing: MutableStateFlow<Boolean>

    override fun onCleared() {
        super.onCleared()
        photoStateStore.release()
        photoCacheSaveJob?.cancel()
        AppLogger.detach()
        autoRefreshJob?.cancel()
        connectJob?.cancel()
        cameraConnectJob?.cancel()
        preloadJob?.cancel()
        preloadNextJob?.cancel()
        loadOperatedFilesJob?.cancel()
        snVerifyJob?.cancel()
        reconnectJob?.cancel()
        ftpIpCollectJob?.cancel()
        // The server is stopped through the shared holder, then the local reference is dropped.
        FtpServerHolder.stopAndClear()
        ftpCameraServer = null
        liveViewFrameJob?.cancel()
        liveViewFrameJob = null
        liveViewStatusJob?.cancel()
        liveViewStatusJob = null
        _liveViewBitmap.value = null
        cameraTransferRepository.releaseCameraManager()
        // Busy flags are reset here directly rather than left to the jobs cancelled above.
        _isPrinting.value = false
        _isReprinting.value = false
        _isTransferring.value = false
        _isLoading.value = false
        _isConnecting.value = false
        _isPreloading.value = false
        _isRefreshing.value = false
        _isScanning.value = false
        _isCapturing.value = false
        _isPrintModeSyncing.value = false
    }

    /** Edited override file when present on disk, otherwise the photo's original path. */
    fun printSourcePath(photo: CameraPhoto): String {
        val overridePath = photoEditOverridePaths[photo.id]
        // An override counts only when it is non-blank and the file still exists. A stale entry
        // whose file was deleted falls back to the original path.
        if (!overridePath.isNullOrBlank() && File(overridePath).exists()) {
            return overridePath
        }
        return photo.originalPath
    }

    suspend fun replaceComputerPhoto(filename: String, bitmap: Bitmap): Boolean {
        if (filename.isBlank()) {
            return false
        }
        // JPEG encoding at quality 100 runs on the IO dispatcher. A blank filename returns false
        // before any encoding happens.
        val bytes = withContext(Dispatchers.IO) {
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.toByteArray()
            }
        }
        // On failure the replaced-name map and the bitmap cache are left untouched and only an
        // error is logged.
        val error = printRepository.replacePhoto(filename, bytes).exceptionOrNull()
        if (error == null) {
            // On success the name is marked as replaced and its cached reprint bitmap is evicted,
            // so the next reprint reloads the new source. The size is whole kilobytes by integer
            // division, e.g. 153,600 bytes logs as 150KB.
            lanReplacedFileNames[filename] = true
            reprintBitmapCache.remove(filename)
            addLog(
                "🖌 [修图替换] $filename 已替换电脑端打印源（${bytes.size / 1024}KB）",
                LogType.SUCCESS
            )
            return true
        }
        addLog("修图替换失败：${error.message}", LogType.ERROR)
        return false
    }

    suspend fun restoreComputerPhoto(filename: String): Boolean {
        if (filename.isBlank()) {
            return false
        }
        val error = printRepository.restorePhoto(filename).exceptionOrNull()
        if (error == null) {
            // Restore clears the replaced mark and evicts the same cache entry as a replace does.
            lanReplacedFileNames.remove(filename)
            reprintBitmapCache.remove(filename)
            addLog("↩️ [恢复原图] $filename 已还原为修图前的原图", LogType.SUCCESS)
            return true
        }
        addLog("恢复原图失败：${error.message}", LogType.ERROR)
        return false
    }

    /** Log sink for the camera transfer repository: maps its string level onto [LogType]. */
    private fun onCameraTransferLog(msg: String, type: String) {
        // The match is case-sensitive. Any other string, including lowercase levels, is logged as
        // INFO.
        val logType = when (type) {
            "SUCCESS" -> LogType.SUCCESS
            "ERROR" -> LogType.ERROR
            "WARNING" -> LogType.WARNING
            else -> LogType.INFO
        }
        addLog(msg, logType)
    }

    internal fun setupCameraAutoTransfer() {
        val cameraManager = cameraTransferRepository.cameraManager
        (cameraManager as? CameraPhotoCallbackHost)?.let { host ->
            host.onPhotoCaptured = { photo -> onPhotoReceived(photo, true) }
            host.onPhotoPreviewCaptured = { photo -> onPhotoPreviewReceived(photo) }
        }
        (cameraManager as? CameraPhotoErrorHost)?.onPhotoError = { errorMsg ->
            _toastMessage.value = errorMsg
        }
        // The listener can fire off the main thread, so it hops to Main before comparing managers.
        // The captured manager is checked by identity, so a callback from an older manager logs
        // nothing.
        cameraManager?.setConnectionLostListener { reason ->
            viewModelScope.launch(Dispatchers.Main) {
                // Ignore notifications from a manager that has already been replaced.
                if (cameraTransferRepository.cameraManager !== cameraManager) return@launch
                addLog(reason, LogType.WARNING)
            }
        }
    }

    /**
     * Returns null when there is no manager or it cannot browse.
     */
    internal fun browseManager(): CameraBrowseCapability? =
        cameraTransferRepository.cameraManager as? CameraBrowseCapability

    internal fun onPhotoPreviewReceived(photo: CameraPhoto) {
        val poolKey = _activePoolKey.value
        // Previews are not collected while the print pool is active.
        if (poolKey == "print") {
            return
        }
        // The photo is stamped with the pool key read once above, so the print check and the tag
        // always agree. tryEmit never suspends; if the flow cannot take the photo right away it
        // returns false and the preview is dropped.
        previewPhotos.tryEmit(photo.copy(poolKey = poolKey))
    }
}
