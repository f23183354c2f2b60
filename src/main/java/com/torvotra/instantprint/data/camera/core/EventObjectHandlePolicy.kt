package com.torvotra.instantprint.data.camera.core

import com.torvotra.instantprint.data.camera.CameraBrand

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 各品牌 PTP 事件是否携带新对象 handle，以及无 payload 时的补救策略（Sony SDIE 等）。
 */
object EventObjectHandlePolicy {

    const val NIKON_OBJECT_ADDED_IN_SDRAM = 0xC101
    const val SONY_SDIE_OBJECT_ADDED = 0xC201

    /** PTP 标准 ObjectAdded。 */
    const val EVENT_OBJECT_ADDED = 0x4002

    /**
     * 该事件码在本厂商下是否「携带或可派生」对象 handle。
     */
    fun carriesObjectHandle(eventCode: Int, brand: CameraBrand): Boolean {
        // Only the low 16 bits are compared, so 0x00014002 also matches ObjectAdded.
        val code = eventCode and 0xFFFF
        if (code == EVENT_OBJECT_ADDED) return true
        return when (brand) {
            CameraBrand.NIKON -> code == NIKON_OBJECT_ADDED_IN_SDRAM
            CameraBrand.SONY -> code == SONY_SDIE_OBJECT_ADDED
            CameraBrand.CANON -> code in CanonEventParser.EOS_EVENT_OBJECT_ADDED_CODES ||
                code in CanonEventParser.EOS_EVENT_OBJECT_ADDED_HANDLE_ONLY_CODES
            else -> false
        }
    }

    /**
     * 从事件 payload 解析 handle；无有效 handle 时 Sony 用 sentinel。
     */
    fun handleForEvent(brand: CameraBrand, eventCode: Int, payload: ByteArray): Int? {
        if (!carriesObjectHandle(eventCode, brand)) return null
        val direct = readFirstInt(payload)
        // Zero and a payload shorter than 4 bytes give no handle. A value with the top bit set is a
        // handle only for Nikon, whose objects in camera memory are numbered from 0xFFFF0001.
        if (direct > 0 || (brand == CameraBrand.NIKON && payload.size >= 4 && direct != 0)) return direct
        if (brand == CameraBrand.SONY) {
            // Sony 派生 handle 的 sentinel（0xFFFFC001）
            return SonyHandles.LATEST_OBJECT
        }
        return null
    }

    private fun readFirstInt(payload: ByteArray): Int {
        if (payload.size < 4) return -1
        // Reads only the first four bytes, little-endian: 05 00 00 00 gives 5.
        return ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }
}
