/*
 * Holds one recorded PTP exchange as plain values for logging. matches tells whether the entry
 * came from a given command by comparing name, opcode and parameter list.
 */
package com.torvotra.instantprint.data.camera.core

data class PtpCommandLogData(
    val seq: Int,
    val name: String,
    val opcode: Int,
    val params: List<Int>,
    val outDataLen: Int,
    val io: String,
    val responseCode: Int?,
    val responseParams: List<Int>,
    val elapsedMs: Long,
    val timestampMs: Long,
    val sessionTag: String,
) {
    fun matches(command: PtpCommand): Boolean =
        name == command.name && opcode == command.opcode && params == command.params.toList()
}
