/*
 * Event code constants. The plain group sits in the 0x4000 range, and the SDIE_ group uses
 * matching names in the 0xC200 range.
 */
package com.torvotra.instantprint.data.camera.core

object SonyPtpEvent {
    const val OBJECT_ADDED: Int = 0x4002
    const val OBJECT_REMOVED: Int = 0x4003
    const val STORE_ADDED: Int = 0x4004
    const val STORE_REMOVED: Int = 0x4005
    const val DEVICE_PROP_CHANGED: Int = 0x4006
    const val CAPTURE_COMPLETE: Int = 0x400D

    const val SDIE_OBJECT_ADDED: Int = 0xC201
    const val SDIE_OBJECT_REMOVED: Int = 0xC202
    const val SDIE_DEVICE_PROP_CHANGED: Int = 0xC203
    const val SDIE_CAPTURED: Int = 0xC206
}
