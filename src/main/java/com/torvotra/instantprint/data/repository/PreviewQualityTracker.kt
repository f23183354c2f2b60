/*
 * Picks a preview size from how long recent previews took, based on the median of a sliding window
 * of up to 8 samples. record feeds the window and may move tierIndex, and the two getters only
 * read it. Every method is synchronized on the object, so a read never sees a half-applied change.
 * The tracker starts at the fastest tier.
 */
package com.torvotra.instantprint.data.repository

import kotlin.collections.ArrayDeque

/**
 * 预览质量自适应：根据最近若干次耗时的中位数选择档位，并给出对应的最大尺寸。
 *
 *  - 变慢时立即切到更低档；
 *  - 变快时需连续 [UPGRADE_VOTES_NEEDED] 次判定，且距上次切换满 [COOLDOWN_MS] 才升回更高档。
 */
object PreviewQualityTracker {

    private var tierIndex = 0                       // 0=流畅, 1=偏慢, 2=拥堵
    private const val HIGH_INDEX = 0
    private const val LOW_INDEX = 2
    private val samples = ArrayDeque<Long>()        // 最近 N 次耗时 (ms)
    private const val WINDOW_SIZE = 8
    private const val COOLDOWN_MS = 10_000L
    private var lastChangeAt = 0L                   // 上次 tier 切换时间戳
    private var upgradeVotes = 0                    // 连续多少次判定为可升档
    private const val UPGRADE_VOTES_NEEDED = 3
    // 中位数低于 HIGH_MAX 为流畅档，低于 MID_MAX 为偏慢档，其余为拥堵档
    private const val HIGH_MAX = 150L
    private const val MID_MAX = 400L

    @JvmStatic
    @Synchronized
    fun currentMaxSize(): Int = when (tierIndex) {
        HIGH_INDEX -> 262144
        1 -> 131072
        else -> 16384
    }

    @JvmStatic
    @Synchronized
    fun currentTierName(): String = when (tierIndex) {
        HIGH_INDEX -> "流畅"
        1 -> "偏慢"
        else -> "拥堵"
    }

    @JvmStatic
    @Synchronized
    fun record(elapsedMs: Long) {
        if (elapsedMs <= 0 || elapsedMs >= 60_000L) return  // 异常值过滤
        samples.addLast(elapsedMs)
        while (samples.size > WINDOW_SIZE) samples.removeFirst()
        // With fewer than 4 samples the tier is not re-evaluated at all.
        if (samples.size < 4) return  // 样本太少不判定

        // For an even count this takes the upper middle. Sorted samples 100, 120, 130, 140, 160,
        // 200, 300, 500 give index 4, so 160, which is in the slower tier.
        val median = samples.sorted()[samples.size / 2]
        val targetIndex = when {
            median < HIGH_MAX -> HIGH_INDEX
            median < MID_MAX -> 1
            else -> LOW_INDEX
        }
        val now = System.currentTimeMillis()
        // A larger index means a slower tier.
        if (targetIndex > tierIndex) {
            // 变慢：立即切到更低档，重置冷却与计票
            tierIndex = targetIndex
            lastChangeAt = now
            upgradeVotes = 0
        } else if (targetIndex < tierIndex) {
            // 变快：连续票数够且冷却期已过才升档，防止单窗抖动
            upgradeVotes++
            if (upgradeVotes >= UPGRADE_VOTES_NEEDED && now - lastChangeAt >= COOLDOWN_MS) {
                tierIndex = targetIndex
                lastChangeAt = now
                upgradeVotes = 0
            }
        } else {
            // 同档——清零票数
            upgradeVotes = 0
        }
    }
}
