package com.torvotra.instantprint.data.camera.core

/** One PTP container (command / data / response / event share this shape). */
data class PtpPacket(
    val type: Int,              // see PtpPacketType
    val code: Int,
    val transactionId: Int,
    val payload: ByteArray = ByteArray(0),
)
