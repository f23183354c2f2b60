/*
 * Builds and parses PTP containers, each a 12-byte little-endian header (total length, container
 * type, code, transaction ID) followed by either 32-bit parameters or raw data bytes. The encoders
 * size the buffer exactly from the header plus the payload. decode reverses the same layout into a
 * PtpPacket.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

object PtpCodec {
    const val HEADER_SIZE = 12
    const val MAX_PACKET_SIZE = 512 * 1024

    fun encodeCommand(opcode: Int, transactionId: Int, params: IntArray = intArrayOf()): ByteArray {
        // Each parameter takes 4 bytes, so a command with two params is 12 + 8 = 20 bytes long.
        val length = HEADER_SIZE + params.size * 4
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(length)
            // Container type 1: command block
            putShort(1.toShort())
            // Only the low 16 bits of the opcode are written.
            putShort(opcode.toShort())
            putInt(transactionId)
            params.forEach(::putInt)
        }.array()
    }

    fun encodeData(opcode: Int, transactionId: Int, data: ByteArray): ByteArray {
        val length = HEADER_SIZE + data.size
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(length)
            // Container type 2: data block
            putShort(2.toShort())
            putShort(opcode.toShort())
            putInt(transactionId)
            put(data)
        }.array()
    }

    fun decode(bytes: ByteArray): PtpPacket? {
        if (bytes.size < HEADER_SIZE) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val length = buffer.int
        // The declared length must fit inside bytes, and any trailing bytes beyond it are ignored.
        if (length < HEADER_SIZE || length > bytes.size) return null
        // Masking with 0xffff reads the shorts as unsigned, so a code of 0x8001 decodes as 32769
        // rather than a negative value.
        val type = buffer.short.toInt() and 0xffff
        val code = buffer.short.toInt() and 0xffff
        val transactionId = buffer.int
        val payload = ByteArray(length - HEADER_SIZE)
        buffer.get(payload)
        return PtpPacket(type, code, transactionId, payload)
    }
}
