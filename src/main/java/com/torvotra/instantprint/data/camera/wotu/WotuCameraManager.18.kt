package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import android.media.ExifInterface
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraObjectLevel
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.CanonRetrieveLevel3PartialAction
import com.torvotra.instantprint.data.camera.core.NikonGetLargeThumbAction
import com.torvotra.instantprint.data.camera.core.PtpAction
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.RetrieveLevel2Action
import com.torvotra.instantprint.data.camera.core.RetrieveLevel3Action
import com.torvotra.instantprint.data.camera.core.RetrieveLevel3PartialAction
import com.torvotra.instantprint.data.camera.core.request.CameraRequest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

class WotuCameraManager(
    private val context: Context
) : CameraManager,
    CameraBrowseCapability,
    CameraRawFormatHost,
    CameraLiveViewCapability,
    CameraUsbPermissionHost,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost {

    private var sync: PtpCommandExecutor? = null

    private lateinit var deviceInfo: PtpDeviceInfo
    private var currentBrand: CameraBrand? = null

    /** 大图传输在飞计数 */
    private val bulkTransferInFlight = AtomicInteger(0)

    /** Panasonic 最近一次取图传输结束时间 */
    @Volatile private var lastPanasonicTransferEndAt: Long = 0L

    /** Panasonic 最近一次探测时间 */
    @Volatile private var lastPanasonicProbeAt: Long = 0L

    /** Panasonic 最近一次确认存活时间 */
    @Volatile private var lastPanasonicAliveAt: Long = 0L

    @Volatile private var panasonicRefreshing = false
    @Volatile private var panasonicPendingRefresh = false

    /** 读取拍摄时间：优先 DateTimeOriginal，缺失时退回 DateTime。 */
    private fun readExifTakenTag(file: File): String? = try {
        val ei = ExifInterface(file.absolutePath)
        ei.getAttribute("DateTimeOriginal") ?: ei.getAttribute("DateTime")
    } catch (e: Exception) {
        null
    }

    /** 按小端序把字节解析为 int 参数数组，不足 4 字节时返回空数组。 */
    private fun ByteArray.toIntParams(): IntArray {
        if (size < 4) return IntArray(0)
        // Trailing bytes that don't fill a whole int are dropped. For example, 10 bytes give 2
        // ints, and 01 00 00 00 reads as 1.
        val count = size / 4
        val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(count) { buffer.getInt() }
    }

    private suspend fun loadForRequest(req: CameraRequest): ByteArray? {
        // Without an executor nothing is counted and no timestamps change.
        val sync = sync ?: return null
        return fetchBytesRaw(sync, req)
    }

    private suspend fun fetchBytesRaw(executor: PtpCommandExecutor, req: CameraRequest): ByteArray? {
        // The increment sits outside the try, so every path through the finally undoes it exactly
        // once.
        bulkTransferInFlight.incrementAndGet()
        try {
            return when (req.level) {
                CameraObjectLevel.THUMBNAIL -> {
                    val action: PtpAction = if (currentBrand == CameraBrand.NIKON) {
                        // deviceInfo is lateinit. A Nikon thumbnail request before it is assigned
                        // throws UninitializedPropertyAccessException.
                        NikonGetLargeThumbAction(req.handle, deviceInfo)
                    } else {
                        RetrieveLevel2Action(req.handle)
                    }
                    val result = action.execute(actionCtx(executor))
                    // An empty payload counts as a failure, so callers only ever get null or
                    // non-empty bytes.
                    if (result.success && result.data.isNotEmpty()) result.data else null
                }
                CameraObjectLevel.PREVIEW -> {
                    // 未指定分片长度时默认取 512 KiB
                    val length = if (req.partialLength > 0) req.partialLength else 524288
                    val result = RetrieveLevel3PartialAction(req.handle, req.partialOffset, length)
                        .execute(actionCtx(executor))
                    if (result.success && result.data.isNotEmpty()) {
                        result.data
                    } else if (currentBrand != CameraBrand.CANON) {
                        null
                    } else {
                        log("0x101B 分片被拒（io=${result.io}）⇒ 回退佳能 0x9107", "WARNING")
                        // The fallback reuses the same offset and length, so the caller still gets
                        // the slice it asked for.
                        val fallback = CanonRetrieveLevel3PartialAction(req.handle, req.partialOffset, length)
                            .execute(actionCtx(executor))
                        if (fallback.success && fallback.data.isNotEmpty()) {
                            log("0x9107 分片成功 ${fallback.data.size}B（offset=${req.partialOffset}）", "SUCCESS")
                            fallback.data
                        } else {
                            null
                        }
                    }
                }
                CameraObjectLevel.ORIGINAL -> {
                    val result = RetrieveLevel3Action(req.handle).execute(actionCtx(executor))
                    if (result.success && result.data.isNotEmpty()) result.data else null
                }
                // LIST has no bytes to fetch. It still passes through the counter and the
                // timestamp updates.
                CameraObjectLevel.LIST -> null
            }
        } finally {
            // Runs on every exit, including null results and exceptions. The in-flight count drops
            // before the pending check below, and all three Panasonic timestamps are refreshed
            // whatever the brand.
            bulkTransferInFlight.decrementAndGet()
            lastPanasonicAliveAt = System.currentTimeMillis()
            lastPanasonicProbeAt = System.currentTimeMillis()
            lastPanasonicTransferEndAt = System.currentTimeMillis()
            // A refresh left pending during a transfer starts here, but only when no refresh is
            // already running.
            if (panasonicPendingRefresh && !panasonicRefreshing) {
                refreshPanasonicObjects("取图结束后补跑")
            }
        }
    }

}
