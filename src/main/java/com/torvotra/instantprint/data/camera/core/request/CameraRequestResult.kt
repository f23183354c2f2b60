/*
 * Carries the outcome of one fetch: the delivered bytes, the requested and actual levels, success
 * and cancellation flags, elapsed time and error text. byteSize is read straight from the byte
 * array.
 */
package com.torvotra.instantprint.data.camera.core.request

import com.torvotra.instantprint.data.camera.CameraObjectLevel

/**
 * 取图请求的执行结果。
 */
class CameraRequestResult(
    /** 发起请求的对象句柄。 */
    val handle: Int,

    /** 调用方原始请求层级。 */
    val requestedLevel: CameraObjectLevel,

    /** 本次交付的真实层级（可与请求层级不同）。 */
    val actualLevel: CameraObjectLevel?,

    /** 原始图片字节。 */
    val bytes: ByteArray,

    /** 是否成功。 */
    val success: Boolean,

    /** 是否已取消。 */
    val cancelled: Boolean = false,

    /** 耗时（ms）。 */
    val costMs: Long = 0,

    /** 失败或取消原因描述。 */
    val error: String? = null,
) {
    /** 图片字节大小。 */
    val byteSize: Int get() = bytes.size

    /**
     * Logs the byte count rather than the bytes, so no image data reaches the log text.
     */
    override fun toString(): String =
        "CameraRequestResult(handle=0x${handle.toString(16)}, " +
                "req=${requestedLevel.label}, actual=${actualLevel?.label}, " +
                "size=$byteSize, success=$success, cancelled=$cancelled, " +
                "cost=${costMs}ms, err=$error)"
}
