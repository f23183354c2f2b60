package com.torvotra.instantprint.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.LogRelayUploader
import com.torvotra.instantprint.data.repository.PrintRepository
import com.torvotra.instantprint.ui.screens.ConnectMode
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.DeviceUtil
import com.torvotra.instantprint.util.SystemLogFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // 日志上报中用于标识构建的标记
        private const val BUILD_MARKER = "LOG_RELAY_20261023_05"
    }

    private val localStorage = LocalStorage(application)
    private val printRepository = PrintRepository(application)

    private val _currentUser = MutableStateFlow<User?>(null)
    private val _serverFileNames = MutableStateFlow<List<String>>(emptyList())
    private val _serverPhotoTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    internal val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    internal val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting
    internal val _isPreloading = MutableStateFlow(true)
    val isPreloading: StateFlow<Boolean> = _isPreloading

    // 打印连接方式
    private val _printConnectMode = MutableStateFlow(ConnectMode.ANDROID_CONNECT)
    val printConnectMode: StateFlow<ConnectMode> = _printConnectMode

    // 是否暂停向打印池注入照片
    private val _printPoolIngestPaused = MutableStateFlow(false)
    val printPoolIngestPaused: StateFlow<Boolean> = _printPoolIngestPaused

    // 当前是否处于打印模式
    private val _printModeActive = MutableStateFlow(false)
    val printModeActive: StateFlow<Boolean> = _printModeActive

    internal val _selectedCloudAlbumId = MutableStateFlow<Int?>(null)
    val selectedCloudAlbumId: StateFlow<Int?> = _selectedCloudAlbumId
    internal val _cloudAlbumManuallySet = MutableStateFlow(false)

    internal val _cloudLoggedIn = MutableStateFlow(false)
    val cloudLoggedIn: StateFlow<Boolean> = _cloudLoggedIn
    internal val _cloudPcOnline = MutableStateFlow(false)
    val cloudPcOnline: StateFlow<Boolean> = _cloudPcOnline
    internal val _cloudLatencyMs = MutableStateFlow<Int?>(null)
    val cloudLatencyMs: StateFlow<Int?> = _cloudLatencyMs
    internal val _lanPingMs = MutableStateFlow<Int?>(null)
    val lanPingMs: StateFlow<Int?> = _lanPingMs

    // 云端打印进度
    internal val _cloudPrintProgress = MutableStateFlow<List<CloudPrintProgress>>(emptyList())
    val cloudPrintProgress: StateFlow<List<CloudPrintProgress>> = _cloudPrintProgress
    internal val cloudPrintPollJobs = mutableMapOf<Long, Job>()
    private val _cloudPrintResult = MutableSharedFlow<CloudPrintResult>()
    val cloudPrintResult: SharedFlow<CloudPrintResult> = _cloudPrintResult
    internal val cloudPrintInFlightPhotoIds = mutableSetOf<String>()

    private val _lanPrintResult = MutableSharedFlow<LanPrintResult>()
    val lanPrintResult: SharedFlow<LanPrintResult> = _lanPrintResult

    private val _printAnimationEvent = MutableSharedFlow<PrintAnimationEvent>()
    val printAnimationEvent: SharedFlow<PrintAnimationEvent> = _printAnimationEvent

    private val _photoFilter = MutableStateFlow(PhotoFilter.ALL)

    enum class PhotoFilter { ALL, CAMERA, COMPUTER }

    internal fun updateServerFileNames(names: List<String>?) {
        // null leaves the previous list in place, while an empty list clears it.
        if (names == null) return
        _serverFileNames.value = names
        // Photo times are re-read on every name update so the two flows stay in step.
        _serverPhotoTimes.value = printRepository.getLastPhotoTimes()
    }

    /**
     * 手动上报：把系统日志文件尾部 + 内存日志一起上传到中转服务器。
     * 必须登录；内容超过 900000 字符时截断。
     *
     * 在 IO 线程里读日志/拼串/上传；本方法只在主线程做"已登录"和"非空"判定。
     * @return true=开始上报；false=未登录/内容为空，调用方立刻提示
     */
    fun uploadLogsToSupport(logText: String): Boolean {
        if (_currentUser.value == null) {
            AppLogger.e("日志上传中止：当前未登录，无法附带账号信息")
            return false
        }
        if (logText.isBlank()) {
            AppLogger.e("日志上传中止：日志内容为空")
            return false
        }
        // The auto upload passes the same literal, so change both together.
        val buildTag = "4.3.20 (101)"
        viewModelScope.launch(Dispatchers.IO) {
            // 附带系统日志文件尾部 400 行；读取失败时按空处理
            val systemLogPart: String = try {
                SystemLogFile.readTail(getApplication(), 400).joinToString("\n")
            } catch (_: Throwable) { "" }
            // 内存日志已含崩溃段时不再附带系统日志尾部
            val hasUi = logText.contains("████ 崩溃")
            val content = buildString {
                append("BUILD_MARKER=").append(BUILD_MARKER).append('\n')
                append("MANUAL_UPLOAD\n")
                if (systemLogPart.isNotBlank() && !hasUi) {
                    append("===== SYSTEM_LOG_TAIL =====\n")
                    append(systemLogPart).append('\n')
                }
                append("===== MEMORY_LOG =====\n")
                append(logText)
            }.let { if (it.length > 900_000) it.take(900_000) + "\n…(已截断)" else it }
            val ok = LogRelayUploader.upload(relaySerial(), Build.MODEL ?: "", buildTag, BUILD_MARKER, content)
            if (ok) {
                addLog("日志已上传到本机中转服务器", LogType.SUCCESS)
            } else {
                addLog("日志中转上传失败，请检查网络/白名单", LogType.ERROR)
            }
        }
        // true only means the upload was launched. Success or failure arrives later as a log entry
        // from the IO coroutine.
        return true
    }

    // 中转身份用设备 ANDROID_ID；每次调用现取，不缓存到字段
    private fun relaySerial(): String = DeviceUtil.getAndroidId(getApplication())

    // 自动日志中转：30 秒内最多上传一次
    private var lastAutoRelayUploadAt: Long = 0

    internal fun autoUploadLogsToRelay(reason: String) {
        val now = System.currentTimeMillis()
        // lastAutoRelayUploadAt starts at 0, so the first call always passes. The stamp is set
        // before the upload runs, so a failed upload still blocks retries for 30 s. For example, a
        // call 12_000 ms after the last one is dropped.
        if (now - lastAutoRelayUploadAt < 30_000L) return
        lastAutoRelayUploadAt = now
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val systemLogPart: String = try {
                SystemLogFile.readTail(app, 400).joinToString("\n")
            } catch (_: Throwable) { "" }
            val content = buildString {
                append("BUILD_MARKER=").append(BUILD_MARKER).append('\n')
                append("AUTO_UPLOAD reason=").append(reason).append(" at=").append(now).append('\n')
                append(systemLogPart)
            }
            // The result is discarded and nothing is added to the logs, unlike the manual upload.
            LogRelayUploader.upload(relaySerial(), Build.MODEL ?: "", "4.3.20 (101)", BUILD_MARKER, content)
        }
    }

    fun setPrintConnectMode(mode: ConnectMode) {
        _printConnectMode.value = mode
        // 互联网模式只看相机照片
        _photoFilter.value = if (mode == ConnectMode.INTERNET) PhotoFilter.CAMERA else PhotoFilter.ALL
    }

    fun setPrintPoolIngestPaused(paused: Boolean) {
        _printPoolIngestPaused.value = paused
    }

    fun setPrintModeActive(active: Boolean) {
        _printModeActive.value = active
    }

    fun setSelectedCloudAlbumId(albumId: Int?) {
        _selectedCloudAlbumId.value = albumId
        // Every call counts as a manual choice, including clearing the album with null.
        _cloudAlbumManuallySet.value = true
    }

    internal fun emitCloudPrintResult(result: CloudPrintResult) {
        // Only a successful result with a non-blank photo id is marked printed, but every result
        // is still emitted to collectors.
        if (result.success && result.photoId.isNotBlank()) {
            markPrinted(result.photoId, result.printCount)
        }
        viewModelScope.launch {
            _cloudPrintResult.emit(result)
        }
    }

    internal fun emitLanPrintResult(photoId: String, printCount: Int) {
        // LAN results are always marked printed, with no success check.
        markPrinted(photoId, printCount)
        viewModelScope.launch {
            _lanPrintResult.emit(LanPrintResult(photoId, printCount))
        }
    }

    internal fun emitPrintAnimation(fileName: String, count: Int, thumbPath: String? = null) {
        // The setting is read on every call. While it is off, no event is emitted at all.
        if (!localStorage.isPrintAnimationEnabled()) return
        viewModelScope.launch {
            _printAnimationEvent.emit(PrintAnimationEvent(fileName, count, thumbPath))
        }
    }
}
