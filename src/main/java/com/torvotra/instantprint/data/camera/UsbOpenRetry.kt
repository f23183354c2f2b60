/*
 * Opens a USB device handle in at most two attempts, suspending 300 ms after the first failure;
 * returns the first non-null connection, or null once both attempts fail.
 */
package com.torvotra.instantprint.data.camera

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import kotlinx.coroutines.delay

/**
 * 打开 USB 设备句柄，首次失败等待 300ms 后重试一次。
 * 抽成 free function，持有 [UsbManager] 的调用方可直接使用。
 */
suspend fun openUsbDeviceWithRetry(
    usbManager: UsbManager,
    device: UsbDevice,
    log: (String) -> Unit = {},
): UsbDeviceConnection? {
    var connection: UsbDeviceConnection? = null
    repeat(2) { attempt ->
        connection = usbManager.openDevice(device)
        if (connection != null) return connection
        if (attempt == 0) {
            log("打开USB设备失败，等待300ms后重试: attempt=${attempt + 1}")
            // Only reached after the first attempt, so a second failure returns without an extra
            // wait.
            delay(300)
        }
    }
    return connection
}
