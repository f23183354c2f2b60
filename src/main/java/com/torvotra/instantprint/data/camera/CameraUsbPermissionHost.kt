/*
 * Implementations map a discovered camera to its UsbDevice, which may be null, and report USB
 * permission.
 */
package com.torvotra.instantprint.data.camera

import android.hardware.usb.UsbDevice

/**
 * USB 权限宿主接口：查询相机对应的 USB 设备及其权限状态
 */
interface CameraUsbPermissionHost {
    fun hasUsbPermission(camera: DiscoveredCamera): Boolean
    fun getUsbDeviceForPermission(camera: DiscoveredCamera): UsbDevice?
}
