/*
 * Holds the print status the PC side reports and derives whether it is stale and, when not ready,
 * which blocking message to show.
 */
package com.torvotra.instantprint.ui

data class PcPrintStatus(
    val autoAccept: Boolean = false,
    val boundAlbumId: Int = 0,
    val boundAlbumName: String = "",
    val busy: Boolean = false,
    val stage: String = "idle",
    val queued: Int = 0,
    val ready: Boolean = false,
    val ts: Long = 0,
) {
    /**
     * ts is compared in seconds, so e.g. ts 1000 is stale once the clock passes 1120; zero or
     * negative ts always counts as stale.
     */
    val isStale: Boolean
        get() = ts <= 0L || System.currentTimeMillis() / 1000 - ts > 120

    val blockedReason: String?
        get() {
            // Order matters: paused auto-accept outranks staleness, and the connecting message
            // covers fresh, not-ready status.
            if (ready && !isStale) return null
            if (!autoAccept) return "电脑端已暂停接单"
            if (isStale) return "电脑端状态未同步"
            return "电脑端正在连接"
        }
}
