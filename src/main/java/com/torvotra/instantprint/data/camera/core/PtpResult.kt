package com.torvotra.instantprint.data.camera.core

/**
 * Result of one PTP command. No logs. No side effects.
 * Reports the IO status and the camera's response as received.
 */
data class PtpResult(
    val command: PtpCommand,
    val transactionId: Int,
    val io: UsbIoResultEnum,
    val responseCode: Int? = null,
    val responseParams: IntArray = IntArray(0),
    val data: ByteArray = ByteArray(0),
    val elapsedMs: Long = 0L,
    val error: String? = null,
) {
    /**
     * A transport OK with a missing or non-OK response code is neither a success nor a transport
     * failure.
     */
    val isSuccess: Boolean get() = io == UsbIoResultEnum.OK && responseCode == PtpResponseCode.OK
    val isTransportFailure: Boolean get() = io != UsbIoResultEnum.OK
}
