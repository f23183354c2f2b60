/*
 * Numeric container type codes for PTP command, data, response and event packets.
 */
package com.torvotra.instantprint.data.camera.core

object PtpPacketType {
    const val COMMAND = 0x0001
    const val DATA = 0x0002
    const val RESPONSE = 0x0003
    const val EVENT = 0x0004
}
