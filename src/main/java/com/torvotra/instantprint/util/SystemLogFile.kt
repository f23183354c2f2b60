/*
 * Appends lines to one log file, trims it once it passes a byte limit, and can read back its tail,
 * report its path and size, or delete it. Every call finds the file through file(), which prefers
 * the external files dir and creates the logs folder. Failures are swallowed, not thrown.
 */
package com.torvotra.instantprint.util

import android.content.Context
import java.io.File

/**
 * Persistent file logger for the system log.
 * Stores entries in logs/system_log.txt under the app's external files dir, with internal fallback.
 */
object SystemLogFile {

    private const val MAX_FILE_BYTES = 1_000_000L   // trim threshold
    private const val TRIM_KEEP_CHARS = 200_000     // keep after trim

    fun file(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "logs").also { it.mkdirs() }
        return File(dir, "system_log.txt")
    }

    fun append(context: Context, line: String) {
        try {
            val f = file(context)
            // Trimming runs before the append, so the file can pass the limit by one write; a
            // 1,000,001-byte file is cut to its last 200,000 characters.
            if (f.length() > MAX_FILE_BYTES) {
                runCatching {
                    val content = f.readText()
                    f.writeText(content.takeLast(TRIM_KEEP_CHARS))
                }
            }
            f.appendText(line + "\n")
        } catch (_: Exception) {}
    }

    fun debugInfo(context: Context): String = try {
        val f = file(context)
        "path=${f.absolutePath} size=${f.length()} lastModified=${f.lastModified()}"
    } catch (e: Exception) { "path-error: ${e.message}" }

    fun clear(context: Context) {
        try { file(context).delete() } catch (_: Exception) {}
    }

    fun appendAll(context: Context, lines: List<String>): Boolean {
        // An empty list writes nothing and reports success.
        if (lines.isEmpty()) return true
        return try {
            val f = file(context)
            if (f.length() > MAX_FILE_BYTES) {
                runCatching { f.writeText(f.readText().takeLast(TRIM_KEEP_CHARS)) }
            }
            f.appendText(lines.joinToString("\n", postfix = "\n"))
            true
        } catch (_: Exception) { false }
    }

    /**
     * Reads the whole file, then keeps the last maxLines lines; any failure yields an empty list.
     */
    fun readTail(context: Context, maxLines: Int = 300): List<String> =
        try { file(context).readLines().takeLast(maxLines) } catch (_: Exception) { emptyList() }
}
