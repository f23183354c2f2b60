/*
 * Tracks one camera session as a small state machine, along with per-reason prefetch lease counts,
 * keepalive results and running totals. beginAcquire enters ACQUIRING, and markOpen or markFailed
 * settle the outcome. invalidateIfActive forces a live session to fail, and release passes through
 * RELEASING back to IDLE while dropping all leases. Every field is touched only inside
 * synchronized(lock), and log text is built from values captured there and emitted after the lock
 * is left. The cumulative counters are never reset by release.
 */
package com.torvotra.instantprint.data.camera.core.session

/**
 * 单一相机会话状态的线程安全管理器。
 *
 * 暴露单一状态枚举、预取租约计数、keepalive 记账以及统计快照。
 *
 * 该类不触碰任何 Android 类型（仅接受可选的 [log] 和 [clock] 参数），
 * 可在纯 JVM 环境中使用。
 *
 * 线程安全：状态读写都在 [lock] 下完成，日志在锁外输出。
 */
class CameraSessionPool(
    private val enabled: Boolean = false,
    private val log: (String, String) -> Unit = { _, _ -> },
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    val isEnabled: Boolean
        get() = enabled

    // Private monitor, so outside code cannot synchronize on it and stall the pool.
    private val lock = Any()
    private var state = CameraSessionState.IDLE
    // Set only by markOpen; markFailed and release clear it.
    private var sessionId: Int? = null

    private var acquireCount = 0L
    private var openCount = 0L
    private var failedCount = 0L
    private var keepaliveCount = 0L
    // Consecutive failed recordKeepalive calls; a success, markOpen, markFailed or release zeroes
    // it.
    private var keepaliveFailStreak = 0
    private var lastKeepaliveAtMs = 0L
    private var lastError: String? = null
    // Clock time of the last markOpen; 0 means no session has opened since the last failure or
    // release.
    private var openedAtMs = 0L

    // Lease counts keyed by reason; a key exists only while its count is above zero, and totals
    // are always recomputed by summing the values.
    private val preacquired = LinkedHashMap<String, Int>()

    // ---- 预取租约 -----------------------------------------------------------------

    /** 当会话处于可安全获取的状态且池化会话池已启用时返回 true。 */
    fun canAcquireSession(): Boolean = synchronized(lock) {
        enabled && state != CameraSessionState.ACQUIRING && state != CameraSessionState.RELEASING
    }

    /**
     * 为某“来源标签”登记一份预取租约。处于 ACQUIRING 或 RELEASING 时不登记，
     * 返回 false；否则返回会话池是否已启用。
     */
    fun preacquireSession(reason: String = "default"): Boolean {
        val total: Int
        synchronized(lock) {
            if (state == CameraSessionState.ACQUIRING || state == CameraSessionState.RELEASING) {
                return false
            }
            // Leases are counted even when the pool is disabled; for example, two calls with
            // reason print leave print=2 and a total of 2, yet both return false if enabled is
            // false.
            preacquired[reason] = (preacquired[reason] ?: 0) + 1
            total = preacquired.values.sum()
        }
        log("会话池: 预取租约 +1（$reason，当前 $total 个）", "INFO")
        return enabled
    }

    // ---- 生命周期状态转换 ------------------------------------------------------

    /**
     * 将状态切换到 [CameraSessionState.ACQUIRING] 并累计获取次数。
     *
     * 若当前已处于 ACQUIRING 状态，返回 `false`（忽略重复调用），并留下
     * 一条警告日志。
     */
    fun beginAcquire(reason: String = ""): Boolean {
        val from: CameraSessionState
        val idempotent: Boolean
        val acquires: Long
        synchronized(lock) {
            from = state
            // A repeat call changes nothing, not even the counter; any other state, including
            // OPEN, FAILED and RELEASING, is overwritten.
            idempotent = (from == CameraSessionState.ACQUIRING)
            if (!idempotent) {
                state = CameraSessionState.ACQUIRING
                acquireCount++
                lastError = null
            }
            acquires = acquireCount
        }
        if (idempotent) {
            log("会话池: 忽略重复 beginAcquire（已在 ACQUIRING）", "WARNING")
            return false
        }
        val suffix = if (reason.isBlank()) "" else "，$reason"
        log("会话池: ${from.label} → ACQUIRING（第 $acquires 次获取$suffix）", "INFO")
        return true
    }

    /** 标记会话已打开，状态为 OPEN。 */
    fun markOpen(sessionId: Int) {
        val from: CameraSessionState
        val opens: Long
        synchronized(lock) {
            from = state
            // No precondition is checked, so the state becomes OPEN from any prior state.
            state = CameraSessionState.OPEN
            this.sessionId = sessionId
            openCount++
            openedAtMs = clock()
            lastError = null
            keepaliveFailStreak = 0
            opens = openCount
        }
        log(
            "会话池: ${from.label} → OPEN（sessionId=$sessionId，累计开会话 $opens 次）",
            "SUCCESS"
        )
    }

    /** 标记会话失败，状态为 FAILED。 */
    fun markFailed(reason: String) {
        val fails: Long
        synchronized(lock) {
            // Also unconditional; clearing sessionId and openedAtMs makes snapshot report no live
            // session.
            state = CameraSessionState.FAILED
            sessionId = null
            openedAtMs = 0
            failedCount++
            lastError = reason
            keepaliveFailStreak = 0
            fails = failedCount
        }
        log("会话池: OPEN/ACQUIRING → FAILED（$reason，累计失败 $fails 次）", "WARNING")
    }

    // ---- keepalive 记账 ---------------------------------------------------------

    /** 会话处于 OPEN 时计一次 keepalive 并返回会话池是否已启用；否则返回 false。 */
    fun keepaliveSessions(): Boolean {
        val count: Long
        synchronized(lock) {
            // Outside OPEN nothing is counted; when OPEN the count rises even if the pool is
            // disabled, but false is returned then.
            if (state != CameraSessionState.OPEN) return false
            keepaliveCount++
            count = keepaliveCount
        }
        log("会话池: keepalive 第 $count 次（会话仍可用）", "INFO")
        return enabled
    }

    /** 记录一次 keepalive 试验的成功或失败；返回当前连续失败次数。 */
    fun recordKeepalive(success: Boolean, detail: String? = null): Int {
        val streak: Int
        val count: Long
        synchronized(lock) {
            // Runs on every call without checking state, so results are recorded even when no
            // session is open.
            lastKeepaliveAtMs = clock()
            if (success) {
                // Shares keepaliveCount with keepaliveSessions, so the total mixes both sources.
                keepaliveCount++
                keepaliveFailStreak = 0
                streak = 0
            } else {
                // Example: fail, fail, succeed, fail returns 1, 2, 0, 1.
                keepaliveFailStreak++
                streak = keepaliveFailStreak
            }
            count = keepaliveCount
        }
        if (success) {
            log("会话池: keepalive 成功（会话仍可用，累计 $count 次）", "INFO")
        } else {
            val suffix = detail?.let { "（$it）" } ?: ""
            log("会话池: keepalive 失败第 $streak 次$suffix", "WARNING")
        }
        return streak
    }

    /**
     * 若会话正处于 OPEN 或 ACQUIRING，则标记为失败并返回 true，否则返回 false。
     */
    fun invalidateIfActive(reason: String): Boolean {
        synchronized(lock) {
            // IDLE, FAILED and RELEASING return false and leave the counters untouched.
            if (state != CameraSessionState.OPEN && state != CameraSessionState.ACQUIRING) {
                return false
            }
            // The lock is re-entrant, so the check and markFailed are one step.
            markFailed(reason)
        }
        return true
    }

    // ---- 租约与生命周期 -----------------------------------------------------------

    /** 归还某来源标签下的一份租约。 */
    fun releasePreacquiredSession(reason: String): Boolean {
        val remaining: Int
        val released: Boolean
        synchronized(lock) {
            val current = preacquired[reason] ?: 0
            val releasedNow = current > 0
            // Example: a count of 3 becomes 2 and stays stored, a count of 1 removes the key, and
            // an absent key returns false without logging.
            val newValue = when {
                !releasedNow -> 0
                current > 1 -> current - 1
                else -> {
                    preacquired.remove(reason)
                    0
                }
            }
            if (releasedNow && newValue > 0) {
                preacquired[reason] = newValue
            }
            released = releasedNow
            remaining = preacquired.values.sum()
        }
        if (released) {
            log("会话池: 归还预取租约 1 个（$reason，剩余 $remaining 个）", "INFO")
        }
        return released
    }

    /** 归还所有租约。 */
    fun releaseAllPreacquiredSessions() {
        val cleared: Int
        synchronized(lock) {
            val total = preacquired.values.sum()
            preacquired.clear()
            cleared = total
        }
        if (cleared > 0) {
            log("会话池: 归还全部预取租约 $cleared 个", "INFO")
        }
    }

    /** 释放会话池；状态回到 IDLE，租约清零。 */
    fun release() {
        val from: CameraSessionState
        val leaked: Int
        // The first block resets the session fields and captures the lease count for the log;
        // acquireCount and the other totals survive.
        synchronized(lock) {
            from = state
            leaked = preacquired.values.sum()
            // While RELEASING, canAcquireSession and preacquireSession refuse, but beginAcquire
            // and markOpen still proceed.
            state = CameraSessionState.RELEASING
            sessionId = null
            openedAtMs = 0L
            keepaliveFailStreak = 0
            lastKeepaliveAtMs = 0L
            preacquired.clear()
        }
        // Releasing an already idle pool resets the same fields but writes no log.
        if (from != CameraSessionState.IDLE) {
            log("会话池: ${from.label} → RELEASING → IDLE（归还租约 $leaked 个）", "INFO")
        }
        synchronized(lock) {
            // Steps to IDLE only if no other call changed the state between the two locked blocks,
            // so a concurrent beginAcquire or markOpen is kept.
            if (state == CameraSessionState.RELEASING) state = CameraSessionState.IDLE
        }
    }

    // ---- 统计快照 --------------------------------------------------------------

    /** 返回当前会话池统计的瞬时快照。 */
    fun snapshot(): CameraSessionSnapshot = synchronized(lock) {
        // All values are read in one locked step, so a snapshot never mixes fields from before and
        // after a concurrent transition.
        val totalLeases = preacquired.values.sum()
        CameraSessionSnapshot(
            enabled = enabled,
            state = state,
            sessionId = sessionId,
            acquireCount = acquireCount,
            openCount = openCount,
            failedCount = failedCount,
            keepaliveCount = keepaliveCount,
            keepaliveFailStreak = keepaliveFailStreak,
            lastKeepaliveAtMs = lastKeepaliveAtMs,
            preacquiredCount = totalLeases,
            lastError = lastError,
            openedAtMs = openedAtMs
        )
    }
}
