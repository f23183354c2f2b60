package com.torvotra.instantprint.data.camera.core

/**
 * High-level classification of a USB bulk-transfer result. Callers inspect
 * the result to decide whether to retry, clear a halt, or abort.
 */
enum class UsbIoResultEnum {
    /** Transfer completed with data. */
    OK,

    /** Zero bytes received. */
    NO_DATA,

    /** Fewer bytes than expected. */
    SHORT_PACKET,

    /** USB timeout fired before the expected byte count arrived. */
    TIMEOUT,

    /** Bulk endpoint halted. Must clear-halt before further I/O. */
    STALL,

    /** Camera disconnected. */
    DISCONNECTED,

    /** Device reported it's not yet ready. */
    DEVICE_NOT_READY,

    /** Device reported a held lease. */
    LEASE_HELD,

    /** Unclassified transport error. */
    UNKNOWN;

    /** True for states where retrying the same transfer may succeed. */
    fun isRetryable(): Boolean = when (this) {
        // STALL is not retryable; it goes through needsClearHalt instead.
        TIMEOUT, NO_DATA, SHORT_PACKET, UNKNOWN -> true
        else -> false
    }

    /** True for states where the USB session is unsafe to continue using. */
    fun isFatal(): Boolean = when (this) {
        // LEASE_HELD is neither retryable nor fatal.
        DISCONNECTED, DEVICE_NOT_READY -> true
        else -> false
    }

    /** Property forms of [isRetryable] and [isFatal]; callers read both forms. */
    @get:JvmName("retryableFlag") val isRetryable: Boolean get() = isRetryable()
    @get:JvmName("fatalFlag") val isFatal: Boolean get() = isFatal()

    /** True when the endpoint needs a clear-halt before the next transfer. */
    val needsClearHalt: Boolean
        get() = this == STALL

    companion object {
        /**
         * Classify a raw transfer outcome into the enum.
         *
         * @param transferred bytes reported for the transfer, or null/negative
         *   when none were reported.
         * @param timeoutMs timeout budget of the transfer.
         * @param elapsedMs how long the transfer ran before returning.
         * @param connectionClosed whether the connection was closed.
         * @param haltStatus endpoint halt status; 1 means halted.
         */
        fun classify(
            transferred: Int?,
            timeoutMs: Int,
            elapsedMs: Long,
            connectionClosed: Boolean,
            haltStatus: Int? = null
        ): UsbIoResultEnum {
            // A closed connection takes priority over every other input.
            if (connectionClosed) return DISCONNECTED
            // Halt status is read only when no byte count was reported, so a non-negative count
            // never yields STALL.
            if (transferred == null || transferred < 0) {
                if (haltStatus == 1) return STALL
                // A failure counts as a timeout once 90% of the budget has elapsed. For example,
                // timeoutMs 5000 gives a 4500 ms threshold.
                if (timeoutMs > 0 && elapsedMs >= (timeoutMs * 0.9).toLong()) return TIMEOUT
                return UNKNOWN
            }
            // Any positive count is OK, whatever size was expected. This method never returns
            // SHORT_PACKET, DEVICE_NOT_READY or LEASE_HELD.
            if (transferred == 0) return NO_DATA
            return OK
        }
    }
}
