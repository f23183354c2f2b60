/*
 * Computes how long to pause the camera USB link after each photo download or USB error. A shared
 * multiplier is shrunk by every success in afterDownload and grown by every error in onUsbError,
 * so recent history scales the size-based base, and reset starts a new session. afterDownload also
 * compares the times of its own calls to detect bursts.
 */
package com.torvotra.instantprint.data.camera

/**
 * 自适应冷却机制 — 根据照片大小、连拍检测以及连续下载成功/USB 错误，动态调整冷却时间。
 *
 * - 连续成功 → 冷却倍率递减（下限 0.4）
 * - USB 错误 → 冷却倍率递增（上限 3.0）
 * - 连拍中（拍间隔 < BURST_INTERVAL_MS）→ 基础冷却提升
 */
class AdaptiveCooldown(private val log: (String) -> Unit = {}) {

    /** 上次拍照时间戳 — 用于判断本次是否处于连拍模式 */
    private var lastPhotoAt: Long = 0L

    /** 按照片大小估算冷却基础值（毫秒） */
    companion object {
        /** 小片（≤ 4MB）→ 200ms */
        fun baseForSize(sizeBytes: Long): Long = when {
            // Boundaries are inclusive: a file of exactly 4 MiB still gets 200ms, and one of 4 MiB
            // plus one byte gets 350ms.
            sizeBytes <= 4 * 1024 * 1024 -> 200L
            sizeBytes <= 12 * 1024 * 1024 -> 350L   // ~12MB
            else -> 600L
        }

        /** 自适应冷却最小值 */
        const val MIN_COOLDOWN_MS = 120L
        /** 自适应冷却最大值 */
        const val MAX_COOLDOWN_MS = 3000L
        /** 连拍判定间隔（毫秒） */
        const val BURST_INTERVAL_MS = 1500L
    }

    /** 连续失败次数 */
    var consecutiveFailures: Int = 0
        private set

    /** 冷却倍率，1.0 = 基准，连续失败时增大，上限 3.0 */
    var multiplier: Double = 1.0
        private set

    /** 上次检测到的连拍间隔（ms），用于日志 */
    var lastBurstIntervalMs: Long = -1
        private set

    // 配置参数
    private val burstFactor = 1.5    // 连拍时基础冷却乘以此值
    private val decayFactor = 0.85   // 每次成功乘以此值
    private val growFactor = 1.8     // 每次失败乘以此值

    /** 重置（新会话） */
    fun reset() {
        multiplier = 1.0
        consecutiveFailures = 0
        lastPhotoAt = 0L
        lastBurstIntervalMs = -1L
    }

    /**
     * 记录一次下载成功，返回本次应冷却的毫秒数。
     * 与上次拍照间隔小于 BURST_INTERVAL_MS 时视为连拍，基础冷却按 burstFactor 提升。
     */
    fun afterDownload(sizeBytes: Long, elapsedMs: Long): Long {
        val now = System.currentTimeMillis()

        // 连拍检测：拍间隔 < BURST_INTERVAL_MS
        val interval = if (lastPhotoAt == 0L) -1L else now - lastPhotoAt
        lastPhotoAt = now
        val isBurst = interval >= 0 && interval < BURST_INTERVAL_MS

        if (isBurst) {
            lastBurstIntervalMs = interval
            log("连拍模式检测: 照片间隔 ${interval}ms")
        }

        // 重置失败计数器
        if (consecutiveFailures > 0) {
            log("✓ 下载恢复，重置失败计数器（之前连续失败: $consecutiveFailures 次）")
            consecutiveFailures = 0
        }

        // 每次成功后衰减倍率
        val oldMult = multiplier
        // The decay is applied before the cooldown is computed, so even the first success uses
        // 0.85. Starting from 1.0, six straight successes reach the 0.4 floor (0.85^6 ≈ 0.377).
        multiplier = (multiplier * decayFactor).coerceAtLeast(0.4) // 下限 0.4
        // Once the floor is reached the multiplier stops changing, so this log goes quiet.
        if (multiplier != oldMult) {
            log("自适应冷却: 连续成功，倍率降低 %.2f → %.2f".format(oldMult, multiplier))
        }

        // 计算当前应当冷却的毫秒数
        var base = baseForSize(sizeBytes)

        // 连拍时提升基础冷却
        if (isBurst) {
            base = (base * burstFactor).toLong()
        }

        // Example: a 10 MB burst shot with the multiplier at 1.0 decays it to 0.85, so base = 350
        // × 1.5 = 525, and scaled = 446ms.
        val scaled = (base * multiplier).toLong()
        // The lower clamp applies once the multiplier is low: 200ms × 0.4 = 80, which is raised to
        // 120.
        val result = scaled.coerceIn(MIN_COOLDOWN_MS, MAX_COOLDOWN_MS)

        log("USB冷却: 照片大小: %.1fMB, 连拍模式: %s".format(sizeBytes / (1024.0 * 1024.0), if (isBurst) "${lastBurstIntervalMs}ms" else "否"))
        log("自适应冷却: base=${base}ms (倍率 %.2f)".format(multiplier))
        log("照片下载完成（${elapsedMs}ms），冷却 ${result}ms")

        return result
    }

    /**
     * 记录一次 USB 错误，提升倍率并返回错误后的冷却毫秒数。
     */
    fun onUsbError(reason: String = ""): Long {
        consecutiveFailures++
        val oldMult = multiplier
        // From 1.0, the first error gives 1.8 and the second gives 3.24, capped to 3.0.
        multiplier = (multiplier * growFactor).coerceAtMost(3.0)
        log("自适应冷却: USB错误，倍率提高 %.2f → %.2f".format(oldMult, multiplier) + if (reason.isNotEmpty()) "（$reason）" else "")

        // 错误冷却 = base(300ms) × multiplier，范围 300ms~3s
        val base = 300.0
        // At a multiplier of 1.8 this gives 540ms. At 0.4 (after a run of successes) one error
        // gives 0.72, so 216, which is raised to 300.
        val cooldown = (base * multiplier).toLong().coerceIn(300L, MAX_COOLDOWN_MS)
        log("${cooldown}ms让相机稳定...（场景：连拍后USB状态恢复）")
        return cooldown
    }
}
