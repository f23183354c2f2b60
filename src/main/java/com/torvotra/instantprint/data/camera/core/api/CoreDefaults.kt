/*
 * Shared constants: request timeout in milliseconds, event queue name and Level1 probe limit.
 */
package com.torvotra.instantprint.data.camera.core.api

object CoreDefaults {
    const val DEFAULT_REQUEST_TIMEOUT_MS = 30_000L

    const val EVENT_QUEUE_NAME = "com.torvotra.ptp.core_event_queue"

    /** Level1 探测上限 */
    const val DEFAULT_LEVEL1_PROBE_LIMIT = 120
}
