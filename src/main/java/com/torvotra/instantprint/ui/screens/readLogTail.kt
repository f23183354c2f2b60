/*
 * Returns the tail of SystemLogFile, asking for 1,000 entries.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import com.torvotra.instantprint.util.SystemLogFile

private suspend fun readLogTail(context: Context): List<String> {
    return SystemLogFile.readTail(context, 1_000)
}
