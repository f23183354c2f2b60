/*
 * Maps a cloud print progress record to the stage text, bar fraction and color of one status line,
 * bundled in CloudPrintSummary.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.graphics.Color
import com.torvotra.instantprint.ui.CloudPrintProgress
import com.torvotra.instantprint.ui.theme.primary

/**
 * Fractions rise by stage: uploading uses progress / 500, so 50 gives 0.1 and 100 gives 0.2, just
 * below submitted at 0.25. Any status not listed shows as failed at 1.
 */
internal data class CloudPrintSummary(
    val text: String,
    val fraction: Float,
    val color: Color
)

/** 云打印进度条的一行：阶段文字、进度与颜色（失败红、完成绿、跳过灰，其余主色）。 */
internal fun cloudPrintSummary(p: CloudPrintProgress): CloudPrintSummary = when (p.status) {
    "uploading" -> CloudPrintSummary("上传中 ${p.progress}%", p.progress / 500f, primary)
    "submitted" -> CloudPrintSummary("已提交，等待电脑接收", 0.25f, primary)
    "downloading" -> CloudPrintSummary("电脑下载中", 0.4f, primary)
    "composing" -> CloudPrintSummary("合成中", 0.6f, primary)
    "printing" -> CloudPrintSummary("打印中", 0.8f, primary)
    "done" -> CloudPrintSummary("打印完成（${p.printCount} 张）", 1f, Color(0xFF259F75))
    "skipped" -> CloudPrintSummary("已跳过", 1f, Color(0xFF9AA0A6))
    else -> CloudPrintSummary("打印失败", 1f, Color(0xFFDC2626))
}
