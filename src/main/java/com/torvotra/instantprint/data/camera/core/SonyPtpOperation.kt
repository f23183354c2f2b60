/*
 * PTP operation codes, passed unchanged into PtpCommand. The first group sits in the 0x1000 range
 * and the SDIO_ group in the 0x9200 range. SonyOpenSessionAction sends OPEN_SESSION and
 * CLOSE_SESSION, so changing a value changes what goes to the camera.
 */
package com.torvotra.instantprint.data.camera.core

object SonyPtpOperation {
    const val GET_DEVICE_INFO: Int = 0x1001
    const val OPEN_SESSION: Int = 0x1002
    const val CLOSE_SESSION: Int = 0x1003
    const val GET_STORAGE_IDS: Int = 0x1004
    const val GET_NUM_OBJECTS: Int = 0x1006
    const val GET_OBJECT_HANDLES: Int = 0x1007
    const val GET_OBJECT_INFO: Int = 0x1008
    const val GET_OBJECT: Int = 0x1009
    const val GET_THUMB: Int = 0x100A
    const val GET_PARTIAL_OBJECT: Int = 0x101B

    const val SDIO_CONNECT: Int = 0x9201
    const val SDIO_GET_EXT_DEVICE_INFO: Int = 0x9202
    const val SDIO_GET_DEVICE_PROP_DESC: Int = 0x9203
    const val SDIO_SET_DEVICE_PROP_VALUE: Int = 0x9205
    const val SDIO_CONTROL_DEVICE: Int = 0x9207
    const val SDIO_GET_ALL_EXT_DEVICE_INFO: Int = 0x9209
    const val SDIO_SET_CONTENTS_TRANSFER_MODE: Int = 0x9212
}
