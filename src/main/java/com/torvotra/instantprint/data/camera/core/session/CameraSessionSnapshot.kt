/*
 * Immutable copy of every pool field plus the summed lease total, filled by
 * CameraSessionPool.snapshot; the defaults describe a disabled, idle pool.
 */
package com.torvotra.instantprint.data.camera.core.session

/**
 * 只读快照，包含会话池状态与所有累计统计。
 */
data class CameraSessionSnapshot(
    val enabled: Boolean = false,
    val state: CameraSessionState = CameraSessionState.IDLE,
    val sessionId: Int? = null,
    val acquireCount: Long = 0L,
    val openCount: Long = 0L,
    val failedCount: Long = 0L,
    val keepaliveCount: Long = 0L,
    val keepaliveFailStreak: Int = 0,
    val lastKeepaliveAtMs: Long = 0L,
    val preacquiredCount: Int = 0,
    val lastError: String? = null,
    val openedAtMs: Long = 0L
) {
    /**
     * True only in OPEN, regardless of enabled.
     */
    val isUsable: Boolean
        get() = state == CameraSessionState.OPEN
}
