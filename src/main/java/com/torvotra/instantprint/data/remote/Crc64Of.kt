/*
 * Produces a hex checksum string, either from bytes already in memory or by streaming the content
 * URI on the IO dispatcher, and turns any thrown error into null.
 */
package com.torvotra.instantprint.data.remote

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** CRC64-ECMA-182。compressedBytes 为空→从 uri 流式计算；优先已有字节，省重复 I/O。失败或无数据时返回 null。 */
private suspend fun crc64Of(compressedBytes: ByteArray?, context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    runCatching {
        if (compressedBytes != null) {
            PhotoLiveApi.crc64Ecma(compressedBytes)
        } else {
            // 流式：边读边算，不整载原文件进内存。
            var crc = 0L
            var length = 0L
            val buf = ByteArray(64 * 1024)
            // If the resolver returns no stream, length stays at 0 and the result is null.
            context.contentResolver.openInputStream(uri)?.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    length += n
                    for (i in 0 until n) {
                        // Each byte is XORed into the top 8 bits and then shifted out MSB-first
                        // over eight steps.
                        crc = crc xor ((buf[i].toLong() and 0xFFL) shl 56)
                        for (b in 0 until 8) {
                            crc = if ((crc and Long.MIN_VALUE) != 0L) {
                                (crc shl 1) xor 0x42F0E1EBA9EA3693L
                            } else {
                                crc shl 1
                            }
                        }
                    }
                }
            }
            // An empty read yields null; otherwise lowercase hex, left-padded to 16 chars, so 0xAB
            // becomes 00000000000000ab.
            if (length <= 0) null else java.lang.Long.toUnsignedString(crc, 16).padStart(16, '0')
        }
    }.getOrNull()
}
