package com.torvotra.instantprint.ui

import android.app.Application
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.camera.ftp.FtpCameraServer
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.ConnectionState
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.PrintPreview
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.notification.NotificationHelper
import com.torvotra.instantprint.data.remote.FeishuNotifier
import com.torvotra.instantprint.data.remote.WebStorageInfo
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the screen state as private mutable flows, each exposed read-only beside it; saved
 * preferences are read from LocalStorage once, at construction.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val localStorage = LocalStorage(application)
    val notificationHelper = NotificationHelper(application)
    internal val feishuNotifier = FeishuNotifier()

    internal val _currentUser = MutableStateFlow(localStorage.getUser())
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /** 恢复会话中 */
    internal val _isRestoringSession = MutableStateFlow(false)
    val isRestoringSession: StateFlow<Boolean> = _isRestoringSession.asStateFlow()

    internal val _loginPromptFeature = MutableStateFlow<String?>(null)
    val loginPromptFeature: StateFlow<String?> = _loginPromptFeature.asStateFlow()

    internal val _storageInfo = MutableStateFlow(WebStorageInfo())
    val storageInfo: StateFlow<WebStorageInfo> = _storageInfo.asStateFlow()

    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal val _printMode = MutableStateFlow(false)
    val printMode: StateFlow<Boolean> = _printMode.asStateFlow()

    internal val _printSettings = MutableStateFlow<PrintSettings>(run {
        PrintSettings.fromJson(localStorage.getPrintSettingsJson())
    })
    val printSettings: StateFlow<PrintSettings> = _printSettings.asStateFlow()

    internal val _printSettingsSyncing = MutableStateFlow(false)
    val printSettingsSyncing: StateFlow<Boolean> = _printSettingsSyncing.asStateFlow()

    internal val _cloudPrintSettings = MutableStateFlow<PrintSettings?>(null)
    val cloudPrintSettings: StateFlow<PrintSettings?> = _cloudPrintSettings.asStateFlow()

    internal val _cloudPrintSettingsSyncing = MutableStateFlow(false)
    val cloudPrintSettingsSyncing: StateFlow<Boolean> = _cloudPrintSettingsSyncing.asStateFlow()

    internal val _cloudSettingsReported = MutableStateFlow(false)
    val cloudSettingsReported: StateFlow<Boolean> = _cloudSettingsReported.asStateFlow()

    internal val _lowPerfMode = MutableStateFlow(localStorage.getLowPerfMode())
    val lowPerfMode: StateFlow<Boolean> = _lowPerfMode.asStateFlow()

    internal val _usbConnectionMode = MutableStateFlow(localStorage.getUsbConnectionMode())
    val usbConnectionMode: StateFlow<UsbConnectionMode> = _usbConnectionMode.asStateFlow()
    /**
     * Derived eagerly, with the initial value taken from the current mode, so it reads correctly
     * before any collector subscribes.
     */
    val usbCameraEnabled: StateFlow<Boolean> = _usbConnectionMode
        .map { it != UsbConnectionMode.OFF }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = _usbConnectionMode.value != UsbConnectionMode.OFF
        )

    internal val _backgroundRunEnabled = MutableStateFlow(localStorage.getBackgroundRunEnabled())
    val backgroundRunEnabled: StateFlow<Boolean> = _backgroundRunEnabled.asStateFlow()

    internal val _photoUploadActive = MutableStateFlow(false)
    val photoUploadActive: StateFlow<Boolean> = _photoUploadActive.asStateFlow()
    fun setPhotoUploadActive(active: Boolean) {
        _photoUploadActive.value = active
        updateKeepAlive()
    }

    internal var cameraWakeLock: PowerManager.WakeLock? = null

    internal val _ftpCameraEnabled = MutableStateFlow(localStorage.getFtpCameraEnabled())
    val ftpCameraEnabled: StateFlow<Boolean> = _ftpCameraEnabled.asStateFlow()

    internal var ftpCameraServer: FtpCameraServer? = null

    /**
     * Marks an FTP start that has begun but may not yet have set the running flag, so the USB
     * restore check does not race it.
     */
    internal val ftpStartInFlight = AtomicBoolean(false)

    internal val _ftpServerRunning = MutableStateFlow(false)
    val ftpServerRunning: StateFlow<Boolean> = _ftpServerRunning.asStateFlow()

    internal val _ftpServerIpAddress = MutableStateFlow<String?>(null)
    val ftpServerIpAddress: StateFlow<String?> = _ftpServerIpAddress.asStateFlow()

    internal val _ftpCandidateIps = MutableStateFlow<List<String>>(emptyList())
    val ftpCandidateIps: StateFlow<List<String>> = _ftpCandidateIps.asStateFlow()

    internal val _ftpServerError = MutableStateFlow<String?>(null)
    val ftpServerError: StateFlow<String?> = _ftpServerError.asStateFlow()

    internal val _ftpCameraConnected = MutableStateFlow(false)
    val ftpCameraConnected: StateFlow<Boolean> = _ftpCameraConnected.asStateFlow()

    /**
     * There is no replay, so collectors that subscribe later miss earlier events. The buffer of 4
     * lets emits go through without waiting on slow collectors.
     */
    internal val _ftpIpChangedEvent = MutableSharedFlow<FtpIpChangedInfo>(extraBufferCapacity = 4)
    val ftpIpChangedEvent: SharedFlow<FtpIpChangedInfo> = _ftpIpChangedEvent.asSharedFlow()

    internal var ftpIpCollectJob: Job? = null

    /**
     * Only this class replaces the job; other code may only join or cancel it.
     */
    internal var ftpTransitionJob: Job? = null
        private set

    internal var cameraTeardownJob: Job? = null

    fun setFtpCameraEnabled(enabled: Boolean) {
        // Repeating the same value is a no-op, so it does not log again or restart the server.
        if (_ftpCameraEnabled.value == enabled) return
        _ftpCameraEnabled.value = enabled
        localStorage.saveFtpCameraEnabled(enabled)
        addLog("FTP 相机连接已" + if (enabled) "开启" else "关闭", LogType.INFO)
        // FTP and USB camera are mutually exclusive; USB is switched off before the FTP transition
        // is queued.
        if (enabled && _usbConnectionMode.value != UsbConnectionMode.OFF) {
            addLog("FTP 与 USB 相机不能同时开启，已自动关闭 USB 相机", LogType.INFO)
            setUsbConnectionMode(UsbConnectionMode.OFF, null)
        }
        applyFtpCameraSelection()
        updateKeepAlive()
    }

    private fun applyFtpCameraSelection() {
        val enabled = _ftpCameraEnabled.value
        // Captured before relaunching, so the new job waits on the previous jobs rather than on
        // itself.
        val previousTransitionJob = ftpTransitionJob
        val previousTeardownJob = cameraTeardownJob
        // 等上一轮切换和相机释放结束后，再按开关状态启停 FTP
        ftpTransitionJob = viewModelScope.launch {
            previousTransitionJob?.cancelAndJoin()
            previousTeardownJob?.join()
            stopFtpServer()
            if (enabled) startFtpServer()
        }
    }

    /**
     * USB remote shoot comes back only during a live capture session, when FTP is off, not
     * running, not starting, and USB is currently off.
     */
    internal fun restoreLiveUsbCamera(activity: MainActivity?) {
        if (_liveCaptureAlbumId.value != null && !_ftpCameraEnabled.value &&
            !_ftpServerRunning.value && !ftpStartInFlight.get() &&
            _usbConnectionMode.value == UsbConnectionMode.OFF
        ) {
            setUsbConnectionMode(UsbConnectionMode.REMOTE_SHOOT, activity)
        }
    }

    fun setFtpPreferredIp(ip: String) {
        // An empty string after trimming is logged as automatic selection.
        val trimmed = ip.trim()
        // The IP is saved even when the server is stopped; it only restarts if it is both running
        // and enabled.
        localStorage.saveFtpPreferredIp(trimmed)
        _ftpServerError.value = null
        if (_ftpServerRunning.value) {
            addLog(
                "FTP 本机 IP 已切换为 " + trimmed.ifEmpty { "自动" } + "，正在重启 FTP",
                LogType.INFO
            )
            if (_ftpCameraEnabled.value) {
                applyFtpCameraSelection()
            }
        }
    }

    internal val _isPrintModeSyncing = MutableStateFlow(false)
    val isPrintModeSyncing: StateFlow<Boolean> = _isPrintModeSyncing.asStateFlow()

    internal val _currentPreview = MutableStateFlow<PrintPreview?>(null)
    val currentPreview: StateFlow<PrintPreview?> = _currentPreview.asStateFlow()

    internal val _totalPhotos = MutableStateFlow(0)
    val totalPhotos: StateFlow<Int> = _totalPhotos.asStateFlow()

    internal val _serverFileNames = MutableStateFlow<List<String>>(emptyList())
    val serverFileNames: StateFlow<List<String>> = _serverFileNames.asStateFlow()

    internal val _serverPhotoTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    val serverPhotoTimes: StateFlow<Map<String, Long>> = _serverPhotoTimes.asStateFlow()

    // 实时捕拍会话的专辑 id
    private val _liveCaptureAlbumId = MutableStateFlow<Int?>(null)

    /**
     * Skips photos with a blank name, and skips work while disconnected. The server map is matched
     * by file name, ignoring case, and the first match wins.
     */
    internal fun fetchFaceCountFromServer(photo: CameraPhoto) {
        viewModelScope.launch {
            try {
                if (!_connectionState.value.isConnected) return@launch
                val name = photo.name
                if (name.isBlank()) return@launch
                refreshFaceCountMap()
                val faceCount = _faceCountMap.value.entries
                    .firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: 0
                // A missing entry counts as 0, and 0 never overwrites an existing count.
                if (faceCount > 0) {
                    var updatedPhoto: CameraPhoto? = null
                    // 人脸数未变化时返回 null，列表保持不变
                    val updated = updateCameraPhotos { photos ->
                        val index = photos.indexOfFirst { it.id == photo.id }
                        // Writing only when the count differs keeps repeat fetches from re-saving
                        // the cache or logging again.
                        if (index >= 0 && photos[index].faceCount != faceCount) {
                            val copy = photos[index].copy(faceCount = faceCount)
                            photos[index] = copy
                            updatedPhoto = copy
                            photos.toList()
                        } else {
                            null
                        }
                    }
                    if (updated != null) {
                        updatedPhoto?.let { newPhoto ->
                            if (_lastCapturedPhoto.value?.id == photo.id) {
                                _lastCapturedPhoto.value = newPhoto
                            }
                        }
                        scheduleCameraPhotosCacheSave()
                        addLog("人脸检测: " + photo.name + " 检测到 " + faceCount + " 人", LogType.SUCCESS)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine's cancellation is not swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                // Failures are only logged; the photo keeps its previous face count.
                Log.w("MainViewModel", "拉取人脸数据失败: " + e.message)
            }
        }
    }
}
