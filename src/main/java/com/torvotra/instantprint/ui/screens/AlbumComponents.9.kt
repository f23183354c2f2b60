package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun uploadSessionReportCloseButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("关闭") }
}

@Composable
private fun UploadReportRow(label: String, ms: Long, totalMs: Long) {
    // Phases with no recorded time get no row at all.
    if (ms <= 0L) return
    // Integer division truncates, so 1500 of 4000 ms shows 37%. A zero total shows 0% instead of
    // dividing by zero.
    val pct = if (totalMs > 0) (ms * 100 / totalMs) else 0L
    Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color(0xFF6B7280), fontSize = 11.sp, modifier = Modifier.width(36.dp))
        Text(
                formatReportDuration(ms),
                color = Color(0xFF111827),
                fontSize = 11.sp,
                modifier = Modifier.width(72.dp)
        )
        Text("$pct%", color = Color(0xFF6B7280), fontSize = 11.sp)
    }
}

private fun formatReportDuration(ms: Long): String {
    if (ms <= 0L) return "0 秒"
    // Locale.US keeps the decimal separator a dot on any device. For example, 1500 ms gives "1.5
    // 秒".
    if (ms < 60_000L) return String.format(Locale.US, "%.1f 秒", ms / 1000.0)
    val minutes = ms / 60_000L
    // Leftover seconds are truncated: 125_400 ms gives "2 分 5 秒".
    val seconds = (ms % 60_000L) / 1000L
    return "$minutes 分 $seconds 秒"
}

private fun formatReportSpeed(bytesPerSec: Long): String {
    if (bytesPerSec <= 0L) return "—"
    return String.format(Locale.US, "%.2f MB/s", bytesPerSec / 1024.0 / 1024.0)
}

private fun formatReportSize(bytes: Long): String {
    if (bytes <= 0L) return "—"
    // Whole kilobytes are truncated, so 1023 bytes shows "0 KB".
    if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
    return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
}
