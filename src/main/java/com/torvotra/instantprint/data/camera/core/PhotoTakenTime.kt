package com.torvotra.instantprint.data.camera.core

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 照片拍摄时间解析工具（纯函数集合）。
 *
 * 按 EXIF 时间 > PTP `captureDate` > 文件修改时间 > 当前时间 的顺序择优。
 *
 * 边界：
 *  - 解析失败统一返回 null（不抛异常），调用方按需降级下一级。
 *  - 严格解析：用 [SimpleDateFormat.isLenient] = false 拒绝 `2025:13:40 25:99:99`
 *    这种字符串。
 */
object PhotoTakenTime {

    private const val EXIF_PATTERN = "yyyy:MM:dd HH:mm:ss"
    private const val PTP_PATTERN = "yyyyMMdd'T'HHmmss"
    /**
     * This is the length of the compact form, e.g. 20250101T080509 (15 chars). The quoted T makes
     * PTP_PATTERN itself 17 chars, so its length cannot be used.
     */
    private const val PTP_LENGTH = 15

    /**
     * 解析 EXIF 风格的日期字符串（`yyyy:MM:dd HH:mm:ss`），返回 epoch 毫秒；
     * 失败/空返回 null。
     */
    fun parseExif(tag: String?): Long? {
        val raw = tag?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // 严格长度校验：拒绝 `2025:01:01 1:2:3` 这种漏零输入
        if (raw.length != EXIF_PATTERN.length) return null
        return strictParse(EXIF_PATTERN, raw)
    }

    /**
     * 解析 PTP `ObjectInfo.captureDate` 字符串，返回 epoch 毫秒。
     *
     * 识别两种格式：
     *  - PTP compact：`yyyyMMdd'T'HHmmss`（15 字符，T 分隔）
     *  - EXIF 风格（19 字符）：走 [parseExif]
     * 失败/空返回 null。
     */
    fun parsePtpCaptureDate(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (text.length == PTP_LENGTH) {
            val v = strictParse(PTP_PATTERN, text)
            // A failed or non-positive compact parse falls through to parseExif, which rejects
            // 15-char text by length and returns null.
            if (v != null && v > 0L) return v
        }
        // 兜底：按 EXIF 风格解析
        return parseExif(text)
    }

    /**
     * 严格解析：拒绝 lenient 化的"接近匹配"（如 25:99:99 时间点），使用设备默认时区。
     */
    private fun strictParse(pattern: String, value: String): Long? = try {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
        }
        formatter.parse(value)?.time
    } catch (_: Exception) {
        null
    }

    /**
     * 多源 fallback 择优：返回最精确且非 0 的拍照时间戳（epoch ms）。
     *
     * @param exifTag EXIF 拍摄时间字符串
     * @param ptpCaptureDate PTP `ObjectInfo.captureDate`（15 字符 compact 或 EXIF 风格）
     * @param fileLastModified 文件修改时间（毫秒）
     * @param now 全部来源为空时的兜底时间
     */
    fun resolve(
        exifTag: String?,
        ptpCaptureDate: String?,
        fileLastModified: Long,
        now: Long
    ): Long {
        // A non-positive result from any source is skipped, e.g. a pre-1970 date, and the next
        // source is tried.
        parseExif(exifTag)?.let { if (it > 0L) return it }
        parsePtpCaptureDate(ptpCaptureDate)?.let { if (it > 0L) return it }
        if (fileLastModified > 0L) return fileLastModified
        // 全部来源为空：用 now 兜底，仍无效时返回 1
        return if (now > 0L) now else 1L
    }
}
