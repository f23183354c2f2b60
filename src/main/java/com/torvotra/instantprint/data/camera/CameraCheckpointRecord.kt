/*
 * Holds one file's transfer progress so a download can resume from receivedBytes.
 */
package com.torvotra.instantprint.data.camera

// ── 断点续传（Checkpoint） ──────────────────────────────────────────────────
//
// 记录单个文件的传输进度，用于连接恢复后从已接收的字节数继续续传。

data class CameraCheckpointRecord(
    val uniqueId: String,
    val cameraKey: String,
    val filename: String,
    val totalBytes: Long = 0,
    val receivedBytes: Long = 0,
    val localPath: String? = null,
    val completed: Boolean = false,
    val lastSeenMs: Long = System.currentTimeMillis(),
) {
    /**
     * Example: 3,000 of 12,000 bytes gives 25. A totalBytes of 0 gives 0, and an overshoot clamps
     * to 100.
     */
    val progressPercent: Int
        get() = if (totalBytes <= 0) 0 else ((receivedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
    val canResume: Boolean
        get() = !completed && receivedBytes > 0
}
