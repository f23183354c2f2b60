package com.torvotra.instantprint.data.model

/**
 * Log level type
 */
enum class LogType {
    /**
     * LogEntry uses INFO when no type is given.
     */
    INFO, SUCCESS, WARNING, ERROR
}
