package com.torvotra.instantprint.ui

import kotlinx.coroutines.delay

/**
 * 看门狗：10 秒后强制把 isRestoringSession 复位为 false。
 */
internal suspend fun MainViewModel.restoreSessionWatchdog() {
    // Clears the restoring flag after 10 s even if the restore never finishes.
    delay(10_000)
    _isRestoringSession.value = false
}
