/*
 * Builds a completion status line from the success and failure counts and sends it to onStatus. It
 * then passes both counts to onDone. The star-only and auto-read helpers share this same path.
 */
package com.torvotra.instantprint.ui

/** [handleCameraReadChoice] 的「完成」后续回调。 */
internal class CameraReadChoiceDone(
    private val onStatus: (String) -> Unit,
    private val ok: Int,
    private val fail: Int,
    private val onDone: (Int, Int) -> Unit,
) {
    operator fun invoke() {
        onStatus(
            buildString {
                append("已完成：成功 ")
                append(ok)
                append(" 张")
                // The failure clause appears only when fail is positive, so ok=3, fail=0 yields
                // only the success text.
                if (fail > 0) append("，失败 $fail 张")
            },
        )
        onDone(ok, fail)
    }
}

/** 只读星标完成。 */
internal fun reportStarDone(onStatus: (String) -> Unit, ok: Int, fail: Int, onDone: (Int, Int) -> Unit) =
    CameraReadChoiceDone(onStatus, ok, fail, onDone)()

/** 自动读取完成。 */
internal fun reportAutoDone(onStatus: (String) -> Unit, ok: Int, fail: Int, onDone: (Int, Int) -> Unit) =
    CameraReadChoiceDone(onStatus, ok, fail, onDone)()
