/*
 * Builds a support report from the last 300 log lines, a debug-info block and a timestamped
 * marker. It hands the report to the view model and returns the view model's success flag.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.util.SystemLogFile

internal fun uploadDebugLog(context: Context, viewModel: MainViewModel): Boolean {
    // If building the report fails, the result is a short error text, and an upload is still
    // attempted.
    val info = try {
        val marker = "UPLOAD_MARKER ts=${System.currentTimeMillis()}"
        // The marker is appended before the tail is read, so the uploaded lines include it.
        SystemLogFile.append(context, marker)
        val tail = SystemLogFile.readTail(context, 300)
        tail.joinToString("\n") +
            "\n===== UPLOAD_DEBUG =====\n" +
            SystemLogFile.debugInfo(context) +
            "\nmarker=$marker"
    } catch (e: Exception) {
        "UPLOAD_DEBUG failed: ${e.message}"
    }
    return viewModel.uploadLogsToSupport(info)
}
