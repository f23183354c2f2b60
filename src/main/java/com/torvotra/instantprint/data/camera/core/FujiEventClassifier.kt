/*
 * Maps a Fuji event code, masked to 16 bits, and its first parameter to a VendorEvent. Unknown
 * codes give null.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Fuji PTP 事件语义分类。
 */
object FujiEventClassifier {

    fun classify(eventCode: Int, params: IntArray): VendorEvent? = when (eventCode and 0xFFFF) {
        // An empty params array or a first value of 0 gives null. For example, 0x4002 with [0] is
        // not reported as Added.
        0x4002 -> params.firstOrNull()
            ?.takeIf { it != 0x00000000 }
            ?.let { VendorEvent.Added(it) }
        0x4003 -> params.firstOrNull()
            ?.takeIf { it != 0x00000000 }
            ?.let { VendorEvent.Removed(it) }
        0x4004,
        0x4005,
        0x400C -> VendorEvent.StorageChanged
        0x400D -> VendorEvent.CaptureComplete
        else -> null
    }
}
