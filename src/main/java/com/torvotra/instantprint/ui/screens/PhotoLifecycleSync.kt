/*
 * Runs the view model's lifecycle sync with the server, then clears the caller's syncing flag.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.syncLifecycleStatusFromServer

/**
 * 从服务器同步生命周期状态，结束后清除同步中标记。
 */
internal suspend fun photoLifecycleSync(
    viewModel: MainViewModel,
    isSyncing: MutableState<Boolean>
) {
    try {
        // 从服务器同步生命周期状态
        viewModel.syncLifecycleStatusFromServer()
    } finally {
        // Kept in finally so the flag clears even when the sync throws or is cancelled.
        isSyncing.value = false
    }
}
