/*
 * Decodes the little-endian event payload from the Nikon event check into NikonEvent records and
 * picks object handles out of the object-added events. Parsing is lenient: truncated input yields
 * the events read so far, and any exception is caught and yields an empty list.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Nikon 事件 data-in 解析。
 * 格式：uint32 count, then count × [uint16 code, uint16 paramCount, int32 params...]
 */
object NikonEventParser {

    const val EVENT_OBJECT_ADDED = 0x4002      // NdObjectAdded
    const val EVENT_CAPTURE_COMPLETE = 0x400D  // NdCaptureComplete
    const val EVENT_OBJECT_ADDED_IN_SDRAM = 0xC101 // NdObjectAddedInSdram

    fun parse(data: ByteArray): List<NikonEvent> {
        if (data.size < 4) return emptyList()
        return try {
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val count = buf.int
            // A count outside 1..2048 marks the whole payload as invalid, so a corrupt length
            // never drives a huge allocation or loop.
            if (count <= 0 || count > 2048) return emptyList()
            val result = ArrayList<NikonEvent>(count)
            for (i in 0 until count) {
                if (buf.remaining() < 4) break
                // Masking keeps codes such as 0xC101 positive instead of sign-extended negative
                // shorts, so they compare equal to the constants above.
                val code = buf.short.toInt() and 0xFFFF
                val pc = buf.short.toInt() and 0xFFFF
                // 参数个数超限的事件被跳过，不读取其参数
                if (pc < 0 || pc > 64) continue
                val params = IntArray(pc)
                var ok = true
                for (k in 0 until pc) {
                    if (buf.remaining() < 4) { ok = false; break }
                    params[k] = buf.int
                }
                // A truncated parameter list stops parsing, but the events already read are kept.
                // For example, count 2 with only the first event complete returns one event.
                if (!ok) break
                result.add(NikonEvent(code, params))
            }
            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 从事件列表中提取 ObjectAdded 类事件的 handle */
    fun handles(events: List<NikonEvent>): List<Int> =
        events
            .filter { it.code == EVENT_OBJECT_ADDED || it.code == EVENT_OBJECT_ADDED_IN_SDRAM }
            .mapNotNull { it.objectHandle.takeIf { h -> h != 0 } }
}
