package com.torvotra.instantprint.data.camera.core

/**
 * Lightweight representation of a USB interface's class/subclass/protocol.
 * Used by [UsbDeviceTypeUtils].
 */
data class UsbInterfaceSignature(val clazz: Int, val subclass: Int, val protocol: Int)
