package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.TransferTask
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal var cameraConnectingTicker: Job? = null
    internal var lastActivityRef: WeakReference<MainActivity>? = null
    internal var liveViewFrameJob: Job? = null
    internal var liveViewStatusJob: Job? = null
    internal var pendingAlbumCameraReadPool: String? = null
    internal var photoCacheSaveAtMs: Long = 0L
    internal var photoCacheSaveJob: Job? = null

    private lateinit var localStorage: LocalStorage
    private val _liveCaptureAlbumId = MutableStateFlow<Int?>(null)
    lateinit var liveCaptureAlbumId: StateFlow<Int?> private set
    private val _liveCaptureAlbumName = MutableStateFlow<String?>(null)
    lateinit var liveCaptureAlbumName: StateFlow<String?> private set

    /**
     * Defaults to the print pool until a live-capture session or album pool is selected.
     */
    internal val _activePoolKey = MutableStateFlow("print")

    /** 当前生效的照片池 key：打印池或相册池。 */
    lateinit var activePoolKey: StateFlow<String> private set

    private val _liveCapturePrintPromptShown = MutableStateFlow(false)
    val liveCapturePrintPromptShown: StateFlow<Boolean> = _liveCapturePrintPromptShown.asStateFlow()

    /** 照片状态存储。 */
    private lateinit var photoStateStore: CameraPhotoStateStore

    /** current photo list */
    private lateinit var _cameraPhotos: MutableStateFlow<List<CameraPhoto>>

    /**
     * 照片列表写入锁：改写 _cameraPhotos 的复合 clone→改→赋回 操作须串行化。
     */
    private val photoListLock = ReentrantLock()

    lateinit var cameraPhotosInActivePool: StateFlow<List<CameraPhoto>> private set

    internal val _skippedCameraPhotos = MutableStateFlow<List<CameraPhoto>>(emptyList())
    val skippedCameraPhotos: StateFlow<List<CameraPhoto>> = _skippedCameraPhotos.asStateFlow()
    internal val _selectedPhotos = MutableStateFlow<Set<String>>(emptySet())
    val selectedPhotos: StateFlow<Set<String>> = _selectedPhotos.asStateFlow()
    internal val _transferTasks = MutableStateFlow<List<TransferTask>>(emptyList())
    val transferTasks: StateFlow<List<TransferTask>> = _transferTasks.asStateFlow()
    internal val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    internal val _isTransferring = MutableStateFlow(false)
    val isTransferring: StateFlow<Boolean> = _isTransferring.asStateFlow()
    internal val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()
    internal val _remoteShootVisible = MutableStateFlow(false)
    val remoteShootVisible: StateFlow<Boolean> = _remoteShootVisible.asStateFlow()
    internal val _liveViewBitmap = MutableStateFlow<Bitmap?>(null)
    val liveViewBitmap: StateFlow<Bitmap?> = _liveViewBitmap.asStateFlow()
    internal lateinit var _liveViewStatus: MutableStateFlow<LiveViewStatus> private set
    lateinit var liveViewStatus: StateFlow<LiveViewStatus> private set
    internal val _liveViewHint = MutableStateFlow<String?>(null)
    val liveViewHint: StateFlow<String?> = _liveViewHint.asStateFlow()
    internal val _liveViewFrameSeq = MutableStateFlow(0L)
    val liveViewFrameSeq: StateFlow<Long> = _liveViewFrameSeq.asStateFlow()
    internal val _isFocusing = MutableStateFlow(false)
    val isFocusing: StateFlow<Boolean> = _isFocusing.asStateFlow()
    internal val _cameraDiscovered = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    val cameraDiscovered: StateFlow<List<DiscoveredCamera>> = _cameraDiscovered.asStateFlow()
    internal val _cameraConnected = MutableStateFlow(false)
    val cameraConnected: StateFlow<Boolean> = _cameraConnected.asStateFlow()
    internal val _cameraConnecting = MutableStateFlow(false)
    val cameraConnecting: StateFlow<Boolean> = _cameraConnecting.asStateFlow()
    internal val _cameraConnectElapsedSec = MutableStateFlow(0)
    val cameraConnectElapsedSec: StateFlow<Int> = _cameraConnectElapsedSec.asStateFlow()
    internal val _cameraSessionUp = MutableStateFlow(false)
    val cameraSessionUp: StateFlow<Boolean> = _cameraSessionUp.asStateFlow()
    internal val _cameraConnectHint = MutableStateFlow<String?>(null)
    val cameraConnectHint: StateFlow<String?> = _cameraConnectHint.asStateFlow()
    internal val _cameraReadPrompt = MutableStateFlow<Int?>(null)
    val cameraReadPrompt: StateFlow<Int?> = _cameraReadPrompt.asStateFlow()
    internal val _cameraReadPromptManual = MutableStateFlow(false)
    val cameraReadPromptManual: StateFlow<Boolean> = _cameraReadPromptManual.asStateFlow()
    internal val _cameraReadSlotOptions = MutableStateFlow<List<String>>(emptyList())
    val cameraReadSlotOptions: StateFlow<List<String>> = _cameraReadSlotOptions.asStateFlow()
    private val _lastCapturedPhoto = MutableStateFlow<CameraPhoto?>(null)
    private val _currentPhotoIndex = MutableStateFlow(0)

    /** 更新相机照片列表 */
    internal fun updateCameraPhotos(block: (List<CameraPhoto>) -> List<CameraPhoto>?): List<CameraPhoto>? {
        // The block receives a mutable copy, so edits reach _cameraPhotos only through its return
        // value. Returning null leaves the list untouched. The lock makes read-copy-assign atomic
        // so that concurrent updates cannot overwrite each other's changes.
        photoListLock.withLock {
            val result = block(_cameraPhotos.value.toMutableList())
            if (result != null) _cameraPhotos.value = result
            return result
        }
    }

    /**
     * 从 photoStateStore 移除照片的状态。
     */
    internal fun removePhotoState(id: String) {
        photoStateStore.remove(id)
    }

    /**
     * 进入直播拍摄会话：记录并持久化相册 id/名，生效池切到该相册池。
     */
    fun enterLiveCapture(albumId: Int, albumName: String?, activity: MainActivity?) {
        // A blank or null album name is kept and persisted as null, and the log shows "-" instead.
        val name = albumName?.takeIf { it.isNotBlank() }
        _liveCaptureAlbumId.value = albumId
        _liveCaptureAlbumName.value = name
        // The print prompt flag is reset on every entry, so each session can prompt once again.
        _liveCapturePrintPromptShown.value = false
        localStorage.saveLiveCapture(albumId, name)
        // The pool key must change before clampPhotoIndexToPool, because the clamp filters by
        // _activePoolKey.
        _activePoolKey.value = PhotoPool.albumKey(albumId)
        addLog("直播拍摄会话：进入相册 $albumId（${name ?: "-"}）→ 归池 ${PhotoPool.albumKey(albumId)}", LogType.INFO)
        clampPhotoIndexToPool()
        // 记住传入的 Activity，再用最近的 Activity 恢复 USB 相机
        if (activity != null) lastActivityRef = WeakReference(activity)
        restoreLiveUsbCamera(getLastActivity())
    }

    /** 记录直播拍摄中已提示过打印 */
    fun markLiveCapturePrintPromptShown() {
        _liveCapturePrintPromptShown.value = true
    }

    /** 结束直播拍摄会话，回到打印池 */
    fun switchToPrintCapture() {
        // Logged before clearing so the message still carries the old album id.
        addLog("直播拍摄会话：切回打印池（原直播相册Id=${_liveCaptureAlbumId.value}）", LogType.INFO)
        _liveCaptureAlbumId.value = null
        _liveCaptureAlbumName.value = null
        _liveCapturePrintPromptShown.value = false
        // Persisting nulls clears the stored session, so it is not restored as a live capture.
        localStorage.saveLiveCapture(null, null)
        _activePoolKey.value = "print"
        clampPhotoIndexToPool()
    }

    /**
     * 生效池设为打印池（直播拍摄会话中不切）
     */
    fun setActivePrintPool() {
        // While a live-capture album is set, the active pool stays on that album's pool.
        if (_liveCaptureAlbumId.value != null) return
        _activePoolKey.value = "print"
        clampPhotoIndexToPool()
    }

    /**
     * 生效池设为该相册池；albumId 为空时不变。
     */
    fun setActiveAlbumPool(albumId: Int?) {
        // A null albumId leaves both the pool key and the photo index unchanged.
        if (albumId != null) {
            _activePoolKey.value = PhotoPool.albumKey(albumId)
            clampPhotoIndexToPool()
        }
    }

    /** 按当前池的照片数约束 _currentPhotoIndex，并同步 _lastCapturedPhoto */
    private fun clampPhotoIndexToPool() {
        // The index is a position within this filtered list, which keeps the order of
        // _cameraPhotos, not a position in the full list.
        val inPool = _cameraPhotos.value.filter { it.poolKey == _activePoolKey.value }
        // Example: a pool of 3 photos with index 5 gives index 2. An empty pool gives index 0 and
        // a null _lastCapturedPhoto.
        _currentPhotoIndex.value = if (inPool.isNotEmpty())
            _currentPhotoIndex.value.coerceIn(0, inPool.size - 1) else 0
        _lastCapturedPhoto.value = inPool.getOrNull(_currentPhotoIndex.value)
    }

    /** 按池过滤相机照片（快照） */
    fun cameraPhotosInPool(key: String): List<CameraPhoto> =
        _cameraPhotos.value.filter { it.poolKey == key }

    /** 某个池的照片流 */
    fun cameraPhotosOfPool(key: String): StateFlow<List<CameraPhoto>> =
        _cameraPhotos
            .map { list -> list.filter { it.poolKey == key } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 获取 Activity 引用 */
    internal fun getLastActivity(): MainActivity? {
        return lastActivityRef?.get()
    }

    /** 开始连接：计时器每 500ms 更新已用秒数。 */
    internal fun beginCameraConnecting() {
        // A repeat call while already connecting returns early, so the elapsed counter is not
        // restarted.
        if (_cameraConnecting.value) return
        _cameraConnecting.value = true
        _cameraSessionUp.value = false
        _cameraConnectHint.value = null
        _cameraConnectElapsedSec.value = 0
        val started = System.currentTimeMillis()
        cameraConnectingTicker?.cancel()
        cameraConnectingTicker = viewModelScope.launch {
            while (isActive) {
                // Integer division truncates, so 2600 ms shows 2. Ticking every 500 ms keeps the
                // shown second at most about half a second late.
                _cameraConnectElapsedSec.value = ((System.currentTimeMillis() - started) / 1000).toInt()
                delay(500)
            }
        }
    }

    /** 结束连接，停计时、清状态。 */
    internal fun endCameraConnecting() {
        // Safe to call when not connecting; every field simply returns to its idle value.
        cameraConnectingTicker?.cancel()
        cameraConnectingTicker = null
        _cameraConnecting.value = false
        _cameraSessionUp.value = false
        _cameraConnectHint.value = null
        _cameraConnectElapsedSec.value = 0
    }

}
