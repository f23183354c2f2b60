/*
 * Renders one log entry as a small, color-coded line of text prefixed with its time. The list is
 * captured at construction, and Content reads one entry by its index.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.data.model.LogEntry
import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.ui.theme.error
import com.torvotra.instantprint.ui.theme.success
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogEntryItemContent(private val items: List<LogEntry>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val log = items[index]
        // Success, warning and error entries get their theme colors, and any other type falls back
        // to the primary text color.
        val color = when (log.type) {
            LogType.SUCCESS -> success
            LogType.WARNING -> warning
            LogType.ERROR -> error
            else -> textPrimary
        }
        // The timestamp is formatted as 24-hour hours:minutes:seconds in brackets, for example
        // "[14:05:09] message".
        Text(
            text = "[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(log.timestamp))}] ${log.message}",
            color = color,
            fontSize = 12.sp
        )
    }
}
