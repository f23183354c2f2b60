package com.torvotra.instantprint.stubs.camera

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Stand-in wiring (not part of the app): Robolectric's ShadowUsbDeviceConnection with bulk and interrupt
 * transfers routed by endpoint address to the stand-in devices, [PtpCameraStandIn] (a camera) and
 * [MassStorageStandIn] (a card reader).
 */
@Implements(UsbDeviceConnection::class)
class ShadowStandInUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val address = endpoint.address
        if (address in MassStorageStandIn.ENDPOINTS) {
            return if (endpoint.direction == UsbConstants.USB_DIR_IN) MassStorageStandIn.read(buffer, offset, length)
            else MassStorageStandIn.write(buffer.copyOfRange(offset, offset + length)).let { length }
        }
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            return PtpCameraStandIn.read(address, buffer, offset, length, timeout)
        }
        PtpCameraStandIn.write(address, buffer.copyOfRange(offset, offset + length))
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
