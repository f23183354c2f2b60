/*
 * Exposes a USB mass-storage card reader as a camera source that can be browsed and imported from
 * but cannot capture. discoverCameras builds "usb_<deviceId>" entries, and connectToCamera turns
 * the matching entry into an initialized UsbMassStorageDevice held in msDevice. getPhotoList walks
 * every partition and assigns each image an integer handle, stored in handleMap together with the
 * partition label. Download, thumbnail and browse calls turn a photo id back into a handle and
 * read that UsbFile. Handles are valid only until the next getPhotoList or disconnect clears
 * handleMap, so a connected device and a fresh listing must come before any per-photo call.
 */
package com.torvotra.instantprint.data.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.FileSystem
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.fs.UsbFileInputStream
import com.torvotra.instantprint.data.camera.core.CardReader
import com.torvotra.instantprint.data.camera.core.CardReaderHandleMap
import com.torvotra.instantprint.data.camera.core.GetCardPartitionAsStorageAction
import com.torvotra.instantprint.data.camera.core.RetrieveLevel1ForCardReaderAction
import com.torvotra.instantprint.data.camera.core.RetrieveLevel2ForCardReaderAction
import com.torvotra.instantprint.data.camera.core.RetrieveLevel3ForCardReaderAction
import com.torvotra.instantprint.data.camera.core.RetrieveObjectHandlesOfTypeInCardAction
import com.torvotra.instantprint.data.model.CameraPhoto
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CardReaderCameraManager(private val context: Context) :
    CameraManager, CameraPhotoCallbackHost, CameraUsbPermissionHost, CameraBrowseCapability {

    private companion object {
        // 目录递归深度上限
        const val MAX_DEPTH = 6
        /**
         * Caps how many image files one partition walk collects; the walk stops adding files once
         * the list reaches this size.
         */
        const val MAX_FILES = 5000
        /**
         * Bytes read from the start of a file when looking for an EXIF thumbnail (2 MiB); smaller
         * files are read up to their length.
         */
        const val HEAD_READ_BYTES = 2L * 1024 * 1024
        /**
         * Files up to 12 MiB may be read whole and decoded when they have no embedded thumbnail;
         * larger ones fail thumbnail extraction.
         */
        const val WHOLE_READ_LIMIT = 12L * 1024 * 1024
        const val COPY_CHUNK = 256 * 1024
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Every path in connectInternal, fail, and disconnect replaces the whole state object rather
     * than changing single fields.
     */
    private val _connectionState = MutableStateFlow(CameraConnectionState())
    override val connectionState: StateFlow<CameraConnectionState> = _connectionState.asStateFlow()

    private val _discoveredCameras = MutableStateFlow<List<DiscoveredCamera>>(emptyList())
    override val discoveredCameras: StateFlow<List<DiscoveredCamera>> = _discoveredCameras.asStateFlow()

    /**
     * Always false, and triggerCapture always fails, so callers have to rely on browsing and
     * importing.
     */
    override fun supportsCapture(): Boolean = false

    override var onPhotoCaptured: ((CameraPhoto) -> Unit)? = null

    override var logCallback: ((String, String) -> Unit)? = null

    /**
     * Non-null only between a successful connectInternal and disconnect or releaseImmediate;
     * getPhotoList fails while it is null.
     */
    private var msDevice: UsbMassStorageDevice? = null
    private var connectedDevice: UsbDevice? = null

    // 连接互斥：同一时间只允许一个连接任务
    private val connectMutex = Mutex()

    // 枚举得到的句柄 → UsbFile 映射，以及分区、类型过滤与各级读取策略
    private val handleMap = CardReaderHandleMap<UsbFile>()
    private val partitionAsStorage = GetCardPartitionAsStorageAction()
    private val typeFilter = RetrieveObjectHandlesOfTypeInCardAction()
    private val level1 = RetrieveLevel1ForCardReaderAction()
    private val level2 = RetrieveLevel2ForCardReaderAction()
    private val level3 = RetrieveLevel3ForCardReaderAction()

    /**
     * Every message is sent with the reader prefix; nothing is logged when logCallback is null.
     */
    private fun log(msg: String, type: String = "INFO") {
        logCallback?.invoke("[读卡器] $msg", type)
    }

    // 按 camera id 中的 deviceId 查找对应的 UsbDevice，供权限申请使用
    override fun getUsbDeviceForPermission(camera: DiscoveredCamera): UsbDevice? {
        // Reverses the "usb_<deviceId>" id built in discoverCameras, for example "usb_1003" gives
        // 1003; a non-numeric suffix gives null and so matches no device.
        val deviceId = camera.id.removePrefix("usb_").toIntOrNull()
        return usbManager.deviceList.values.firstOrNull { deviceId != null && it.deviceId == deviceId }
    }

    override fun hasUsbPermission(camera: DiscoveredCamera): Boolean {
        // A device that is no longer attached counts as lacking permission.
        val device = getUsbDeviceForPermission(camera) ?: return false
        return usbManager.hasPermission(device)
    }

    /**
     * Runs on the IO dispatcher, and the result replaces discoveredCameras even when it is empty.
     */
    override suspend fun discoverCameras(): Result<List<DiscoveredCamera>> = withContext(Dispatchers.IO) {
        try {
            val cameras = mutableListOf<DiscoveredCamera>()

            // 第一轮：读卡器（class 0x08 大容量存储）
            for (device in usbManager.deviceList.values) {
                // Cameras that only expose a still-image interface are skipped here and looked at
                // only in the second pass.
                if (!isMassStorageDevice(device)) continue
                val label = device.productName?.takeIf { it.isNotBlank() } ?: "USB 读卡器"
                log("✓ 发现读卡器: $label (VID=0x%04X PID=0x%04X)".format(
                    device.vendorId, device.productId), "SUCCESS")
                cameras.add(
                    DiscoveredCamera(
                        "usb_${device.deviceId}",
                        label,
                        // 大容量存储读卡器统一标为 CARD_READER
                        CameraBrand.CARD_READER,
                        device.productName ?: "CardReader",
                        "USB Connected",
                        0,
                        100
                    )
                )
            }

            // 第二轮：若无读卡器，检测带静态图像接口的相机，记录品牌后交回上层路由
            if (cameras.isEmpty()) {
                // This pass runs only when no reader was found, so a reader and a camera attached
                // together produce only the reader entry.
                for (device in usbManager.deviceList.values) {
                    if (!hasStillImageInterface(device)) continue
                    // These entries keep the camera's brand instead of CARD_READER, which lets the
                    // caller send them to a different manager.
                    val brand = CameraVendorIds.brandOf(device.vendorId)
                    val name = device.productName?.takeIf { it.isNotBlank() } ?: "相机"
                    log("未发现读卡器，发现 PTP 相机: $name (品牌=$brand)，交回上层路由", "INFO")
                    cameras.add(
                        DiscoveredCamera(
                            "usb_${device.deviceId}",
                            name,
                            brand,
                            device.productName ?: "",
                            "USB Connected",
                            0,
                            100
                        )
                    )
                }
            }

            _discoveredCameras.value = cameras
            if (cameras.isEmpty()) {
                log("✗ 未发现读卡器/相机", "WARNING")
            }
            Result.success(cameras)
        } catch (e: Exception) {
            log("扫描 USB 异常: ${e.message}", "ERROR")
            Result.failure(e)
        }
    }

    /**
     * tryLock does not wait, so a second connect request fails at once instead of queuing; the
     * finally block releases the lock on every return path of connectInternal.
     */
    override suspend fun connectToCamera(camera: DiscoveredCamera): Result<Unit> = withContext(Dispatchers.IO) {
        // 已有连接任务在执行时直接失败
        if (!connectMutex.tryLock()) {
            return@withContext Result.failure(Exception("已有连接任务在执行"))
        }
        try {
            connectInternal(camera)
        } finally {
            connectMutex.unlock()
        }
    }

    // 实际连接逻辑
    private fun connectInternal(camera: DiscoveredCamera): Result<Unit> {
        log("开始连接读卡器: ${camera.name}")
        // CONNECTING is published before any check. Every later exit path either goes through
        // fail(), which sets ERROR, sets NO_PERMISSION, or reaches WORKING.
        _connectionState.value = CameraConnectionState(
            connectedCamera = camera,
            error = "正在连接...",
            phase = CameraPhase.CONNECTING
        )

        // 解析 deviceId
        val deviceId = camera.id.removePrefix("usb_").toIntOrNull()
        if (deviceId == null) {
            return fail("无效的设备 ID: ${camera.id}")
        }

        // The device list is read again here because the device may have been unplugged since
        // discovery.
        val usbDevice = usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }
        if (usbDevice == null) {
            return fail("未找到 USB 设备 (deviceId=$deviceId)，可能已拔出")
        }

        if (!usbManager.hasPermission(usbDevice)) {
            // This state sets no connectedCamera, unlike the CONNECTING state published above.
            _connectionState.value = CameraConnectionState(
                error = "需要 USB 权限", phase = CameraPhase.NO_PERMISSION
            )
            log("✗ 缺少 USB 权限，请授予后重试", "ERROR")
            return Result.failure(Exception("缺少 USB 权限，请授予后重试"))
        }

        // 在大容量存储设备中找到与选定 USB 匹配的那个
        val devices = UsbMassStorageDevice.getMassStorageDevices(context)
        // libaums scans again, and its device is matched by the same deviceId, so a USB device
        // without a mass-storage interface ends here.
        val targetDevice = devices.firstOrNull { it.usbDevice.deviceId == deviceId }
        if (targetDevice == null) {
            return fail("该设备不是大容量存储设备 (deviceId=$deviceId)")
        }

        // 初始化块设备
        try {
            // A device that has been initialized is kept only when this call succeeds; on an
            // exception msDevice keeps whatever value it had before.
            targetDevice.init()
        } catch (e: Exception) {
            return fail("块设备初始化失败: ${e.message}（请重新插拔读卡器）")
        }

        msDevice = targetDevice
        connectedDevice = usbDevice
        // Import marks from an earlier card are dropped on each successful connect; handleMap is
        // not cleared until the next listing.
        importedHandles.clear()
        _connectionState.value = CameraConnectionState(
            isConnected = true,
            connectedCamera = camera,
            phase = CameraPhase.WORKING
        )
        log("✓ 读卡器连接成功", "SUCCESS")
        return Result.success(Unit)
    }


    /**
     * Shared by every connect failure except the missing-permission case, which sets its own
     * phase.
     */
    private fun fail(msg: String): Result<Unit> {
        log("✗ $msg", "ERROR")
        _connectionState.value = CameraConnectionState(
            error = msg, phase = CameraPhase.ERROR
        )
        return Result.failure(Exception(msg))
    }

    /**
     * Errors from close are ignored so the state still ends as DISCONNECTED and the handles are
     * dropped.
     */
    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            msDevice?.close()
        } catch (_: Exception) {
        }
        msDevice = null
        connectedDevice = null
        handleMap.clear()
        _connectionState.value = CameraConnectionState(phase = CameraPhase.DISCONNECTED)
        log("读卡器已断开")
    }

    /**
     * Releases the same resources as disconnect but synchronously and without publishing a state
     * or logging.
     */
    override fun releaseImmediate() {
        try {
            msDevice?.close()
        } catch (_: Exception) {
        }
        msDevice = null
        connectedDevice = null
        handleMap.clear()
    }

    /**
     * Handles from an earlier listing become invalid here, because handleMap is cleared before the
     * new walk starts.
     */
    override suspend fun getPhotoList(): Result<List<CameraPhoto>> = withContext(Dispatchers.IO) {
        val device = msDevice ?: return@withContext Result.failure(Exception("读卡器未连接"))
        val photos = mutableListOf<CameraPhoto>()
        var partitionIndex = 0
        var nextHandle = 0
        try {
            handleMap.clear()
            val partitions = device.partitions
            for (part in partitions) {
                // Counts every partition, including ones without a file system that are skipped,
                // so partition numbers match device order.
                partitionIndex++
                val fs: FileSystem = part.fileSystem ?: continue
                // 分区序号与卷标（读取失败时为 null）映射为存储归属名
                val storage = partitionAsStorage.storageOf(
                    partitionIndex, runCatching { fs.volumeLabel }.getOrNull()
                )
                log("枚举分区${partitionIndex}: ${storage.label} 根目录=${runCatching { fs.rootDirectory.name }.getOrNull()}")
                val root = fs.rootDirectory ?: continue
                // 先递归收集本分区全部图片文件
                val allFiles = mutableListOf<UsbFile>()
                // The limit applies per partition, so several partitions together can list more
                // than MAX_FILES files.
                walkImageFiles(root, depth = 0, out = allFiles)

                for (f in allFiles) {
                    // 跨分区连续分配句柄；耗尽后不再为本分区剩余文件分配
                    val handle = CardReader.pseudoHandleOf(nextHandle)
                    if (CardReader.isExhausted(handle)) {
                        log("⚠ 伪句柄耗尽（>${MAX_FILES} 张），忽略剩余文件", "WARNING")
                        break
                    }
                    val fileName = f.name
                    // Size and time fall back to 0 when reading them fails, so one bad entry does
                    // not abort the listing.
                    val fileSize = runCatching { f.length }.getOrElse { 0L }
                    val lastModified = runCatching { f.lastModified() }.getOrElse { 0L }
                    val l1Meta = level1.metaOf(
                        handle = handle, name = fileName, size = fileSize,
                        lastModified = lastModified, storageLabel = storage.label,
                        now = System.currentTimeMillis()
                    )
                    // The id ends with "_<handle>"; downloadPhoto's rename relies on the text
                    // after the last underscore.
                    photos.add(
                        CameraPhoto(
                            "cr_${System.currentTimeMillis()}_$handle",
                            l1Meta.name,
                            l1Meta.size,
                            l1Meta.dateTaken,
                            null,
                            null,
                            false,
                            storageLabel = l1Meta.storageLabel
                        )
                    )
                    // nextHandle is increased only after a photo is stored, so handles stay
                    // contiguous across partitions.
                    handleMap.put(handle, f, l1Meta.storageLabel)
                    nextHandle++
                }
            }
            // 按拍摄时间倒序
            if (photos.size > 1) {
                // Sorting changes the order of the list only; each photo keeps the handle it was
                // given in walk order.
                photos.sortByDescending { it.dateTaken }
            }
            log("✓ 读卡器枚举完成: ${photos.size} 张（分区数=$partitionIndex）", "SUCCESS")
            Result.success(photos)
        } catch (e: Exception) {
            log("枚举照片列表异常: ${e.message}", "ERROR")
            Result.failure(e)
        }
    }

    /**
     * 递归收集图片文件，受目录深度与文件总数上限约束。
     */
    private fun walkImageFiles(dir: UsbFile, depth: Int, out: MutableList<UsbFile>) {
        // Depth starts at 0 for the root, so folders nested down to MAX_DEPTH levels below it are
        // still listed.
        if (depth > MAX_DEPTH) return
        if (out.size >= MAX_FILES) return
        val children = try {
            dir.listFiles()
        } catch (e: Exception) {
            log("目录遍历失败(${dir.name}): ${e.message}", "WARNING")
            return
        }
        for (child in children) {
            // Checked again for each child, because a recursive call can fill the list partway
            // through this loop.
            if (out.size >= MAX_FILES) return
            // Entries whose name cannot be read are skipped instead of ending the walk.
            val name = runCatching { child.name }.getOrNull() ?: continue
            if (child.isDirectory) {
                // 跳过类型过滤器判定的系统目录
                if (typeFilter.shouldSkipDir(name)) continue
                walkImageFiles(child, depth + 1, out)
            } else if (typeFilter.isImageFile(name)) {
                out.add(child)
            }
        }
    }

    override suspend fun downloadPhoto(photo: CameraPhoto, onProgress: (Int) -> Unit): Result<String> =
        withContext(Dispatchers.IO) {
            val originalPath = photo.originalPath
            // A photo that was already imported and whose file still exists is returned without
            // touching the card.
            if (originalPath != null && File(originalPath).exists()) {
                return@withContext Result.success(originalPath)
            }
            // This resolves only through the current handleMap, so the call fails after a rescan
            // or a disconnect.
            val usbFile = resolveFile(photo.id)
                ?: return@withContext Result.failure(Exception("照片句柄已失效，请重新扫描（读卡器可能已拔出）"))
            try {
                // 只取路径最后一段作为文件名
                val displayName = photo.name.substringAfterLast('/').ifBlank {
                    "card_reader_${System.currentTimeMillis()}.jpg"
                }
                // A path-like name such as "DCIM/100/IMG_1.JPG" becomes "IMG_1.JPG"; a blank name
                // is replaced by a timestamped name.
                var dstFile = File(context.getExternalFilesDir(null), displayName)
                // 同名但大小不同：改用带句柄的文件名，避免覆盖已有文件
                if (dstFile.exists() && dstFile.length() != usbFile.length) {
                    // With id "cr_170_42" the new file is "cr_42_IMG_1.JPG"; a file with the same
                    // name and the same size is overwritten.
                    val uniqueTag = photo.id.substringAfterLast('_')
                    dstFile = File(context.getExternalFilesDir(null), "cr_${uniqueTag}_$displayName")
                }
                // Progress is reported as 5 first, then copyWithProgress's 0..95 values, then 100
                // after the streams are closed.
                onProgress(5)
                val totalSize = runCatching { usbFile.length }.getOrElse { 0L }
                UsbFileInputStream(usbFile).use { input ->
                    FileOutputStream(dstFile).use { out ->
                        copyWithProgress(input, out, totalSize, onProgress)
                    }
                }
                onProgress(100)
                // 图片魔数校验，坏文件当失败并丢弃
                if (!isValidImageFile(dstFile)) {
                    // A file with the wrong leading bytes is deleted, so the call never leaves a
                    // rejected file behind.
                    dstFile.delete()
                    return@withContext Result.failure(Exception("文件校验失败（非有效图像），已丢弃: ${dstFile.name}"))
                }
                log("✓ 照片已下载: ${dstFile.name} (${totalSize}字节)", "SUCCESS")
                Result.success(dstFile.absolutePath)
            } catch (e: Exception) {
                log("下载照片异常: ${e.message}", "ERROR")
                Result.failure(e)
            }
        }


    /** 图像魔数校验（JPEG FF D8 / PNG 89 50）。 */
    private fun isValidImageFile(f: File): Boolean {
        val b = ByteArray(8)
        // A file shorter than 4 bytes fails, even though only the first two bytes are compared.
        RandomAccessFile(f, "r").use { if (it.read(b) < 4) return false }
        return (b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) || (b[0] == 0x89.toByte() && b[1] == 0x50.toByte())
    }

    override suspend fun getThumbnail(photo: CameraPhoto): Result<ByteArray> = withContext(Dispatchers.IO) {
        val usbFile = resolveFile(photo.id)
            ?: return@withContext Result.failure(Exception("照片句柄已失效，请重新扫描"))
        try {
            // 先读文件头部，尝试提取 EXIF 内嵌缩略图
            val head = readHead(usbFile, HEAD_READ_BYTES)
            // Tries the embedded thumbnail first, so in most JPEGs only the first 2 MiB is read
            // over USB.
            val thumb = level2.extractExifThumbnail(head)
            if (thumb != null) return@withContext Result.success(thumb)

            // 小文件整读解码后缩放
            val size = runCatching { usbFile.length }.getOrElse { 0L }
            // A 0-byte length, which is also the fallback when reading the length fails, skips the
            // whole-file read; for example, 8 MiB is read whole but 20 MiB goes straight to
            // failure.
            if (size in 1..WHOLE_READ_LIMIT) {
                val whole = readHead(usbFile, size)
                val bmp = BitmapFactory.decodeByteArray(whole, 0, whole.size)
                if (bmp != null) {
                    // The source bitmap is recycled right after encoding; downscale returns new
                    // bytes, so they do not depend on it.
                    val jpeg = downscale(bmp, 512)
                    bmp.recycle()
                    return@withContext Result.success(jpeg)
                }
            }

            // 无内嵌缩略图，且无法整读解码
            Result.failure(Exception("无内嵌缩略图（RAW 或无 EXIF），导入后可在预览看原图"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun triggerCapture(): Result<CameraPhoto> = Result.failure(
        Exception("读卡器模式不支持遥控拍摄，请用相机拍摄后拔卡插入读卡器")
    )

    /**
     * 由照片 id 解析出句柄，再从映射表取对应的 UsbFile。
     */
    // —— 浏览与导入：读卡器只导入卡内已有照片。句柄来自最近一次 getPhotoList 的枚举 ——

    private val listedPhotos = HashMap<Int, CameraPhoto>()
    /**
     * Handles imported since the last successful connect; countUnread and browseImportedHandles
     * read this set.
     */
    private val importedHandles = mutableSetOf<Int>()

    /** 重新枚举卡内照片；slot 为分区序号（从 1 起，与 [browseStorages] 一致）。 */
    override suspend fun allJpegHandles(slot: Int?): List<Int> {
        // Each call lists the card again, so it also resets handleMap; a failed listing gives an
        // empty list.
        val photos = getPhotoList().getOrElse { return emptyList() }
        listedPhotos.clear()
        // Maps each handle back to its photo so browseThumbnail, browseInfo and browseImport can
        // look it up by handle.
        photos.forEach { p -> CardReader.handleFromPhotoId(p.id)?.let { listedPhotos[it] = p } }
        // slot is 1-based into browseStorages, for example slot 2 gives the second label; a slot
        // outside that list returns no handles.
        val label = slot?.let { browseStorages().getOrNull(it - 1)?.second ?: return emptyList() }
        return photos.mapNotNull { p ->
            CardReader.handleFromPhotoId(p.id)?.takeIf {
                // Only .jpg and .jpeg names are returned, although the listing may hold other
                // image types.
                p.name.lowercase().let { n -> n.endsWith(".jpg") || n.endsWith(".jpeg") } &&
                    (label == null || handleMap.labelOf(it) == label)
            }
        }
    }

    /**
     * Lists the card again on each call, so it costs as much as a full rescan.
     */
    override suspend fun countUnread(slot: Int?): Int = allJpegHandles(slot).count { it !in importedHandles }

    /** 卡内分区；还没枚举过时先列一次卡。 */
    override suspend fun browseStorages(): List<Pair<Int, String>> {
        // Lists the card only when no handles exist yet, so labels come from the most recent
        // listing.
        if (handleMap.handles().isEmpty()) allJpegHandles()
        // Labels are numbered from 1 in handle order, and a partition with no listed images gets
        // no number, so numbers follow this list and not raw partition order.
        return handleMap.handles().sorted().mapNotNull { handleMap.labelOf(it) }.distinct().mapIndexed { i, l -> (i + 1) to l }
    }

    override suspend fun browseHandles(storageId: Int): List<Int> = allJpegHandles(storageId)

    /**
     * Returns null both for an unknown handle and when thumbnail extraction fails.
     */
    override suspend fun browseThumbnail(handle: Int): ByteArray? =
        listedPhotos[handle]?.let { getThumbnail(it).getOrNull() }

    override suspend fun browseInfo(handle: Int): Pair<String, Long>? =
        listedPhotos[handle]?.let { it.name to it.size }

    /**
     * Works only for handles recorded by the last allJpegHandles call; photos listed only through
     * getPhotoList are not in listedPhotos.
     */
    override suspend fun browseImport(handle: Int): Result<CameraPhoto> {
        val photo = listedPhotos[handle] ?: return Result.failure(Exception("照片句柄已失效，请重新扫描"))
        return downloadPhoto(photo) {}.map { path ->
            importedHandles += handle
            // The handle is marked as imported and the callback runs only after a successful
            // download and check.
            photo.copy(originalPath = path, isDownloaded = true).also { onPhotoCaptured?.invoke(it) }
        }
    }

    override suspend fun importBatch(handles: List<Int>, onProgress: (Int, Int) -> Unit): Pair<Int, Int> {
        var success = 0
        // Imports run one after another, and a failure does not stop the rest; progress is
        // reported after every attempt, whether it succeeded or not.
        handles.forEachIndexed { index, h ->
            if (browseImport(h).isSuccess) success++
            onProgress(index + 1, handles.size)
        }
        // Returns successes then failures, for example 10 handles with 3 failing gives (7, 3).
        return success to handles.size - success
    }

    /** 卡内文件不带相机星级。 */
    override suspend fun filterStarred(handles: List<Int>, minRating: Int): Result<List<Int>> =
        if (minRating <= 0) Result.success(handles) else Result.failure(Exception("读卡器不支持按星级读取"))

    /**
     * No browse session is needed here, so begin and end do nothing.
     */
    override fun beginBrowse() {}

    override fun endBrowse() {}

    /**
     * Returns a copy, so callers cannot change the import marks.
     */
    override fun browseImportedHandles(): Set<Int> = importedHandles.toSet()

    private fun resolveFile(photoId: String): UsbFile? {
        // Photo ids whose handle cannot be parsed, or whose handle is missing from handleMap, both
        // resolve to null.
        val handle = CardReader.handleFromPhotoId(photoId) ?: return null
        return handleMap.fileOf(handle)
    }

    // 最多读取文件头部 n 字节，大图不整读
    private fun readHead(file: UsbFile, n: Long): ByteArray {
        // Caps the read at the file length, for example a 500 KB file with n of 2 MiB reads 500
        // KB; an unknown length gives an empty array.
        val toRead = minOf(n, runCatching { file.length }.getOrElse { 0L })
        if (toRead <= 0L) return ByteArray(0)
        return UsbFileInputStream(file).use { level3.read(it, toRead) }
    }

    private fun downscale(bmp: Bitmap, maxEdge: Int): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // 按整数倍缩小
        val ratio = maxOf(1, maxOf(w, h) / maxEdge)
        // Shrinks by a whole-number factor only: 4000x3000 with a 512 limit gives ratio 7 and
        // 571x428, while 1000x800 gives ratio 1 and is encoded at full size, above the limit.
        val scaled = if (ratio > 1) Bitmap.createScaledBitmap(bmp, w / ratio, h / ratio, true) else bmp
        val baos = ByteArrayOutputStream()
        // Quality 80 JPEG; the caller recycles the source bitmap, and a scaled copy is left to
        // garbage collection.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        return baos.toByteArray()
    }

    /** 分块拷贝，按 0..95 报告进度 */
    private fun copyWithProgress(
        input: InputStream,
        out: FileOutputStream,
        total: Long,
        onProgress: (Int) -> Unit
    ) {
        val buf = ByteArray(COPY_CHUNK)
        var copied = 0L
        // Starts at -1 so the first computed percentage is always reported.
        var lastReported = -1
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            copied += n
            if (total > 0) {
                // For a 10 MiB file the first 256 KiB chunk gives 262144*95/10485760 = 2; a total
                // of 0 reports nothing.
                val pct = (copied * 95 / total).toInt().coerceIn(0, 95)
                if (pct != lastReported) {
                    lastReported = pct
                    onProgress(pct)
                }
            }
        }
        // Flushes only; the caller's use block closes the stream.
        out.flush()
    }

    // 大容量存储类（0x08）接口
    private fun isMassStorageDevice(device: UsbDevice): Boolean {
        // Only the first interface that matches decides the result; devices with no interfaces
        // return false.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            // SCSI 透明命令集 + Bulk-Only 传输
            if (intf.interfaceClass == 8 && intf.interfaceSubclass == 6 && intf.interfaceProtocol == 80) {
                return true
            }
            if (intf.interfaceClass == 8) {
                return true
            }
        }
        return false
    }

    // 静态图像类（0x06，PTP）接口
    private fun hasStillImageInterface(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == 6) {
                return true
            }
            if (intf.interfaceClass == 6) {
                return true
            }
        }
        return false
    }
}
