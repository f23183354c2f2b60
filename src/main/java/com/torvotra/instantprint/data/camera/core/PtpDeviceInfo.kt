/*
 * Decodes the data phase of a PTP GetDeviceInfo reply into an immutable value and answers
 * capability queries against it. parse walks a single little-endian ByteBuffer from front to back.
 * readPtpString and readU16Array each advance that buffer's shared position, so they must be
 * called in wire field order. Fields after the fixed header fall back to 0, an empty string or an
 * empty set when the buffer runs short.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 轻量 PTP 设备信息解析结果。
 */
data class PtpDeviceInfo(
    val standardVersion: Int,
    val vendorExtensionId: Int,
    val vendorExtensionVersion: Int,
    val vendorExtensionDesc: String,
    val functionalMode: Int,
    val operationsSupported: Set<Int>,
    val eventsSupported: Set<Int>,
    val devicePropertiesSupported: Set<Int>,
    val captureFormats: Set<Int>,
    val imageFormats: Set<Int>,
) {
    /** 是否支持某个 PTP 操作。 */
    fun supportsOperation(op: Int): Boolean = op in operationsSupported

    /** 是否声明支持 JPEG（格式码 0x3801 / 0x3808 / 0x3810）。 */
    fun hasJpeg(): Boolean =
        0x3801 in imageFormats ||
            0x3808 in imageFormats ||
            0x3810 in imageFormats

    companion object {
        /**
         * 解析 GetDeviceInfo 的 data phase，字段顺序：
         *   u16 StandardVersion
         *   u32 VendorExtensionID
         *   u16 VendorExtensionVersion
         *   u8+u16*  VendorExtensionDesc (PTP String)
         *   u16 FunctionalMode
         *   u32 n + u16*n OperationsSupported
         *   u32 n + u16*n EventsSupported
         *   u32 n + u16*n DevicePropertiesSupported
         *   u32 n + u16*n CaptureFormats
         *   u32 n + u16*n ImageFormats
         */
        fun parse(data: ByteArray): PtpDeviceInfo? {
            // Eight bytes are enough for the leading u16, the u32 and the next u16 to be read
            // without underflow.
            if (data.size < 8) return null
            return try {
                val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                // Masking with 0xFFFF turns the signed short into an unsigned value in 0..65535,
                // so a raw short of -1 becomes 65535.
                val standardVersion = bb.short.toInt() and 0xFFFF
                val vendorExtId = bb.int
                val vendorExtVer = if (bb.remaining() >= 2) (bb.short.toInt() and 0xFFFF) else 0
                val vendorExtDesc = readPtpString(bb)
                val functionalMode = if (bb.remaining() >= 2) (bb.short.toInt() and 0xFFFF) else 0
                val ops = readU16Array(bb)
                val events = readU16Array(bb)
                val props = readU16Array(bb)
                val captureFormats = readU16Array(bb)
                val imageFormats = readU16Array(bb)

                PtpDeviceInfo(
                    standardVersion = standardVersion,
                    vendorExtensionId = vendorExtId,
                    vendorExtensionVersion = vendorExtVer,
                    vendorExtensionDesc = vendorExtDesc,
                    functionalMode = functionalMode,
                    operationsSupported = ops,
                    eventsSupported = events,
                    devicePropertiesSupported = props,
                    captureFormats = captureFormats,
                    imageFormats = imageFormats,
                )
            } catch (e: Exception) {
                // Any underflow or other exception during decoding yields null rather than a
                // partially filled object.
                null
            }
        }

        /**
         * Reads a count byte and then up to count UTF-16 code units. Units that would run past the
         * end are skipped. Zero units are dropped, so a trailing null terminator never appears in
         * the result.
         */
        private fun readPtpString(bb: ByteBuffer): String {
            if (bb.remaining() < 1) return ""
            val count = bb.get().toInt() and 0xFF
            if (count == 0) return ""
            val sb = StringBuilder(count)
            repeat(count) {
                if (bb.remaining() >= 2) {
                    val ch = bb.short.toInt() and 0xFFFF
                    if (ch != 0) sb.append(ch.toChar())
                }
            }
            return sb.toString()
        }

        private fun readU16Array(bb: ByteBuffer): Set<Int> {
            // Reads a u32 count followed by up to n u16 values into an insertion-ordered set, so
            // duplicates collapse and iteration follows wire order.
            if (bb.remaining() < 4) return emptySet()
            val n = bb.int
            // A count of 0, a negative count (a u32 above Int.MAX_VALUE) or a count above 4096
            // gives an empty set. The 4-byte count has been consumed in these cases, but its
            // elements have not.
            if (n <= 0 || n > 4096) return emptySet()
            val out = LinkedHashSet<Int>(n)
            repeat(n) {
                if (bb.remaining() >= 2) out.add(bb.short.toInt() and 0xFFFF)
            }
            return out
        }
    }
}
