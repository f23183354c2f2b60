package com.torvotra.instantprint.ui

/** [handleCameraReadChoice] 读取阶段进度回调。 */
internal class CameraReadProgress(
    private val onStatus: (String) -> Unit,
    private val done: Int,
    private val total: Int,
) {
    operator fun invoke() {
        // Values are shown as given, e.g. done=2, total=5 gives "2/5", with no range check.
        onStatus("读取星标照片 $done/$total...")
    }
}
