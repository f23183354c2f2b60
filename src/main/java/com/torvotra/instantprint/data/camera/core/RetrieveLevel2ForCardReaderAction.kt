/*
 * Finds the EXIF thumbnail inside a JPEG header already in memory: it checks the leading markers
 * and the Exif identifier, reads the TIFF byte order, walks up to two IFDs for the thumbnail
 * offset and length tags, then copies that range. u16 and u32 read integers in the detected order,
 * and IFD offsets are rebased onto the TIFF header start.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 读卡器分支 L2: 从 JPG 文件头部抽 EXIF 嵌入缩略图。
 * 任何异常 / 越界返回 null。
 */
class RetrieveLevel2ForCardReaderAction {

    /** 返回以 SOI 开头的缩略图字节, 取不到 / 异常返回 null。 */
    fun extractExifThumbnail(head: ByteArray): ByteArray? {
        try {
            if (head.size < 32 || head[0] != 0xFF.toByte() || head[1] != 0xD8.toByte()) return null
            // Only files whose first segment after SOI is APP1 are handled.
            if (head[2] != 0xFF.toByte() || head[3] != 0xE1.toByte()) return null

            val exifHeader = "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII)
            // Starting at 6 skips SOI, the APP1 marker and its two-byte length, landing on the
            // Exif identifier.
            var p = 6
            if (p + exifHeader.size > head.size) return null
            for (b in exifHeader) {
                if (head[p] != b) return null
                p++
            }
            // 此时 p 为 TIFF 头起点, 之后的偏移均相对于 base
            val base = p
            // 字节序: "II" 小端 / "MM" 大端
            val littleEndian: Boolean
            when {
                head[p].toInt() == 0x49 && head[p + 1].toInt() == 0x49 -> littleEndian = true
                head[p].toInt() == 0x4D && head[p + 1].toInt() == 0x4D -> littleEndian = false
                else -> return null
            }
            p += 2
            // 固定 0x002A
            p += 2
            // IFD0 偏移
            val ifd0 = base + u32(littleEndian, head, p)

            // 遍历 IFD0 + IFD1, 找缩略图偏移 / 长度 (0x0201 / 0x0202)
            var offJpeg = -1
            var lenJpeg = -1
            var ifdCursor = ifd0
            loop@ for (ifdIndex in 0 until 2) {
                if (ifdCursor <= 0 || ifdCursor + 2 > head.size) break@loop
                val count = u16(littleEndian, head, ifdCursor)
                var eCursor = ifdCursor + 2
                for (i in 0 until count) {
                    // Entries are 12 bytes each (tag, type, count, 4-byte value), so entry i
                    // begins at ifdCursor + 2 + 12*i.
                    val ePos = eCursor + i*12
                    if (ePos + 12 > head.size) break@loop
                    val tag = u16(littleEndian, head, ePos)
                    when (tag) {
                        0x0201 -> {
                            // 类型位于 ePos+2, 值域从 ePos+8 读 4 字节
                            offJpeg = u32(littleEndian, head, ePos + 8)
                        }
                        0x0202 -> {
                            lenJpeg = u32(littleEndian, head, ePos + 8)
                        }
                    }
                }
                if (offJpeg > 0 && lenJpeg > 0) break@loop
                // 移动到 IFD 末尾的 next-IFD 地址
                val nextAddr = ifdCursor + 2 + count*12
                // The four bytes after the last entry hold the next IFD offset; zero ends the
                // chain.
                ifdCursor = u32(littleEndian, head, nextAddr)
                if (ifdCursor == 0) break@loop
                ifdCursor = base + ifdCursor
            }
            if (offJpeg <= 0 || lenJpeg <= 0) return null
            val start = base + offJpeg
            val end = start + lenJpeg
            // Example: base 12, offJpeg 2000 and lenJpeg 5000 give bytes 2012 until 7012, which
            // must fit in head.
            if (start < 0 || end > head.size || lenJpeg < 4) return null
            // 校验 SOI
            if (head[start] != 0xFF.toByte() || head[start+1] != 0xD8.toByte()) return null
            return head.copyOfRange(start, end)
        } catch (e: Exception) {
            // Reads past the buffer in u16 or u32, such as a next-IFD address beyond head, throw
            // and land here.
            return null
        }
    }

    private fun u16(littleEndian: Boolean, head: ByteArray, off: Int): Int {
        return if (littleEndian) {
            (head[off].toInt() and 0xFF) or ((head[off+1].toInt() and 0xFF) shl 8)
        } else {
            ((head[off].toInt() and 0xFF) shl 8) or (head[off+1].toInt() and 0xFF)
        }
    }

    /**
     * Bytes are combined into an Int, so a value with the top bit set turns negative and fails the
     * later > 0 checks.
     */
    private fun u32(littleEndian: Boolean, head: ByteArray, off: Int): Int {
        return if (littleEndian) {
            (head[off].toInt() and 0xFF) or
                ((head[off+1].toInt() and 0xFF) shl 8) or
                ((head[off+2].toInt() and 0xFF) shl 16) or
                ((head[off+3].toInt() and 0xFF) shl 24)
        } else {
            ((head[off].toInt() and 0xFF) shl 24) or
                ((head[off+1].toInt() and 0xFF) shl 16) or
                ((head[off+2].toInt() and 0xFF) shl 8) or
                (head[off+3].toInt() and 0xFF)
        }
    }
}
