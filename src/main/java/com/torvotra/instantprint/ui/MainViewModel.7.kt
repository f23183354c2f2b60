package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.torvotra.instantprint.data.cache.PreviewCacheManager
import com.torvotra.instantprint.data.camera.CameraPhotoStateStore
import com.torvotra.instantprint.data.camera.CameraPhotoStates
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.ComputerSkippedFile
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.util.AppConfig
import com.torvotra.instantprint.util.VersionGateState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"

        /** 两次「打印」按钮最小间隔（ms）。 */
        private const val PRINT_DEBOUNCE_MS = 900L
    }

    private val previewCacheManager = PreviewCacheManager(application)

    /** 云打印进度条列表：每次打印一条，按 uploadId 区分。 */
    private val _cloudPrintProgress = MutableStateFlow<List<CloudPrintProgress>>(emptyList())

    /**
     * 云打印进度条的轮询 Job 注册表：按 uploadId 存，
     * 用户「取消上传」[dismissCloudPrintProgress] 时 cancel + remove。
     */
    private val cloudPrintPollJobs = mutableMapOf<Long, Job>()

    /** 本机打印计数：key = photoId，value = 累计打印张数。纯内存不持久化。 */
    private val _printedPhotoCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val printedPhotoCounts: StateFlow<Map<String, Int>> = _printedPhotoCounts

    /**
     * LAN 照片墙「补打 N 次」本地累加：fileName → (服务器账本基准 base, 本机补打累加 added)。
     * 展示数由 [displayedPrintedCount] 计算。纯内存不持久化。
     */
    private val _localReprintStats = MutableStateFlow<Map<String, LocalReprintStat>>(emptyMap())
    val localReprintStats: StateFlow<Map<String, LocalReprintStat>> = _localReprintStats

    /**
     * LAN **同一性**映射：source 原片 photoId → 合成成品名
     * （`composite_*`，由 [compositeNameOfUpload] 得出）。纯内存。
     */
    private val _lanCompositeNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val lanCompositeNames: StateFlow<Map<String, String>> = _lanCompositeNames

    /**
     * 合成成品名 → 本机预览图本地路径（成品缩略图的 seed）。追加式写入，同名覆盖旧条目。
     */
    private val _compositeSeedThumbs = MutableStateFlow<Map<String, String>>(emptyMap())
    val compositeSeedThumbs: StateFlow<Map<String, String>> = _compositeSeedThumbs

    /** 本会话打印过的服务器照片文件名集合。 */
    private val _sessionPrintedServerFileNames = MutableStateFlow<Set<String>>(emptySet())
    val sessionPrintedServerFileNames: StateFlow<Set<String>> = _sessionPrintedServerFileNames

    /** 把 [photoId] 的打印计数加 [count] 并记日志；空 id 或 count <= 0 时忽略。 */
    internal fun markPrinted(photoId: String, count: Int) {
        if (photoId.isBlank() || count <= 0) return
        // Adds to the existing total. Example: with {a: 2}, markPrinted("a", 3) leaves a at 5.
        _printedPhotoCounts.value = _printedPhotoCounts.value + (photoId to ((_printedPhotoCounts.value[photoId] ?: 0) + count))
        addLog("📊 [打印记账] $photoId 累计 ${_printedPhotoCounts.value[photoId]} 张", LogType.INFO)
    }

    /** 清空本机打印计数。 */
    internal fun clearPrintedPhotoCounts() {
        // Skips the write when the map is already empty.
        if (_printedPhotoCounts.value.isNotEmpty()) _printedPhotoCounts.value = emptyMap()
    }

    /** LAN **补打** N 次的本地累加：首次钉服务器账本基准（[serverCount]），累加项 +count。 */
    internal fun noteLocalReprint(fileName: String, count: Int, serverCount: Int) {
        if (fileName.isBlank() || count <= 0) return
        val cur = _localReprintStats.value[fileName]
        // The base is fixed by the first reprint. Later calls only grow added, even if serverCount
        // has moved since.
        val base = cur?.base ?: serverCount          // 首次补打钉基准；再次累加不抬高基准
        val added = (cur?.added ?: 0) + count
        _localReprintStats.value = _localReprintStats.value + (fileName to LocalReprintStat(base, added))
        addLog("📊 [补打记账] $fileName 本机 +$count（基准 $base）⇒ 展示 ${displayedPrintedCount(fileName, serverCount)} 张", LogType.INFO)
    }

    /** 清空本机补打累加簿。 */
    internal fun clearLocalReprintStats() {
        if (_localReprintStats.value.isNotEmpty()) _localReprintStats.value = emptyMap()
    }

    /**
     * 记一条 LAN 打印同一性：原片 [photoId] ↔ 合成成品 [uploadName]；幂等覆盖写（同原片多次则指向最新成品）。
     * [localThumbPath] 非空时顺带记 成品名 → 本地缩略图路径。
     * [uploadName] 不是合成成品名或 [photoId] 为空时直接 return。
     */
    internal fun noteLanComposite(photoId: String, uploadName: String, sourceName: String = "", localThumbPath: String? = null) {
        // Returns silently for a non-composite uploadName before photoId is checked. Neither map
        // changes in that case.
        val composite = compositeNameOfUpload(uploadName) ?: return
        if (photoId.isBlank()) return
        _lanCompositeNames.value = _lanCompositeNames.value + (photoId to composite)
        // The thumbnail map is written only for a non-blank path. The identity mapping above is
        // recorded either way.
        if (!localThumbPath.isNullOrBlank()) {
            _compositeSeedThumbs.value = _compositeSeedThumbs.value + (composite to localThumbPath)
        }
        // 同一性日志：原片 → 成品。
        addLog("🧩 [同一性] ${sourceName.ifBlank { photoId }} → 成品 $composite（已打印只显示成品，本机原图让位）", LogType.INFO)
    }

    /**
     * 已打印角标显示数 = max(serverCount, base + added)。
     * 没点过补打 → 就是 serverCount。
     * serverCount 小于 base → 只显示本机补打数 added。
     */
    fun displayedPrintedCount(fileName: String, serverCount: Int): Int {
        val stat = _localReprintStats.value[fileName] ?: return serverCount
        // When the server count drops below the pinned base, base + added no longer describes it,
        // so only the local added count is shown. Example: base 3, added 2 gives 5 at server 3, 6
        // at server 6, and 2 at server 0.
        if (serverCount < stat.base) return stat.added
        return maxOf(serverCount, stat.base + stat.added)
    }
    /** 把服务器照片名记为本会话打印过。*/
    internal fun markServerFilePrinted(fileName: String) {
        if (fileName.isBlank()) return
        // When the name is already in the set, no copy is made.
        if (fileName !in _sessionPrintedServerFileNames.value) {
            _sessionPrintedServerFileNames.value = _sessionPrintedServerFileNames.value + fileName
        }
    }

    /** 清空会话打印集合。*/
    internal fun clearSessionPrintedServerFileNames() {
        if (_sessionPrintedServerFileNames.value.isNotEmpty()) _sessionPrintedServerFileNames.value = emptySet()
    }

    internal var nextCloudUploadId = 0L

    internal fun addCloudPrintProgress(uploadId: Long, p: CloudPrintProgress) {
        // Stamps the given uploadId over any id already in p, so later lookups by uploadId find
        // this entry.
        _cloudPrintProgress.value = _cloudPrintProgress.value + p.copy(uploadId = uploadId)
    }

    /** 按 uploadId 定位进度条并用 [transform] 替换其状态；找不到则不动。 */
    internal fun updateCloudPrintProgress(uploadId: Long, transform: (CloudPrintProgress) -> CloudPrintProgress) {
        val list = _cloudPrintProgress.value
        val idx = list.indexOfFirst { it.uploadId == uploadId }
        if (idx >= 0) {
            val mutable = list.toMutableList()
            // Builds a new list rather than editing the old one in place, so the StateFlow
            // receives a different instance and emits.
            mutable[idx] = transform(mutable[idx])
            _cloudPrintProgress.value = mutable
        }
    }

    /**
     * 真上传的实时百分比写回进度条：只在 phase 为 "uploading" 时生效。
     * [pct] 会被 coerce 到 0..100。
     */
    internal fun reportCloudUploadPercent(uploadId: Long, pct: Int) {
        // A percentage that arrives in any other phase leaves the entry unchanged.
        updateCloudPrintProgress(uploadId) { cur ->
            if (cur.phase == "uploading") cur.copy(percent = pct.coerceIn(0, 100)) else cur
        }
    }

    internal fun setCloudPrintThumb(uploadId: Long, path: String) {
        updateCloudPrintProgress(uploadId) { it.copy(thumbPath = path) }
    }

    /**
     * 用户点「取消上传」关掉进度条：① 取消该 uploadId 的轮询 Job（若有）；② 从 [cloudPrintPollJobs] 移除
     * 注册项；③ 从 [_cloudPrintProgress] 移除进度条项。
     */
    fun dismissCloudPrintProgress(uploadId: Long) {
        // remove returns the registered Job, if any, so the cancel and the unregister happen in
        // one step. A missing id cancels nothing and still drops the progress entry.
        cloudPrintPollJobs.remove(uploadId)?.cancel()
        _cloudPrintProgress.value = _cloudPrintProgress.value.filterNot { it.uploadId == uploadId }
    }

    internal var preloadNextJob: Job? = null

    @Volatile
    internal var preloadOwnerJob: Job? = null

    internal val preloadGate = AtomicBoolean(false)

    internal val preloadGateOwner = AtomicReference<Job?>(null)

    internal val _faceCountMap = MutableStateFlow<Map<String, Int>>(emptyMap())
    val faceCountMap: StateFlow<Map<String, Int>> = _faceCountMap

    private var bumpCacheVersionCount = 0
    private var lastBumpLogTime = 0L

    private val _previewCacheVersion = MutableStateFlow(0L)
    val previewCacheVersion: StateFlow<Long> = _previewCacheVersion

    internal fun bumpCacheVersion() {
        // StateFlow skips a value equal to the current one, so a fresh nanoTime stamp makes
        // collectors see each bump. The value is a change marker, not a count.
        _previewCacheVersion.value = System.nanoTime()
        bumpCacheVersionCount++
        val now = System.currentTimeMillis()
        // 限频：距上次记录超过 5s 或每 20 次才记一次日志。
        if (now - lastBumpLogTime > 5_000L || bumpCacheVersionCount % 20 == 0) {
            lastBumpLogTime = now
            val size = previewCacheManager.size()
            Log.i(TAG, "[性能] 缓存刷新 #$bumpCacheVersionCount 缓存=$size/100 张")
        }
    }

    private val _reprintCacheVersion = MutableStateFlow(0L)
    val reprintCacheVersion: StateFlow<Long> = _reprintCacheVersion

    internal val _refreshTrigger = MutableStateFlow(0)
    val refreshTrigger: StateFlow<Int> = _refreshTrigger

    /** 单独 bump 重打印缓存版本号（与预览缓存版本分开）。 */
    internal fun bumpReprintCacheVersion() {
        // Uses the same nanoTime marker as bumpCacheVersion, but on its own flow, so reprint
        // collectors are not woken by preview cache bumps.
        _reprintCacheVersion.value = System.nanoTime()
    }

    internal val _appConfig = MutableStateFlow(AppConfig())
    val appConfig: StateFlow<AppConfig> = _appConfig

    internal val _versionGate = MutableStateFlow(VersionGateState())
    val versionGate: StateFlow<VersionGateState> = _versionGate

    internal val _previewRefreshTrigger = MutableStateFlow(0)
    val previewRefreshTrigger: StateFlow<Int> = _previewRefreshTrigger

    internal val _printCountRefreshTrigger = MutableStateFlow(0)
    val printCountRefreshTrigger: StateFlow<Int> = _printCountRefreshTrigger

    val previewAnimating: StateFlow<Boolean> = MutableStateFlow(false)

    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    internal val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage

    internal val _computerSkippedFiles = MutableStateFlow<List<ComputerSkippedFile>>(emptyList())
    val computerSkippedFiles: StateFlow<List<ComputerSkippedFile>> = _computerSkippedFiles

    internal val _computerSkippedThumbnails = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val computerSkippedThumbnails: StateFlow<Map<String, Bitmap>> = _computerSkippedThumbnails

    internal val _cameraPhotos = MutableStateFlow<List<CameraPhoto>>(emptyList())
    val cameraPhotos: StateFlow<List<CameraPhoto>> = _cameraPhotos

    val previewPhotos = MutableSharedFlow<CameraPhoto>()

    internal var cameraPhotosRestoreAttempted = false

    internal val _cameraPhotoStates = MutableStateFlow(CameraPhotoStates())
    val cameraPhotoStates: StateFlow<CameraPhotoStates> = _cameraPhotoStates

    /** 照片状态的真相来源；状态变化时推给 [_cameraPhotoStates]。 */
    internal val photoStateStore = CameraPhotoStateStore(application) { states ->
        _cameraPhotoStates.value = states
    }

    /** 把 store 当前状态推给 UI 的 [cameraPhotoStates]。 */
    internal fun publishRestoredPhotoStates() {
        // Overwrites whatever the UI holds with the store's current snapshot. This is used to show
        // states restored into the store.
        _cameraPhotoStates.value = photoStateStore.snapshot()
    }

    /** 当前真实状态快照（直接从 store 读）。 */
    internal fun photoStateSnapshot(): CameraPhotoStates = photoStateStore.snapshot()

    internal var lastConfirmedReuploadId: String? = null

    /**
     * Backed by a concurrent key set, so add and remove can race without a lock. add returns false
     * if the id is already present, which is what makes tryBeginUpload a claim. Every successful
     * claim must be matched by endUpload, or that photo can never upload again.
     */
    private val uploadingPhotoIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var lastPrintTapAt = 0L

    /** 抢占一张照片的 in-flight 上传槽；返回 false = 该照片已在上传中。 */
    internal fun tryBeginUpload(photoId: String): Boolean = uploadingPhotoIds.add(photoId)

    /** 释放一张照片的 in-flight 上传槽。 */
    internal fun endUpload(photoId: String) {
        uploadingPhotoIds.remove(photoId)
    }

    /**
     * 打印按钮防抖：距上次放行不足 [PRINT_DEBOUNCE_MS] 返回 false；
     * 否则记下本次时间并返回 true。
     */
    internal fun tryRegisterPrintTap(): Boolean {
        val now = System.currentTimeMillis()
        // Only accepted taps move lastPrintTapAt, so the window runs from the last tap that got
        // through. Example: taps at 1000 ms and 1500 ms reject the second (500 < 900), and a tap
        // at 1900 ms passes. The first tap always passes because lastPrintTapAt starts at 0.
        if (now - lastPrintTapAt < PRINT_DEBOUNCE_MS) return false
        lastPrintTapAt = now
        return true
    }

    /** 把照片标为 PENDING（委托 [photoStateStore]）。 */
    internal fun markPhotoPending(id: String): Boolean = photoStateStore.markPending(id)

    /** 把照片标为 UPLOADING（委托 [photoStateStore]）。 */
    internal fun markPhotoUploading(id: String): Boolean = photoStateStore.markUploading(id)

    /** 把照片标为 UPLOADED（委托 [photoStateStore]）。 */
    internal fun markPhotoUploaded(id: String): Boolean = photoStateStore.markUploaded(id)

    /** 把照片标为上传失败（委托 [photoStateStore]）。 */
    internal fun markPhotoFailed(id: String): Boolean = photoStateStore.markFailed(id)
}
