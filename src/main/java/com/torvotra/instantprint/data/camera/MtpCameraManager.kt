/*
 * Drives a USB camera through android.mtp. It discovers still-image devices, or falls back to
 * mass-storage readers, opens an MTP session, and offers listing, thumbnails, metadata and import
 * of JPEG objects. Most operations read the shared mtpDevice field and return empty results or
 * failures while it is null, so connectToCamera must succeed first, and disconnect or
 * releaseImmediate ends the session. After connecting, a background loop waits for ObjectAdded
 * events, imports each new JPEG into the print pool and fires onPhotoCaptured. Imports record
 * handles per pool key in an in-memory map, which importBatch, importSelected and countUnread use
 * to skip or count photos already imported.
 */
package com.torvotra.instantprint.data.camera

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpDevice
import android.os.CancellationSignal
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.torvotra.instantprint.data.camera.downloadPhoto as downloadPhotoOnDemand

// 表示“全部存储”的伪存储 ID
const val STORAGE_ALL_PSEUDO_ID = -1
/**
 * Passed to getObjectHandles and compared with ObjectInfo.format, so listing and the event loop
 * only see objects of this format.
 */
private const val MTP_FORMAT_JPEG = 0x3801

/**
 * MTP 路由的相机管理器（android.mtp）：连接、读取照片列表与缩略图、按需下载，
 * 监听 ObjectAdded 事件把新拍照片导入打印池；浏览导入按选片池（pool）去重。
 */
