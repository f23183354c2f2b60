package com.torvotra.instantprint.data.model

/**
 * Log entry
 */
data class LogEntry(
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val type: LogType = LogType.INFO
)
