package com.torvotra.instantprint.data.camera.core

/**
 * Outcome of a USB transfer.
 *
 * @property result High-level classification.
 * @property bytes Payload; empty by default.
 * @property transferred Raw byte count reported (-1 by default).
 * @property elapsedMs Time the transfer took, in milliseconds.
 * @property timeoutMs Timeout budget the transfer used.
 */
data class UsbTransfer(
    val result: UsbIoResultEnum,
    val bytes: ByteArray = ByteArray(0),
    val transferred: Int = -1,
    val elapsedMs: Long = 0L,
    val timeoutMs: Int = 0
)
