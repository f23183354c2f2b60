/*
 * Holds the vendor property code list and a per-format map of supported object property codes,
 * both filled by the handshake actions. Each write stores a sorted, deduplicated array and
 * increments version, and reads return copies. parseU16Array decodes raw response bytes into these
 * code arrays.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 【Nikon】握手期获取的两类能力数据的内存缓存：
 * - Vendor prop codes
 * - 按 ObjectFormat 查询的支持属性（0x9801）
 *
 */
class NikonObjectPropsCache {

    private var vendorPropCodes: IntArray = IntArray(0)
    private val supportedObjectProps: HashMap<Int, IntArray> = HashMap()

    /** 缓存版本号：每次 [putVendorPropCodes] / [putSupportedObjectProps] / [invalidate] 后自增。 */
    var version: Int = 0
        private set

    val hasVendorPropCodes: Boolean get() = vendorPropCodes.isNotEmpty()

    fun putVendorPropCodes(codes: IntArray) {
        // toSortedSet drops duplicates and sorts ascending, so for example [5, 2, 5] becomes [2,
        // 5].
        vendorPropCodes = codes.toSortedSet().toIntArray()
        version++
    }

    fun putSupportedObjectProps(format: Int, props: IntArray) {
        supportedObjectProps[format] = props.toSortedSet().toIntArray()
        version++
    }

    fun supportsVendorProp(code: Int): Boolean = vendorPropCodes.contains(code)

    /**
     * 获取当前已缓存的原始 Vendor property codes 快照（升序去重）。
     *
     * 返回副本，避免调用方修改；为空表示尚未填充该列表。
     */
    fun vendorPropCodesSnapshot(): IntArray = vendorPropCodes.copyOf()

    /**
     * Null means the format was never stored or was invalidated; an empty array means it was
     * stored with no codes.
     */
    fun supportedObjectProps(format: Int): IntArray? = supportedObjectProps[format]?.copyOf()

    fun invalidate() {
        vendorPropCodes = IntArray(0)
        supportedObjectProps.clear()
        version++
    }

    companion object {
        /**
         * 解析 Nikon 扩展返回的数组数据。
         *
         * 尺寸/格式不一定稳定，因此做兼容：
         * 1) 若前 4 字节当作 Count(U32)，且 Count*2 与剩余字节数一致，则按 Count 解析；
         * 2) 否则按纯 U16 数组解析（len/2 个元素）。
         */
        fun parseU16Array(data: ByteArray): IntArray {
            if (data.size < 2) return intArrayOf()

            var offset = 0
            if (data.size >= 4) {
                val count = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                val remainingBytes = data.size - 4
                // For example, 02 00 00 00 followed by four bytes gives count 2, which matches
                // 4/2, so the header is skipped; six bytes without such a header all decode as
                // three values.
                if (count >= 0 && (count * 2) == remainingBytes) {
                    offset = 4
                }
            }

            val payloadBytes = data.size - offset
            val count = payloadBytes / 2
            if (count <= 0) return intArrayOf()

            val buf = ByteBuffer.wrap(data, offset, count * 2).order(ByteOrder.LITTLE_ENDIAN)
            val out = IntArray(count)
            for (i in 0 until count) {
                // The mask keeps codes above 0x7FFF positive.
                out[i] = buf.short.toInt() and 0xFFFF
            }
            return out
        }
    }
}
