/*
 * Decodes the data phase of a PTP GetObjectInfo reply into a value holding the object's storage,
 * format, sizes, pixel dimensions, filename and capture date. parse reads the fixed fields at
 * absolute little-endian offsets, and most reads are guarded by a size check so that a short reply
 * gives 0. It then reads the two variable-length strings with readPtpStringAt, taking the second
 * string's offset from the byte count that the first call reports.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 轻量 PTP 对象信息解析结果。
 */
data class PtpObjectInfo(
    val storageId: Int,
    val format: Int,
    val protection: Int,
    val size: Long,
    val thumbFormat: Int,
    val thumbSize: Long,
    val imageWidth: Int,
    val imageHeight: Int,
    val filename: String,
    val captureDate: String = "",
) {
    companion object {
        /**
         * 解析 GetObjectInfo (0x1008) 返回的 data phase。
         *
         *   u32  StorageID
         *   u16  ObjectFormat
         *   u16  ProtectionStatus
         *   u32  ObjectCompressedSize
         *   u16  ThumbFormat
         *   u32  ThumbCompressedSize
         *   u32  ThumbPixWidth
         *   u32  ThumbPixHeight
         *   u32  ImagePixWidth
         *   u32  ImagePixHeight
         *   u32  ImageBitDepth
         *   u32  ParentObject
         *   u16  AssociationType
         *   u32  AssociationDescription
         *   u32  SequenceNumber
         *   PTP string  Filename
         *   PTP string  CaptureDate
         *   ...（ModificationDate, Keywords 等）
         *
         * 只取上面用到的定长字段、Filename 与 CaptureDate；任何解析异常都返回 null。
         */
        fun parse(data: ByteArray): PtpObjectInfo? {
            // Twelve bytes are the minimum for storageId, format, protection and size at offsets 0
            // to 11.
            if (data.size < 12) return null
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return try {
                val storageId = bb.getInt(0)
                val format = bb.getShort(4).toInt() and 0xFFFF
                val protection = if (data.size >= 8) (bb.getShort(6).toInt() and 0xFFFF) else 0
                // The u32 is widened to Long and masked so sizes above Int.MAX_VALUE stay
                // positive; bytes FF FF FF FF give 4294967295.
                val size = bb.getInt(8).toLong() and 0xFFFFFFFFL
                val thumbFormat = if (data.size >= 14) (bb.getShort(12).toInt() and 0xFFFF) else 0
                val thumbSize = if (data.size >= 18) (bb.getInt(14).toLong() and 0xFFFFFFFFL) else 0L
                // Offset 26 skips the thumb width and height at 18 and 22, and 30 bytes must be
                // present to read its four bytes.
                val imageWidth = if (data.size >= 30) bb.getInt(26) else 0
                val imageHeight = if (data.size >= 34) bb.getInt(30) else 0

                // filename 从偏移 52 开始（紧跟定长字段之后）
                val filenameAndLen = readPtpStringAt(data, 52)
                val filename = filenameAndLen.first
                // For a filename with count 8, the field takes 1 + 8*2 = 17 bytes, so captureDate
                // is read at offset 69. If the filename is empty or truncated, the reported length
                // is 0 and captureDate stays empty.
                val captureDate = if (filenameAndLen.second > 0) {
                    readPtpStringAt(data, 52 + filenameAndLen.second).first
                } else ""

                PtpObjectInfo(
                    storageId = storageId,
                    format = format,
                    protection = protection,
                    size = size,
                    thumbFormat = thumbFormat,
                    thumbSize = thumbSize,
                    imageWidth = imageWidth,
                    imageHeight = imageHeight,
                    filename = filename,
                    captureDate = captureDate,
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 从 data[offset] 读取一个 PTP string。
         * 返回 (字符串, 本字段消耗的字节数包括 1 字节 count + 2*count 数据)；
         * 空字符串或越界时返回 ("", 0)。
         */
        private fun readPtpStringAt(data: ByteArray, offset: Int): Pair<String, Int> {
            if (data.size <= offset) return "" to 0
            val count = data[offset].toInt() and 0xFF
            if (count == 0) return "" to 0
            val needed = 1 + count * 2
            // The whole field, 1 + 2*count bytes, must fit in data, or nothing is read.
            if (offset + needed > data.size) return "" to 0
            val sb = StringBuilder(count)
            for (i in 0 until count) {
                // Each UTF-16 unit is stored low byte first; bytes 0x41 0x00 assemble to 0x0041.
                val lo = data[offset + 1 + i * 2].toInt() and 0xFF
                val hi = data[offset + 2 + i * 2].toInt() and 0xFF
                val ch = (hi shl 8) or lo
                // Decoding stops at the first zero or at any unit outside the printable ASCII
                // range 0x20..0x7E.
                if (ch == 0 || ch < 0x20 || ch > 0x7E) break   // 遇到非法字符停下
                sb.append(ch.toChar())
            }
            // The full 1 + 2*count is returned even when decoding stopped early, so the next
            // field's offset does not depend on where decoding stopped.
            return sb.toString() to needed
        }
    }
}
