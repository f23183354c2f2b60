/*
 * Builds one log line per PTP command, and failure lines add the IO status and response code.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * One structured line per command. Stage-tagged:
 *   ✓/✗ stage=… name=… op=0x… io=… resp=…
 */
object PtpStructuredLog {
    fun success(stage: String, command: PtpCommand): String =
        "✓ stage=$stage name=${command.name} op=0x${command.opcode.hex()}"

    fun failure(stage: String, command: PtpCommand, result: PtpResult): String =
        "✗ stage=$stage name=${command.name} op=0x${command.opcode.hex()} io=${result.io} " +
            "resp=${result.responseCode?.hex()?.let { "0x$it" } ?: "-"}"

    /**
     * Unsigned lowercase hex without padding, so 0x2001 prints as 2001.
     */
    private fun Int.hex(): String = Integer.toHexString(this)
}
