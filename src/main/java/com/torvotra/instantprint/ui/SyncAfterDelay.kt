/*
 * Waits 15 seconds, then syncs server lifecycle status if connected.
 */
package com.torvotra.instantprint.ui

import kotlinx.coroutines.delay

suspend fun syncAfterDelay(model: MainViewModel) {
    delay(15000)
    if (model._connectionState.value.isConnected) model.syncLifecycleStatusFromServer()
}
