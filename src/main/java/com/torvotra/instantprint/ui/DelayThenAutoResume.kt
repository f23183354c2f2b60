/*
 * Waits 1500 ms, then asks the view model to auto-resume uploads after network recovery.
 */
package com.torvotra.instantprint.ui

import kotlinx.coroutines.delay

/** [PhotoLiveViewModel.registerUploadNetworkRecovery] 中网络能力变化后的延迟恢复。 */
internal suspend fun delayThenAutoResume(model: PhotoLiveViewModel) {
    delay(1500)
    model.autoResumeAfterNetworkRecovery()
}
