/*
 * Keeps, in input order, the handles whose rating read through corePort reaches the minimum; the
 * result is always a success.
 */
package com.torvotra.instantprint.data.camera.wotu

// ═══════════════════════════════════════════════════════════════════
//  WotuStarredFilter — 五星照片筛选（CoreObjectPort 消费方）。
//
//  对给定 handles 逐张通过 corePort.readRating 读取评分，
//  保留评分不低于下限（至少为 1）的句柄。
// ═══════════════════════════════════════════════════════════════════
internal class WotuStarredFilter(
    private val manager: WotuCameraManager,
    private val minStars: Int
) {

    /**
     * @param handles 待筛选的句柄列表
     */
    suspend fun filter(handles: List<Int>): Result<List<Int>> {
        // Raised to at least 1, so -1 and 0 ratings never pass; minStars 0 acts as 1.
        val effectiveMin = minStars.coerceAtLeast(1)
        val starred = handles.filter { manager.corePort.readRating(it) >= effectiveMin }
        return Result.success(starred)
    }
}
