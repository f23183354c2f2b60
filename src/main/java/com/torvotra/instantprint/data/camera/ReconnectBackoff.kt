package com.torvotra.instantprint.data.camera

/**
 * USB MTP 重连的退避策略——纯计算、无 Android 依赖。
 *
 * 前 3 次失败依次等待 0s → 750ms → 2s，
 * 其后按 3/6/12…s 指数增长，上限 30s。
 */
object ReconnectBackoff {
    /** 极速阶段的等待时间表：[0, 750, 2000] */
    @JvmField
    val FAST_SCHEDULE_MS = longArrayOf(0L, 750L, 2000L)
    val FAST_ATTEMPTS: Int get() = FAST_SCHEDULE_MS.size          // 3
    const val STEADY_BASE_MS = 3_000L           // 稳态基准：3s
    const val STEADY_CAP_MS = 30_000L          // 稳态上限：30s
    /** 单次迭代耗时过短时的最小等待时长，防止重连循环空转。 */
    const val HOT_LOOP_GUARD_MS = 600L
    private const val STEADY_MAX_SHIFT = 4       // 3s * 16 = 48s → 封顶 30s

    /** 连续第 [failCount] 次失败后应等待的毫秒数。≤0 → 立即重试。 */
    fun delayFor(failCount: Int): Long = when {
        failCount <= 0 -> 0L
        failCount <= FAST_ATTEMPTS -> FAST_SCHEDULE_MS[failCount - 1]
        else -> {
            // failCount 4→3s, 5→6s, 6→12s, 7→24s, 8+→48s capped to 30s; clamping the shift also
            // keeps huge counts from overflowing.
            val steps = (failCount - FAST_ATTEMPTS - 1).coerceIn(0, STEADY_MAX_SHIFT)
            (STEADY_BASE_MS shl steps).coerceAtMost(STEADY_CAP_MS)
        }
    }

    /** 是否处于极速重试阶段。 */
    fun isFastPhase(failCount: Int): Boolean = failCount in 1..FAST_ATTEMPTS

    /**
     * 实际应等待的时长：本次迭代耗时 [iterationElapsedMs] 短于 [HOT_LOOP_GUARD_MS] 时，
     * 至少等待 [HOT_LOOP_GUARD_MS]；否则按 [delayFor] 的结果。
     */
    fun effectiveDelayFor(failCount: Int, iterationElapsedMs: Long): Long {
        val base = delayFor(failCount)
        // E.g. failCount 1 (0ms) after a 100ms iteration waits 600ms; a 900ms iteration waits 0ms.
        return if (iterationElapsedMs < HOT_LOOP_GUARD_MS) maxOf(base, HOT_LOOP_GUARD_MS) else base
    }
}
