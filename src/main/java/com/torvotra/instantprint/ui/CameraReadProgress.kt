/*
 * Formats read progress as done/total text and hands it to a status callback.
 */
package com.torvotra.instantprint.ui

/** [handleCameraReadChoice] 读取阶段进度回调。 */
internal class CameraReadProgress(
    private val onStatus: (String) -> Unit,
    private val done: Int,
    private val total: Int,
) {
    operator fun invoke() {
        onStatus("读取星标照片 $done/$total...")
    }
}

/** 导入进度：只读星标时沿用 [CameraReadProgress] 的文案，自动读取显示「读取照片 done/total」。 */
internal fun reportImportProgress(onStatus: (String) -> Unit, done: Int, total: Int, starred: Boolean) {
    // Starred reads use the star-specific wording. Other reads send a generic photo wording with
    // the same counts.
    if (starred) CameraReadProgress(onStatus, done, total)() else onStatus("读取照片 $done/$total...")
}
