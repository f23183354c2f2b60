package com.torvotra.instantprint.data.camera

/**
 * 关键步骤前的内存自检。
 *
 * 关键高消耗步骤开始前调用 [decide]：
 *
 * - 估算内存足够 → [Verdict.Proceed]，正常跑。
 * - 内存不足 → [Verdict.Skip]，上层**跳过这一步并给出面向用户的错误信息**，而不是去触发 OOM。
 *
 * ### 口径（刻意保守）
 *
 * [estimateNeedBytes] 按"对象字节数 × [BYTES_PER_OBJECT_FACTOR]"估算，
 * 再与剩余堆 [Snapshot.heapAvailableBytes]（`heapMaxBytes − heapUsedBytes`）比较。
 */
object MemoryGuard {

    /** 可用堆余量比例。 */
    const val HEADROOM_RATIO: Double = 0.5

    /** 快照所需的最小可用堆余量比例。 */
    const val SNAPSHOT_MIN_HEADROOM_RATIO: Double = 0.15

    /** 处理峰值相对原始字节数的系数（保守按「最坏 +50%」估）。 */
    private const val BYTES_PER_OBJECT_FACTOR: Double = 1.5

    /**
     * 内存快照。由 [snapshotFrom] 构造，也可直接构造（便于测试）。
     *
     * @property heapMaxBytes   堆可申请上限。
     * @property heapUsedBytes  当前堆占用（>= 0）。
     * @property heapAvailableBytes 剩余可用堆 `heapMaxBytes − heapUsedBytes`（>= 0）。
     * @property systemAvailableBytes 系统可用内存；为负表示未知。
     */
    data class Snapshot(
        val heapMaxBytes: Long,
        val heapUsedBytes: Long,
        val heapAvailableBytes: Long,
        val systemAvailableBytes: Long,
    ) {
        /** 人类可读描述，用于"内存不足"给用户的错误提示。 */
        fun describe(): String = buildString {
            append("堆: ")
            // MB is a Double, so these divisions keep fractions and %.0f rounds them to whole
            // megabytes.
            append("%.0f/%.0f MB".format(heapUsedBytes / MB, heapMaxBytes / MB))
            if (systemAvailableBytes >= 0) {
                append(", 系统可用: ")
                append("%.0f MB".format(systemAvailableBytes / MB))
            } else {
                append(", 系统可用: 未知")
            }
        }
    }

    /**
     * 关键高消耗步骤前的内存是否满足。
     *
     * - [Proceed] — 正常执行。
     * - [Skip] — 「估算 > 当前可用堆」；reason 是面向用户的「内存不足，跳过」错误提示。
     */
    sealed class Verdict {
        /** 可正常执行的关键高消耗步骤。 */
        object Proceed : Verdict()

        /**
         * 跳过关键高消耗步骤（内存不足），并携带面向用户的说明。
         *
         * @property needBytes 本对象需要的保守内存上界（字节）。
         * @property availableBytes 可用堆（字节）。
         * @property reason 直接面向用户的错误信息。
         */
        data class Skip(
            val needBytes: Long,
            val availableBytes: Long,
            val reason: String,
        ) : Verdict()
    }

    /**
     * 关键高消耗步骤「开始前」判断是否继续。
     *
     * @param objectSizeBytes 本关键步骤要处理的对象大小（字节）。**<= 0** 视为无法估算，返回 [Verdict.Proceed]。
     * @param snapshot 内存快照。
     */
    fun decide(objectSizeBytes: Long, snapshot: Snapshot): Verdict {
        // An unknown size (zero or negative) never blocks the step. The guard only skips when it
        // has a real estimate.
        if (objectSizeBytes <= 0L) return Verdict.Proceed
        // The need is 1.5 times the object size, truncated. For example, a 20 MB object needs
        // about 30 MB.
        val need = estimateNeedBytes(objectSizeBytes)
        val available = snapshot.heapAvailableBytes
        // Equality still proceeds; only a need strictly larger than the free heap skips.
        return if (need <= available) {
            Verdict.Proceed
        } else {
            Verdict.Skip(
                needBytes = need,
                availableBytes = available,
                reason = "内存不足，已跳过这张（需要约 %.0f MB，当前可用约 %.0f MB）"
                    .format(need / MB, available / MB),
            )
        }
    }

    /** 用堆统计构造一个 [Snapshot]：已用 = `max(heapTotal − heapFree, 0)`，可用 = `max(heapMax − 已用, 0)`。 */
    fun snapshotFrom(
        heapMax: Long,
        heapTotal: Long,
        heapFree: Long,
        systemAvailable: Long,
    ): Snapshot {
        // The result is clamped at zero so that inconsistent readings (free greater than total)
        // cannot produce a negative used value.
        val used = (heapTotal - heapFree).coerceAtLeast(0L)
        // This is measured against heapMax, not heapTotal, because the heap can still grow up to
        // heapMax. For example, with max 512 MB, total 200 MB and free 50 MB, used is 150 MB and
        // available is 362 MB.
        val maxAvailable = (heapMax - used).coerceAtLeast(0L)
        return Snapshot(
            heapMaxBytes = heapMax,
            heapUsedBytes = used,
            heapAvailableBytes = maxAvailable,
            systemAvailableBytes = systemAvailable,
        )
    }

    /** 原始对象字节数 → 进入关键高消耗步骤后的保守内存估算。≤ 0 直接返回 0。 */
    fun estimateNeedBytes(objectSizeBytes: Long): Long =
        if (objectSizeBytes <= 0L) 0L else (objectSizeBytes * BYTES_PER_OBJECT_FACTOR).toLong()

    private const val MB: Double = 1024.0 * 1024.0
}
