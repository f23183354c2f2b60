/*
 * Downloads the APK described by an UpdateAvailable state; any other state fails at the cast.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context

import com.torvotra.instantprint.update.UpdateManager

internal suspend fun startDownload(context: Context, state: UpdateManager.UpdateState) {
            val info = (state as UpdateManager.UpdateState.UpdateAvailable).info
            UpdateManager.downloadApk(context, info)
}
