package com.torvotra.instantprint.ui

/**
 * 一次上传会话的统计结果。
 */
data class UploadSessionReport(
    val totalMs: Long,
    val photoCount: Int,
    val success: Int,
    val skipped: Int,
    val failed: Int,
    val uploadedBytes: Long,
    val compressMs: Long,
    val checkMs: Long,
    val uploadMs: Long,
    val confirmMs: Long,
    val failureKinds: Map<UploadFailureKind, Int>
) {
    /** 仅 photoCount > 0 时给出；除数为 0 时返回 0 */
    val avgPerPhotoMs: Long
        get() = if (photoCount > 0) totalMs / photoCount else 0L

    /** 平均上传速度，仅 totalMs > 0 时有效 */
    val avgBytesPerSec: Long
        get() = if (totalMs > 0) uploadedBytes * 1000L / totalMs else 0L
}
