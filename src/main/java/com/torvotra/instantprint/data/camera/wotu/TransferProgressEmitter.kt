/*
 * Declares a single suspend call that takes a liveness check, completed and total counts, and a
 * per-item duration estimate.
 */
package com.torvotra.instantprint.data.camera.wotu

/** 传输等待期间按已完成数 / 总数与单张预计耗时发出进度。 */
internal interface TransferProgressEmitter {
    suspend fun waitWithProgress(
        isActive: suspend () -> Boolean,
        completed: Int,
        total: Int,
        estimatedUnitDurationMs: Long,
    )
}
