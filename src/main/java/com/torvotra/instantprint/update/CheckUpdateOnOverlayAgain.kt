/*
 * Makes the same call as checkUpdateOnOverlay: an update check with ignoreInterval set to true.
 */
package com.torvotra.instantprint.update

import android.content.Context

/** 在 overlay 中再次检查更新 */
suspend fun checkUpdateOnOverlayAgain(context: Context) {
    UpdateManager.checkForUpdate(context, ignoreInterval = true)
}