class MtpCameraManager(internal val context: Context) :
    CameraManager, CameraBrowseCapability, CameraPhotoCallbackHost, CameraUsbPermissionHost {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Every transition assigns a new CameraConnectionState instead of mutating one, so collectors
     * get a fresh value each time.
     */
    private val _connectionState = MutableStateFlow(CameraConnectionState())
    override val connectionState: StateFlow<CameraConnectionState> = _connectionState.asStateFlow()
    private val _discoveredCameras = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    override val discoveredCameras: StateFlow<List<DiscoveredCamera>> = _discoveredCameras.asStateFlow()

    override var logCallback: ((String, String) -> Unit)? = null
    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null

    /** 已打开的 MTP 设备，未连接时为 null。 */
    internal var mtpDevice: MtpDevice? = null
    /**
     * SupervisorJob keeps a failing child, such as the event loop, from cancelling the scope, so
     * later connections can still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var eventJob: Job? = null
    /**
     * Cancelling this signal unblocks the pending readEvent. Both disconnect and releaseImmediate
     * cancel it before closing the device.
     */
    private var eventSignal: CancellationSignal? = null

    /** 选片池 key → 已导入的对象句柄。 */
    private val importedByPool = mutableMapOf<String, MutableSet<Int>>()

    internal fun log(msg: String, type: String = "INFO") {
        logCallback?.invoke("[MTP] $msg", type)
    }

    override fun supportsCapture(): Boolean = false

    override fun getUsbDeviceForPermission(camera: DiscoveredCamera): UsbDevice? {
        // Ids have the form "usb_<deviceId>", as built by discoverCameras. An id without a numeric
        // tail matches no device and yields null.
        val deviceId = camera.id.removePrefix("usb_").toIntOrNull()
        return usbManager.deviceList.values.firstOrNull { deviceId != null && it.deviceId == deviceId }
    }

    override fun hasUsbPermission(camera: DiscoveredCamera): Boolean =
        getUsbDeviceForPermission(camera)?.let { usbManager.hasPermission(it) } ?: false

    override suspend fun discoverCameras(): Result<List<DiscoveredCamera>> = withContext(Dispatchers.IO) {
        // 带静态图像接口（class 6）的设备即 MTP/PTP 相机
        val cameras = usbManager.deviceList.values
            .filter { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == 6 } }
            .map { d ->
                DiscoveredCamera(
                    "usb_${d.deviceId}",
                    d.productName?.takeIf { it.isNotBlank() } ?: "相机",
                    CameraVendorIds.brandOf(d.vendorId),
                    d.productName ?: "MTP",
                    "USB Connected",
                    0,
                    100,
                )
            }
            // 大容量存储兜底：未发现相机时列出读卡器，交给 CardReader 通路
            .ifEmpty {
                usbManager.deviceList.values.filter { CameraUsbDescriptor.isMassStorageDevice(it) }.map { d ->
                    DiscoveredCamera("usb_${d.deviceId}", d.productName ?: "USB 读卡器/相机存储", CameraBrand.CARD_READER, d.productName ?: "", "USB Connected", 0)
                }
            }
        // The published list is replaced even when it is empty, so unplugged devices drop out of
        // discoveredCameras.
        _discoveredCameras.value = cameras
        Result.success(cameras)
    }

    override suspend fun connectToCamera(camera: DiscoveredCamera): Result<Unit> = withContext(Dispatchers.IO) {
        // State becomes CONNECTING first. Each early exit below goes through fail, which switches
        // it to ERROR.
        _connectionState.value = CameraConnectionState(connectedCamera = camera, phase = CameraPhase.CONNECTING)
        val device = getUsbDeviceForPermission(camera) ?: return@withContext fail("未找到 USB 设备，可能已拔出")
        if (!usbManager.hasPermission(device)) return@withContext fail("缺少 USB 权限，请授予后重试")
        val connection = usbManager.openDevice(device) ?: return@withContext fail("打开 USB 设备失败")
        val mtp = MtpDevice(device)
        // When the MTP session cannot open, the raw USB connection is closed here, since no
        // MtpDevice owns it yet.
        if (!mtp.open(connection)) {
            connection.close()
            return@withContext fail("MTP 会话打开失败")
        }
        // The device is stored before the loop starts, because the loop stops as soon as mtpDevice
        // no longer refers to this instance.
        mtpDevice = mtp
        _connectionState.value = CameraConnectionState(true, camera, null, CameraPhase.WORKING)
        log("✓ MTP 已连接: ${mtp.deviceName}", "SUCCESS")
        startEventLoop(mtp)
        Result.success(Unit)
    }

    /**
     * Logs the message, publishes an ERROR state carrying it, and returns a failure, so each
     * connect check can exit in one expression.
     */
    private fun fail(msg: String): Result<Unit> {
        log(msg, "ERROR")
        _connectionState.value = CameraConnectionState(error = msg, phase = CameraPhase.ERROR)
        return Result.failure(Exception(msg))
    }

    /** 新拍照片（ObjectAdded）导入打印池并回调 onPhotoCaptured。 */
    private fun startEventLoop(mtp: MtpDevice) {
        val signal = CancellationSignal().also { eventSignal = it }
        eventJob = scope.launch {
            // The identity check ends the loop once this device is cleared by disconnect or
            // releaseImmediate, or replaced by a new connection.
            while (isActive && mtpDevice === mtp) {
                // Any readEvent exception, including the one raised when the signal is cancelled,
                // ends the loop instead of retrying.
                val handle = runCatching { readMtpEvent(mtp, signal) }.getOrElse { break }
                // Zero stands for any event other than ObjectAdded. Objects with unreadable info
                // or a non-JPEG format are skipped as well.
                if (handle == 0) continue
                val info = mtp.getObjectInfo(handle) ?: continue
                if (info.format != MTP_FORMAT_JPEG) continue
                // New shots always go to the print pool. The callback fires only when that import
                // succeeded.
                browseImport(handle, PhotoPool.KEY_PRINT).onSuccess { onPhotoCaptured?.invoke(it) }
            }
        }
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        // The signal is cancelled before the job, because readEvent blocks and would not react to
        // coroutine cancellation alone.
        eventSignal?.cancel()
        eventJob?.cancel()
        mtpDevice?.close()
        mtpDevice = null
        _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
    }

    /**
     * Synchronous teardown without a coroutine. The loop stops through the cancelled signal and
     * the cleared mtpDevice, and connectionState is left unchanged.
     */
    override fun releaseImmediate() {
        eventSignal?.cancel()
        mtpDevice?.close()
        mtpDevice = null
    }

    /**
     * The id "mtp_<handle>" is what getThumbnail and downloadPhoto parse back into the handle. No
     * local path is passed.
     */
    private fun photoOf(handle: Int): CameraPhoto? {
        val info = mtpDevice?.getObjectInfo(handle) ?: return null
        return CameraPhoto(
            id = "mtp_$handle",
            name = info.name,
            size = info.compressedSizeLong,
            dateTaken = info.dateCreated,
        )
    }

    override suspend fun getPhotoList(): Result<List<CameraPhoto>> = withContext(Dispatchers.IO) {
        if (mtpDevice == null) return@withContext Result.failure(Exception("相机未连接"))
        // Handles whose object info cannot be read are dropped from the list.
        Result.success(allJpegHandles().mapNotNull { photoOf(it) })
    }

    /**
     * Calls the downloadPhoto extension through its import alias. Under its own name, this member
     * would shadow the extension and call itself.
     */
    override suspend fun downloadPhoto(photo: CameraPhoto, onProgress: (Int) -> Unit): Result<String> =
        downloadPhotoOnDemand(photo, onProgress)

    override suspend fun triggerCapture(): Result<CameraPhoto> =
        Result.failure(UnsupportedOperationException("MTP 模式不支持远程拍摄"))

    override suspend fun getThumbnail(photo: CameraPhoto): Result<ByteArray> = withContext(Dispatchers.IO) {
        // Same id parsing as the download path: "mtp_42" gives handle 42.
        val handle = photo.id.substringAfterLast("_").toIntOrNull()
            ?: return@withContext Result.failure(Exception("无效的照片 ID: ${photo.id}"))
        browseThumbnail(handle)?.let { Result.success(it) } ?: Result.failure(Exception("缩略图读取失败"))
    }

    // ---- 浏览 ----

    override suspend fun allJpegHandles(slot: Int?): List<Int> = withContext(Dispatchers.IO) {
        val mtp = mtpDevice ?: return@withContext emptyList()
        val ids = mtp.storageIds?.toList().orEmpty()
        // slot 从 1 起，对应第 slot 个存储
        val chosen = if (slot != null && slot >= 1) listOfNotNull(ids.getOrNull(slot - 1)) else ids
        // Example: with storages [A, B], slot 2 reads only B, slot 3 reads nothing, and null or 0
        // reads A then B.
        chosen.flatMap { browseHandles(it) }
    }

    override suspend fun countUnread(slot: Int?): Int {
        // Counts handles not imported into the print pool during this session. Album pools are not
        // consulted.
        val imported = browseImportedHandles()
        return allJpegHandles(slot).count { it !in imported }
    }

    override suspend fun browseStorages(): List<Pair<Int, String>> = withContext(Dispatchers.IO) {
        val mtp = mtpDevice ?: return@withContext emptyList()
        // A storage without a description is labelled by its 1-based position, so the second
        // becomes "卡2".
        mtp.storageIds?.toList().orEmpty().mapIndexed { i, id ->
            id to (mtp.getStorageInfo(id)?.description?.takeIf { it.isNotBlank() } ?: "卡${i + 1}")
        }
    }

    override suspend fun browseHandles(storageId: Int): List<Int> = withContext(Dispatchers.IO) {
        // Yields an empty list when disconnected or when the device returns no handle array.
        mtpDevice?.getObjectHandles(storageId, MTP_FORMAT_JPEG, 0)?.toList().orEmpty()
    }

    override suspend fun browseThumbnail(handle: Int): ByteArray? = withContext(Dispatchers.IO) {
        mtpDevice?.getThumbnail(handle)
    }

    override suspend fun browseInfo(handle: Int): Pair<String, Long>? = withContext(Dispatchers.IO) {
        mtpDevice?.getObjectInfo(handle)?.let { it.name to it.compressedSizeLong }
    }

    override suspend fun browseTakenAtMillis(handle: Int): Long? = withContext(Dispatchers.IO) {
        // A zero or negative creation date is treated as unknown and returned as null.
        mtpDevice?.getObjectInfo(handle)?.dateCreated?.takeIf { it > 0 }
    }

    override suspend fun browseImport(handle: Int): Result<CameraPhoto> = browseImport(handle, PhotoPool.KEY_PRINT)

    /** 导入到选片池 [pool] 的目录，并记入该池的已导入集合。 */
    suspend fun browseImport(handle: Int, pool: String): Result<CameraPhoto> = withContext(Dispatchers.IO) {
        val mtp = mtpDevice ?: return@withContext Result.failure(Exception("相机未连接"))
        val info = mtp.getObjectInfo(handle) ?: return@withContext Result.failure(Exception("对象信息读取失败"))
        // Each pool has its own directory, created on demand. The target keeps only the last path
        // segment of the camera's object name.
        val dir = PhotoPool.dirFor(context.applicationContext as Application, pool).apply { mkdirs() }
        val target = File(dir, File(info.name).name)
        if (!mtp.importFile(handle, target.absolutePath)) {
            return@withContext Result.failure(Exception("导入照片失败: ${info.name}"))
        }
        // The handle is recorded only after a successful import. The lock is needed because the
        // event loop and browse calls can import at the same time.
        synchronized(importedByPool) { importedByPool.getOrPut(pool) { mutableSetOf() }.add(handle) }
        // The returned photo reports the size of the written file, not the camera's compressed
        // size, and is tagged with the pool it went into.
        Result.success(
            CameraPhoto(
                id = "mtp_$handle",
                name = info.name,
                size = target.length(),
                dateTaken = info.dateCreated,
                originalPath = target.absolutePath,
                isDownloaded = true,
                poolKey = pool,
            )
        )
    }

    override suspend fun importBatch(handles: List<Int>, onProgress: (Int, Int) -> Unit): Pair<Int, Int> =
        importBatch(handles, PhotoPool.KEY_PRINT, onProgress)

    /** 批量导入到 [pool]：已导入过的跳过（计为成功），返回 (成功, 失败)。 */
    suspend fun importBatch(handles: List<Int>, pool: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): Pair<Int, Int> {
        // The set is read once before the loop, so a handle that appears twice in handles is
        // imported twice.
        val already = browseImportedHandles(pool)
        var ok = 0
        var failed = 0
        // Example: for handles [1, 2, 3], with 1 already imported and 3 failing, the result is (2,
        // 1), with progress calls (1,3), (2,3) and (3,3).
        handles.forEachIndexed { i, h ->
            if (h in already || browseImport(h, pool).isSuccess) ok++ else failed++
            onProgress(i + 1, handles.size)
        }
        return ok to failed
    }

    /** 把选中的句柄导入相册 [albumId] 的选片池 [poolKey]。 */
    suspend fun importSelected(
        handles: List<Int>,
        albumId: Int,
        poolKey: String = PhotoPool.albumKey(albumId),
        onMessage: (String) -> Unit = {},
    ): BrowseImportResult {
        val already = browseImportedHandles(poolKey)
        // Skipped handles are counted here for reporting, but importBatch also counts them as
        // successes, so ok includes them.
        val skipped = handles.count { it in already }
        val (ok, failed) = importBatch(handles, poolKey) { done, total -> onMessage("导入中 $done/$total") }
        return BrowseImportResult(ok, skipped, failed)
    }

    /** MTP 不提供评分属性，无法按星级筛选。 */
    override suspend fun filterStarred(handles: List<Int>, minRating: Int): Result<List<Int>> =
        Result.failure(UnsupportedOperationException("MTP 模式不支持按星级筛选"))

    /**
     * Browsing needs no setup or teardown here, because each browse call works directly on the
     * open MTP device.
     */
    override fun beginBrowse() {}

    override fun endBrowse() {}

    override fun browseImportedHandles(): Set<Int> = browseImportedHandles(PhotoPool.KEY_PRINT)

    /**
     * Returns a copy taken under the lock, so callers can iterate it while imports continue.
     */
    fun browseImportedHandles(pool: String): Set<Int> =
        synchronized(importedByPool) { importedByPool[pool]?.toSet().orEmpty() }
}
