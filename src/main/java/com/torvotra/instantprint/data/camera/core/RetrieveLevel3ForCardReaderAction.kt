/*
 * Reads a stream into one array sized up front from the limit, stopping early at end of stream.
 */
package com.torvotra.instantprint.data.camera.core

import java.io.IOException
import java.io.InputStream

/**
 * 读卡器分支 L3: 从流中顺序读取至多 limit 字节到内存。
 */
class RetrieveLevel3ForCardReaderAction {

    /** 读到 [limit] 字节或流结束为止, 返回读到的字节; IO 异常向上抛出。 */
    @Throws(IOException::class)
    fun read(input: InputStream, limit: Long): ByteArray {
        if (limit <= 0) return ByteArray(0)
        // Limits above Int.MAX_VALUE are clamped, since a ByteArray cannot be longer.
        val capacity = when {
            limit > Int.MAX_VALUE -> Int.MAX_VALUE
            else -> limit.toInt()
        }
        val buf = ByteArray(capacity)
        var off = 0
        while (off < capacity) {
            val r = input.read(buf, off, capacity - off)
            if (r < 0) break
            off += r
        }
        // A short read, e.g. 300 bytes for limit 1000, returns a trimmed copy of size 300.
        return if (off == capacity) buf else buf.copyOf(off)
    }
}
