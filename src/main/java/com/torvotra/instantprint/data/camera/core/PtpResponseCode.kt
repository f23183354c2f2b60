/*
 * Holds a few PTP response codes and turns any code into a readable label, using lowercase hex for
 * codes not listed here.
 */
package com.torvotra.instantprint.data.camera.core

object PtpResponseCode {
    const val OK = 0x2001
    const val INVALID_OBJECT_HANDLE = 0x2009
    const val STORE_NOT_AVAILABLE = 0x2013
    const val OPERATION_NOT_SUPPORTED = 0x2005
    const val INVALID_PARAMETER = 0x201D
    const val SESSION_ALREADY_OPEN = 0x201E
    const val DEVICE_BUSY = 0x2019

    /**
     * Example: 0x2019 yields "DeviceBusy", while an unlisted 0x2002 yields "0x2002" with no zero
     * padding.
     */
    fun describe(code: Int): String = when (code) {
        OK -> "OK"
        INVALID_OBJECT_HANDLE -> "InvalidObjectHandle"
        STORE_NOT_AVAILABLE -> "StoreNotAvailable"
        OPERATION_NOT_SUPPORTED -> "OperationNotSupported"
        INVALID_PARAMETER -> "InvalidParameter"
        SESSION_ALREADY_OPEN -> "SessionAlreadyOpen"
        DEVICE_BUSY -> "DeviceBusy"
        else -> "0x${code.toString(16)}"
    }
}
