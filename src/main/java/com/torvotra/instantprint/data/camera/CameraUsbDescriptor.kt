/*
 * Classifies an Android UsbDevice from its device and interface descriptors alone. Each class
 * check scans every interface and returns on the first match. isCamera combines a vendor-ID lookup
 * with the still-image and mass-storage checks, and detectUsbMode runs the checks in a fixed
 * priority to pick one CameraUsbMode.
 */
package com.torvotra.instantprint.data.camera

import android.hardware.usb.UsbDevice

/**
 * 根据 UsbDevice 的设备/接口描述符判定相机类型与 USB 工作模式
 */
object CameraUsbDescriptor {

    // USB 类常量
    private const val USB_CLASS_STILL_IMAGE = 6
    private const val USB_CLASS_MASS_STORAGE = 8

    // 子类常量
    private const val USB_SUBCLASS_SCSI = 6

    // 厂商自定义类
    private const val USB_CLASS_VENDOR_SPEC = 0xFF

    /** 判定是否为 PTP/MTP 静态图像设备（设备类或接口类=6） */
    fun isStillImageDevice(device: UsbDevice): Boolean {
        // A device-level class of 6 wins without reading interfaces; otherwise any one interface
        // of class 6 is enough, whatever its subclass.
        if (device.deviceClass == USB_CLASS_STILL_IMAGE) return true
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Subclass 1 (PTP) counts only under the still-image interface class.
            if (iface.interfaceClass == USB_CLASS_STILL_IMAGE) return true
        }
        return false
    }

    /**
     * 判定是否为 USB 大容量存储设备（interfaceClass=8，subclass 为 SCSI、0xFF 或 0）。
     */
    fun isMassStorageDevice(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Only class 8 counts, and only with subclass 6, 0xFF or 0; a class-8 interface with
            // any other subclass is not treated as mass storage.
            if (iface.interfaceClass == USB_CLASS_MASS_STORAGE &&
                (iface.interfaceSubclass == USB_SUBCLASS_SCSI ||
                    iface.interfaceSubclass == USB_CLASS_VENDOR_SPEC ||
                    iface.interfaceSubclass == 0)
            ) return true
        }
        return false
    }

    /**
     * 判定是否为 Vendor-specific（设备类或接口类=255）设备。
     */
    fun isVendorSpecificDevice(device: UsbDevice): Boolean {
        // isCamera does not use this check, so a class-0xFF device with an unlisted vendor ID gets
        // VENDOR_SPECIFIC from detectUsbMode but is not a camera by isCamera.
        if (device.deviceClass == USB_CLASS_VENDOR_SPEC) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == USB_CLASS_VENDOR_SPEC) return true
        }
        return false
    }

    /**
     * 判定 USB 设备是否应视为相机
     * 顺序：已知 Vendor → 静态图像接口 → 大容量存储接口
     */
    fun isCamera(device: UsbDevice): Boolean {
        // ① 已知相机厂商命中即 true
        if (CameraVendorIds.isCameraVendor(device.vendorId)) return true
        // ② 或者接口描述符为 StillImage / MassStorage
        return isStillImageDevice(device) || isMassStorageDevice(device)
    }

    /**
     * 根据 UsbDevice 接口描述符推断 USB 工作模式
     *
     * 判定顺序：StillImage > MSC > Vendor-specific > UNKNOWN
     */
    fun detectUsbMode(device: UsbDevice): CameraUsbMode {
        // First match wins: a device exposing both a class-6 and a class-8 interface is reported
        // as PTP_OR_MTP, never MASS_STORAGE.
        return when {
            isStillImageDevice(device) -> CameraUsbMode.PTP_OR_MTP
            isMassStorageDevice(device) -> CameraUsbMode.MASS_STORAGE
            isVendorSpecificDevice(device) -> CameraUsbMode.VENDOR_SPECIFIC
            else -> CameraUsbMode.UNKNOWN
        }
    }

    /** 调试用：返回接口描述字符串，用于日志 */
    fun describeInterfaces(device: UsbDevice): String = buildString {
        // Hex digits are lowercase and unpadded, so vendor ID 0x04A9 prints as vid=0x4a9.
        append("dev(class=0x").append(device.deviceClass.toString(16))
        append(", vid=0x").append(device.vendorId.toString(16))
        append(", pid=0x").append(device.productId.toString(16)).append(")")
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            append(" | itf").append(i)
            append("(class=0x").append(iface.interfaceClass.toString(16))
            append(", sub=0x").append(iface.interfaceSubclass.toString(16))
            append(", proto=0x").append(iface.interfaceProtocol.toString(16)).append(")")
        }
    }
}
