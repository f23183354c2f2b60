/*
 * Waits two seconds, then calls forceLoadOperatedFiles with the same model.
 */
package com.torvotra.instantprint.ui

private suspend fun forceLoadAfterDelay(model: MainViewModel) {
    kotlinx.coroutines.delay(2000)
    forceLoadOperatedFiles(model)
}
