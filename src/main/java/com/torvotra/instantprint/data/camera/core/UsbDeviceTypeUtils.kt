/*
 * Maps a device's USB interface class/subclass/protocol triples, or a coarser CameraUsbMode, to
 * one MtpPerceivedDeviceType. classify ranks categories rather than interfaces, so the result
 * depends on which kinds of interface are present, not on their order in the list.
 */
package com.torvotra.instantprint.data.camera.core

import com.torvotra.instantprint.data.camera.CameraUsbMode

/**
 * Helper for classifying MTP device types from their USB interface signatures.
 */
object UsbDeviceTypeUtils {

    private const val USB_CLASS_STILL_IMAGE = 0x06
    private const val USB_CLASS_MASS_STORAGE = 0x08
    private const val USB_CLASS_VENDOR_SPEC = 0xFF
    private const val SUBCLASS_SCSI = 0x06
    private const val PROTOCOL_BOT = 0x50
    private const val PROTOCOL_PTP = 0x01

    /**
     * Each loop scans the whole list for one category before the next category is tried. For
     * example, [class 6/protocol 1, class 8/subclass 6/protocol 0x50] gives CARD_READER even
     * though the still-image interface comes first. An empty list gives UNKNOWN.
     */
    fun classify(interfaces: List<com.torvotra.instantprint.data.camera.core.UsbInterfaceSignature>): MtpPerceivedDeviceType {
        for (iface in interfaces) {
            if (iface.clazz == USB_CLASS_MASS_STORAGE &&
                iface.subclass == SUBCLASS_SCSI &&
                iface.protocol == PROTOCOL_BOT
            ) {
                return MtpPerceivedDeviceType.CARD_READER
            }
        }

        for (iface in interfaces) {
            if (iface.clazz == USB_CLASS_MASS_STORAGE) {
                return MtpPerceivedDeviceType.MASS_STORAGE
            }
        }

        for (iface in interfaces) {
            if (iface.clazz == USB_CLASS_STILL_IMAGE && iface.protocol == PROTOCOL_PTP) {
                return MtpPerceivedDeviceType.PTP_CAMERA
            }
        }

        // Only still-image interfaces whose protocol isn't 1 reach this loop, because the PTP loop
        // above returns first.
        for (iface in interfaces) {
            // Subclass 0x01 counts only under the still-image class, so a keyboard's boot
            // interface (class 3, subclass 1) stays a peripheral.
            if (iface.clazz == USB_CLASS_STILL_IMAGE) {
                return MtpPerceivedDeviceType.MTP_CAMERA
            }
        }

        for (iface in interfaces) {
            if (iface.clazz == USB_CLASS_VENDOR_SPEC) {
                return MtpPerceivedDeviceType.PERIPHERAL
            }
        }

        return MtpPerceivedDeviceType.UNKNOWN
    }

    /**
     * The when has no else, so adding a CameraUsbMode value breaks compilation until it is mapped
     * here. PTP_OR_MTP never yields MTP_CAMERA.
     */
    fun fromCameraUsbMode(mode: CameraUsbMode): MtpPerceivedDeviceType = when (mode) {
        CameraUsbMode.PTP_OR_MTP -> MtpPerceivedDeviceType.PTP_CAMERA
        CameraUsbMode.MASS_STORAGE -> MtpPerceivedDeviceType.MASS_STORAGE
        CameraUsbMode.VENDOR_SPECIFIC -> MtpPerceivedDeviceType.PERIPHERAL
        CameraUsbMode.UNKNOWN -> MtpPerceivedDeviceType.UNKNOWN
    }
}
