/*
 * Computes capped exponential retry delays. The constructor rejects bad limits, so backoffMs can
 * rely on a non-negative base no larger than the cap.
 */
package com.torvotra.instantprint.data.camera.core.pipeline

import kotlin.ranges.coerceAtMost

/**
 * 任务重试策略：指数退避 + 最大次数。
 *
 * 指数退避：第 k 次失败后等待 `baseBackoffMs * 2^(k-1)`，封顶 [maxBackoffMs]。
 */
data class TaskRetryPolicy(
    /** 最大尝试次数（含首次）。 */
    val maxAttempts: Int = 3,

    /** 首次退避（ms）。 */
    val baseBackoffMs: Long = 300,

    /** 退避上限（ms）。 */
    val maxBackoffMs: Long = 5_000,
) {
    init {
        require(maxAttempts >= 1) { "maxAttempts 至少为 1" }
        require(baseBackoffMs >= 0) { "baseBackoffMs 不能为负" }
        require(maxBackoffMs >= baseBackoffMs) { "maxBackoffMs 不能小于 baseBackoffMs" }
    }

    /** 第 [attempt] 次失败后的退避（attempt 从 1 起）。 */
    fun backoffMs(attempt: Int): Long {
        // Zero or negative attempts get no delay.
        if (attempt <= 0) return 0
        var delayMs = baseBackoffMs
        // Each doubling is capped; with the defaults, attempt 4 gives 2400 ms and attempt 6 gives
        // 5000 ms instead of 9600 ms.
        repeat(attempt - 1) { delayMs = (delayMs * 2).coerceAtMost(maxBackoffMs) }
        return delayMs.coerceAtMost(maxBackoffMs)
    }
}
