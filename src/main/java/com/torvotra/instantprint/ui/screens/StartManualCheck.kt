/*
 * Runs UpdateManager's manual update check from a coroutine with the given context.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context

import com.torvotra.instantprint.update.UpdateManager

private suspend fun startManualCheck(context: Context) {
    UpdateManager.manualCheck(context)
}
