/*
 * Compares timestamps supplied by the caller and keeps no state of its own.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 纯函数版 fast-reconnect 窗口判定：判断距上次断开 [lastDisconnectMs] 是否仍在窗口内。
 */
object SonyFastReconnectWindow {
    const val DEFAULT_WINDOW_MS = 8_000L

    fun isWithinWindow(
        lastDisconnectMs: Long,
        nowMs: Long,
        windowMs: Long = DEFAULT_WINDOW_MS
    ): Boolean {
        if (windowMs <= 0) return false
        // Both ends are inclusive: with the 8,000 ms default, an elapsed time of 8,000 is inside
        // and 8,001 is outside.
        val elapsed = nowMs - lastDisconnectMs
        // elapsed < 0（时钟回拨）按 false 处理。
        return elapsed in 0..windowMs
    }
}
