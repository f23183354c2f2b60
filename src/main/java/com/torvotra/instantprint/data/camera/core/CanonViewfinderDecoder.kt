/*
 * Pulls the JPEG bytes out of a Canon viewfinder frame. containerJpeg walks the size/type blocks
 * and returns the image from the first image block that holds a JPEG start marker. If that walk
 * yields nothing, extractJpeg falls back to findJpegStart over the whole buffer. readU32LE decodes
 * the block headers.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 佳能取景器数据 → JPEG 裸流。
 * 块布局: `[size:uint32LE][type:uint32LE][data]`;
 * 图像块 type = 1 / 9 / 11。
 */
object CanonViewfinderDecoder {
    /**
     * 先按容器遍历提取，失败时退回整段字节扫描。
     */
    fun extractJpeg(raw: ByteArray): ByteArray? {
        containerJpeg(raw)?.let { return it }
        val i = findJpegStart(raw)
        // The fallback copies from the marker to the end of the array, so bytes of any later
        // blocks are included.
        return if (i >= 0) raw.copyOfRange(i, raw.size) else null
    }

    /**
     * `0xFF 0xD8 0xFF` 字节级扫描，返回 [from, until) 内首个起始位置，找不到返回 -1。
     */
    fun findJpegStart(raw: ByteArray, from: Int = 0, until: Int = raw.size): Int {
        val end = minOf(until, raw.size)
        val start = maxOf(from, 0)
        // The range stops at end-3 so the three-byte match stays inside [start, end); with fewer
        // than 3 bytes the range is empty.
        for (i in start..(end - 3)) {
            if (raw[i] == 0xFF.toByte() && raw[i + 1] == 0xD8.toByte() && raw[i + 2] == 0xFF.toByte()) return i
        }
        return -1
    }

    /**
     * 容器遍历: 从 off=0 顺序走块头, 找首个图像块(type 1/9/11), 该块内首个 FF D8 FF 起到块尾即 JPEG。
     */
    fun containerJpeg(raw: ByteArray): ByteArray? {
        var off = 0
        while (off + BLOCK_HEADER_BYTES <= raw.size) {
            val total = readU32LE(raw, off)
            val type = readU32LE(raw, off + 4)
            // readU32LE returns a signed Int, so a size at or above 2^31 is negative and, like any
            // size under 8, aborts the container walk.
            if (total < BLOCK_HEADER_BYTES) return null
            val next = off + total
            // A truncated last block is clamped to the array end so its image can still be
            // returned.
            val nextBound = if (next > raw.size) raw.size else next
            if (type in IMAGE_BLOCK_TYPES) {
                val bodyStart = off + BLOCK_HEADER_BYTES
                if (bodyStart < nextBound) {
                    val jpegAt = findJpegStart(raw, bodyStart, nextBound)
                    if (jpegAt >= 0) return raw.copyOfRange(jpegAt, nextBound)
                }
            }
            // 容器异常(尺寸越界)时不再推进。
            if (next > raw.size) break
            off = next
        }
        return null
    }

    /** 小端读 uint32; 越界返回 -1。 */
    fun readU32LE(raw: ByteArray, offset: Int): Int {
        if (offset < 0 || offset + 4 > raw.size) return -1
        return (raw[offset].toInt() and 0xFF) or ((raw[offset + 1].toInt() and 0xFF) shl 8) or
            ((raw[offset + 2].toInt() and 0xFF) shl 16) or ((raw[offset + 3].toInt() and 0xFF) shl 24)
    }

    /** 容器块头字节数: `[size:u32][type:u32]`。 */
    const val BLOCK_HEADER_BYTES = 8

    /** 视为图像块的 type 集合。 */
    private val IMAGE_BLOCK_TYPES = setOf(1, 9, 11)
}
