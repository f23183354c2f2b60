/*
 * Toggle jobs run strictly one after another, each waiting on the job passed as previous before
 * touching the FTP server.
 */
package com.torvotra.instantprint.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** [applyFtpCameraSelection] 的挂起实现：等上一作业及（启用时）USB 拆除完毕，再在 IO 线程启停 FTP 相机服务器，最后还原实时 USB 相机。 */
internal suspend fun MainViewModel.applyFtpCameraSelectionJob(previous: Job?, enabled: Boolean, usbTeardown: Job?) {
    previous?.join()
    // Only enabling waits for USB teardown; stopping the server does not.
    if (enabled) usbTeardown?.join()
    withContext(Dispatchers.IO) {
        // 若期间又被切走了，就不要再下发了。
        if (_ftpCameraEnabled.value != enabled) return@withContext
        if (enabled) startFtpCameraServer() else stopFtpCameraServer()
    }
    restoreLiveUsbCamera(getLastActivity())
}
