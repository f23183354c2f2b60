/*
 * Decodes a little-endian u32 list whose first four bytes hold the element count.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 解析小端 u32 数组（首 4 字节为元素数量）。
 * 数量超出实际可用字节时按实际可用元素截断；数量 <= 0 时返回空列表。
 */
fun parseSonyPtpU32Array(data: ByteArray): List<Int> {
    if (data.size < 4) return emptyList()
    val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val count = bb.getInt()
    if (count <= 0) return emptyList()
    val maxByPayload = (data.size - 4) / 4
    // For example, a count of 5 with 12 payload bytes yields 3 elements; values above 0x7FFFFFFF
    // come back as negative Ints.
    val finalCount = if (count <= maxByPayload) count else maxByPayload
    if (finalCount <= 0) return emptyList()
    val out = ArrayList<Int>(finalCount)
    repeat(finalCount) { out.add(bb.getInt()) }
    return out
}
