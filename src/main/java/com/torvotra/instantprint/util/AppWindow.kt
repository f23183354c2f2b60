package com.torvotra.instantprint.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import kotlin.math.min

/**
 * 窗口尺寸工具：基于 [LocalConfiguration.screenWidthDp] 区分紧凑（手机）/ 展开（平板/大屏）
 *
 * Material 3 Window size class 的简化版：
 * - compact  : < 600dp （普通手机竖屏）
 * - expanded : ≥ 840dp （平板、折叠屏展开、桌面窗口）
 */
object AppWindow {

    /** 平板/大屏判定阈值：≥ 600dp 视为平板 */
    const val COMPACT_MAX_DP = 600

    /** 大屏展开判定阈值：≥ 840dp 视为大平板/桌面 */
    const val EXPANDED_MIN_DP = 840

    @Composable
    fun widthDp(): Int = LocalConfiguration.current.screenWidthDp

    @Composable
    fun heightDp(): Int = LocalConfiguration.current.screenHeightDp

    /** 是否平板/大屏（≥ 600dp） */
    @Composable
    fun isTablet(): Boolean = widthDp() >= COMPACT_MAX_DP

    /** 是否大平板/桌面展开（≥ 840dp） */
    @Composable
    fun isExpanded(): Boolean = widthDp() >= EXPANDED_MIN_DP

    /**
     * 内容容器最大宽度（dp）
     *
     * - 紧凑：返回屏宽（正常拉伸填满）
     * - 平板：返回屏宽 – 左右留白，最大 900dp（避免内容在超宽屏上铺得太散）
     */
    @Composable
    fun contentMaxWidthDp(): Int {
        val w = widthDp()
        // For example, 700dp gives 636 and 1280dp gives 900. At 600dp the result is 536, narrower
        // than a 599dp compact screen.
        return if (w < COMPACT_MAX_DP) w else min(w - 64, 900)
    }

    /**
     * 自适应网格列数。
     *
     * 按照当前窗口宽度计算「能容纳多少列，单元尺寸不小于 [minCellDp]」。
     * 不能容纳 [base] 列时返回 [base]；可以容纳更多时按宽整数列，最多 [maxCols] 列（避免缩略图过小）。
     *
     * @param minCellDp  网格单元最小宽度（容纳缩略图 + 行 padding 的安全尺寸）
     * @param base       兜底列数（紧凑屏往往就是手机的目标列数）
     * @param maxCols    上限（避免极宽屏上缩略图过小、字号失真）
     */
    @Composable
    fun gridColumns(minCellDp: Float = 118f, base: Int = 3, maxCols: Int = 8): Int =
        gridColumns(widthDp(), minCellDp, base, maxCols)

    /** gridColumns 的纯计算形式（可被非 Composable 调） */
    fun gridColumns(widthDp: Int, minCellDp: Float = 118f, base: Int = 3, maxCols: Int = 8): Int {
        // A zero or negative width returns base instead of dividing.
        if (widthDp <= 0) return base
        // For example, 360/118 = 3.05 gives 3, 300dp gives 2 and is raised to base 3, and 1000dp
        // gives 8.47 and becomes 8. coerceIn throws if base > maxCols.
        return (widthDp / minCellDp).toInt().coerceIn(base, maxCols)
    }

    /** 计算通用 sheet 的宽度上限（紧凑填满屏幕；平板最多 640dp，避免铺得太散） */
    @Composable
    fun sheetMaxWidthDp(): Int = if (isTablet()) min(widthDp() - 48, 640) else widthDp()
}
