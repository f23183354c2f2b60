/*
 * Writes byte arrays into one file through a RandomAccessFile opened at construction. Each write
 * is split into chunkSize pieces, and the pieces are counted. write appends at writtenBytes, while
 * writeAt seeks to any offset. Both advance writtenBytes only when the write ends past it.
 * writeAll creates a writer, writes one array, closes it and returns the final size.
 */
package com.torvotra.instantprint.data.camera.core

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * 索尼对象数据分块写入工具。
 *
 * 语义约束：
 * - chunkSize 必须 > 0（默认 1MB）。
 */
class SonyObjectDataWriter(
    private val file: File,
    private val chunkSize: Int = DEFAULT_CHUNK_BYTES,
) : Closeable {
    init {
        // A zero or negative chunk size would never reduce remaining, so it is rejected.
        require(chunkSize > 0) { "chunkSize 必须 > 0，实际=${chunkSize}" }
    }

    /**
     * "rw" creates the file if it is absent; an existing file is emptied, so it holds only what is written.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0) }

    /** 已写入的最远文件偏移（字节数）。 */
    var writtenBytes: Long = 0
        /**
         * This holds the highest end offset, not a sum, so rewriting an earlier region leaves it
         * unchanged.
         */
        private set

    /** 累计分块写入次数。 */
    var chunkCount: Int = 0
        private set

    /**
     * 从 writtenBytes 处顺序写入一段数据。
     *
     * @param offset 在 data 中的起始位置
     * @param length 要写入的字节数量
     */
    fun write(data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        writeAt(writtenBytes, data, offset, length)
    }

    /**
     * 指定文件绝对偏移写入。
     */
    fun writeAt(fileOffset: Long, data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) {
            "非法写入区间 offset=$offset length=$length dataSize=${data.size}"
        }
        // Empty writes return before seeking, so they add no chunk and do not move writtenBytes.
        if (length == 0) return

        raf.seek(fileOffset)
        var cursor = offset
        var remaining = length
        while (remaining > 0) {
            // For example, 2.5 MB at the default size is written as 1 MB, 1 MB and 0.5 MB, which
            // adds 3 to chunkCount.
            val toWrite = if (remaining >= chunkSize) chunkSize else remaining
            raf.write(data, cursor, toWrite)
            cursor += toWrite
            remaining -= toWrite
            chunkCount++
        }
        val newEnd = fileOffset + length
        if (newEnd > writtenBytes) writtenBytes = newEnd
    }

    override fun close() {
        try {
            // Exceptions from close are swallowed, so a failed close is never reported to the
            // caller.
            raf.close()
        } catch (_: Exception) {
            // ignore
        }
    }

    companion object {
        const val DEFAULT_CHUNK_BYTES = 1024 * 1024
        fun writeAll(file: File, data: ByteArray, chunkSize: Int = DEFAULT_CHUNK_BYTES): Long {
            SonyObjectDataWriter(file, chunkSize).use { writer ->
                writer.write(data)
                // Returning inside use still closes the file before the value reaches the caller.
                return writer.writtenBytes
            }
        }
    }
}
