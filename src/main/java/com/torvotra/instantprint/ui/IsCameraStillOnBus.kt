/*
 * Reports whether any attached USB device has a vendor ID that CameraVendorIds accepts as a
 * camera.
 */
package com.torvotra.instantprint.ui

import android.content.Context
import android.hardware.usb.UsbManager

import com.torvotra.instantprint.data.camera.CameraVendorIds

fun isCameraStillOnBus(activity: MainActivity): Boolean {
    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    return usbManager.deviceList.values.any { CameraVendorIds.isCameraVendor(it.vendorId) }
}
