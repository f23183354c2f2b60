/*
 * Maps a Panasonic PTP event code and its parameters to a VendorEvent, or to null for codes it
 * does not handle.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Panasonic 事件分类器。
 */
internal object PanasonicEventClassifier {
    /**
     * 分类 Panasonic 事件码；非相关事件返回 null。
     */
    fun classify(eventCode: Int, params: IntArray): VendorEvent? {
        // Upper bits are dropped, so 0x0001400D still matches 0x400D.
        val code = eventCode and 0xFFFF
        return when (code) {
            // A missing or zero first parameter yields null rather than Added.
            0x4002 -> params.firstOrNull()?.takeIf { it != 0 }?.let { VendorEvent.Added(it) }
            0x4003 -> params.firstOrNull()?.takeIf { it != 0 }?.let { VendorEvent.Removed(it) }
            0x4004, 0x4005, 0x400C -> VendorEvent.StorageChanged
            0x400D -> VendorEvent.CaptureComplete
            // These codes never yield null. Without a nonzero first parameter they fall back to
            // ObjectListDirty, like any other code from 0xC100 to 0xC1FF.
            0xC108, 0xC109 -> params.firstOrNull()?.takeIf { it != 0 }?.let { VendorEvent.Added(it) }
                ?: VendorEvent.ObjectListDirty
            else -> if (code in 0xC100..0xC1FF) VendorEvent.ObjectListDirty else null
        }
    }
}
