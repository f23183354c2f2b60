/*
 * Waits 15 seconds, then syncs lifecycle status only if still connected.
 */
package com.torvotra.instantprint.ui

internal suspend fun MainViewModel.waitThenSyncIfConnected() {
    kotlinx.coroutines.delay(15_000)
    if (_connectionState.value.isConnected) {
        syncLifecycleStatusFromServer()
    }
}
