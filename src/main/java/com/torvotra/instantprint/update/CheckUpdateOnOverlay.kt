/*
 * Starts an update check from the overlay, passing ignoreInterval as true.
 */
package com.torvotra.instantprint.update

import android.content.Context

/** 在 overlay 中检查更新 */
suspend fun checkUpdateOnOverlay(context: Context) {
    UpdateManager.checkForUpdate(context, ignoreInterval = true)
}
