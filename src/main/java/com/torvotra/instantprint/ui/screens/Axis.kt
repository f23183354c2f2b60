package com.torvotra.instantprint.ui.screens

import kotlin.math.pow

/**
 * 动画统一时钟与缓动函数。
 */
internal object Axis {
    /** 统一周期 3.2s */
    const val PERIOD = 3.2
    const val STILL_PHASE = 0.9

    /** p 在 [a,b] 区间内的进度 0..1；b <= a 时按 p >= b 取 1 或 0。 */
    fun seg(p: Double, a: Double, b: Double): Double = when {
        // A zero-width segment acts as a step at b.
        b <= a -> if (p >= b) 1.0 else 0.0
        else -> ((p - a) / (b - a)).coerceIn(0.0, 1.0)
    }

    fun easeOut(t: Double): Double { val x = t.coerceIn(0.0, 1.0); return 1 - (1 - x).pow(3.0) }
    /**
     * Cubic ease-in-out. Both halves give 0.5 at t = 0.5, so the curve is continuous.
     */
    fun easeInOut(t: Double): Double { val x = t.coerceIn(0.0, 1.0); return if (x < 0.5) 4 * x * x * x else 1 - (-2 * x + 2).pow(3.0) / 2 }
    /** 经过的秒数按 [PERIOD] 取余，映射为 0..1 的相位（负值也落回区间内）。 */
    fun phase(elapsedSec: Double): Double { val ph = elapsedSec % PERIOD; return (if (ph < 0) ph + PERIOD else ph) / PERIOD }
}
