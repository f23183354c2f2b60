/*
 * Runs the same manual update check as startManualCheck, passing the context to UpdateManager.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context

import com.torvotra.instantprint.update.UpdateManager

private suspend fun startManualCheckSecond(context: Context) {
    UpdateManager.manualCheck(context)
}
