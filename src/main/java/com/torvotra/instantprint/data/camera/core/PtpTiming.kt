package com.torvotra.instantprint.data.camera.core

/**
 * Timeout budgets.
 *
 * These are upper bounds; real replies return earlier.
 */
object PtpTiming {
    const val OPEN_SESSION_TIMEOUT_MS = 2_000
    const val CMD_PACKET_TIMEOUT_MS = 2_500
    const val DATA_TIMEOUT_MS = 30_000
    const val EVENT_TIMEOUT_MS = 500
    const val PROBE_TIMEOUT_MS = 600
    const val META_TIMEOUT_MS = 2_000

    /** Enumeration of long preset lists. */
    const val ENUM_TIMEOUT_MS = 2_000

    /** Timeout for ordinary command transactions. */
    const val COMMAND_TIMEOUT_MS = 30_000

    /** Per-transaction retry limit. */
    const val MAX_TRANSACTION_RETRY = 2

    /** Timeout for Sony all-properties reads. */
    const val SONY_ALL_PROP_TIMEOUT_MS = 1_200
    /**
     * Declared Long, unlike the Int timeout budgets above.
     */
    const val EVENT_IDLE_SLEEP_MS = 50L

    /** Bounded timeouts for Panasonic session handling. */
    const val PANASONIC_CLOSE_SESSION_TIMEOUT_MS = 2_000
    /**
     * Panasonic budgets are tighter than the generic ones: open session 1,200 vs 2,000 ms, command
     * packet 1,000 vs 2,500 ms.
     */
    const val PANASONIC_OPEN_SESSION_TIMEOUT_MS = 1_200
    const val PANASONIC_CMD_PACKET_TIMEOUT_MS = 1_000
    const val PANASONIC_PROBE_TIMEOUT_MS = 1_200
}
