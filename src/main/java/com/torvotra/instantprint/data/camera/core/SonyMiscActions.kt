/*
 * Extracts a property's current value from a property-description reply, with -1 meaning nothing
 * was found. The caller first checks that the leading two bytes equal the property code, then
 * tries the structured layout. A mismatched header or a negative structured result falls back to
 * scanning the bytes for the code followed by type 0x0004. readSonyPropScalar reads one value
 * whose width the type code selects.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 从属性描述响应中提取属性当前值。
 *
 * 优先按结构解析（[0..1] = propCode），失败再回退扫描式定位。
 *
 * @return 当前属性值；-1 表示解析失败
 */
fun parseSonyPropCurrentValue(data: ByteArray, propertyCode: Int): Long {
    // 优先走结构化解析：[0..1] = propCode
    if (data.size >= 2) {
        val headerPropCode = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        // Only the low 16 bits of propertyCode are compared, because the header holds just two
        // bytes.
        if (headerPropCode == (propertyCode and 0xFFFF)) {
            val viaStructure = parseSonyPropStructured(data)
            // Only non-negative results are accepted, so a u64 value with its top bit set also
            // falls through to the scan.
            if (viaStructure >= 0L) return viaStructure
        }
    }

    // 回退：扫描式定位
    return scanSonyPropValue(data, propertyCode)
}

/**
 * 结构化解析：
 *   [0..1] property_code
 *   [2..3] 类型码，决定后续值的字宽（1/2 -> u8，3/4 -> u16，5/6 -> u32，其余 -> u64）
 *   [4..5] 两个标志字节（跳过）
 *   之后依次为两个同宽度的值，返回第二个；剩余字节不足两个值时返回 -1
 */
private fun parseSonyPropStructured(data: ByteArray): Long {
    // Eight bytes is the 6-byte header plus two u8 values.
    if (data.size < 8) return -1L
    return try {
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

        buf.short // [0..1] propCode，校验由调用方完成

        val typeCode = buf.short.toInt() and 0xFFFF // [2..3]
        buf.get() // [4]
        buf.get() // [5]

        val valueSize = when (typeCode) {
            1, 2 -> 1 // u8
            3, 4 -> 2 // u16
            5, 6 -> 4 // u32
            else -> 8 // u64
        }

        // For example, type 4 needs 4 bytes after the 6-byte header, so 10 bytes in total.
        if (buf.remaining() < valueSize * 2) {
            -1L
        } else {
            // 跳过第一个值，返回第二个
            readSonyPropScalar(valueSize, buf)
            // The second value is returned as the current one, for example a u16 at bytes 8..9
            // when the type is 4.
            readSonyPropScalar(valueSize, buf)
        }
    } catch (_: Exception) {
        -1L
    }
}

/**
 * The u8, u16 and u32 cases are masked so they come out non-negative; the u64 case is returned raw
 * and can be negative.
 */
private fun readSonyPropScalar(valueSize: Int, buf: java.nio.ByteBuffer): Long {
    // 读取当前值（按 valueSize）
    return when (valueSize) {
        1 -> buf.get().toLong() and 0xFFL
        2 -> buf.short.toLong() and 0xFFFFL
        4 -> buf.int.toLong() and 0xFFFFFFFFL
        else -> buf.long
    }
}

/** 扫描式实现（回退用）：在字节流中寻找 [propCodeLo, propCodeHi, 04, 00, ...] 定位当前值 */
fun scanSonyPropValue(bytes: ByteArray, propertyCode: Int): Long {
    // A match needs 10 bytes: the code, type 0x0004, form and get bytes, one u16 at i+6..7 that is
    // skipped, and the current u16 at i+8..9.
    if (bytes.size < 10) return -1L
    val propLo = propertyCode and 0xFF
    val propHi = (propertyCode shr 8) and 0xFF
    for (i in 0..(bytes.size - 10)) {
        if ((bytes[i].toInt() and 0xFF) == propLo && (bytes[i + 1].toInt() and 0xFF) == propHi && ((bytes[i + 2].toInt() and 0xFF) or ((bytes[i + 3].toInt() and 0xFF) shl 8)) == 0x0004) {
            val form = bytes[i + 4].toInt() and 0xFF
            val get = bytes[i + 5].toInt() and 0xFF
            // Candidates whose form or get bytes are out of range are skipped, and scanning
            // continues.
            if (form <= 1 && get <= 2) {
                val lo = (bytes[i + 8].toInt() and 0xFF).toLong()
                val hi = (bytes[i + 9].toInt() and 0xFF).toLong()
                // For example, bytes 34 12 at i+8..9 give 0x1234.
                return (hi shl 8) or lo
            }
        }
    }
    return -1L
}
