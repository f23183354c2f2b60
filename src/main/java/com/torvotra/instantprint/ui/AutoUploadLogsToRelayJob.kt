/*
 * Sends the newest 2000 system log lines to the relay, tagged with reason and timestamp, after
 * appending the same marker locally.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.os.Build
import com.torvotra.instantprint.data.remote.LogRelayUploader
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.SystemLogFile

internal suspend fun MainViewModel.autoUploadLogsToRelayJob(app: Application, reason: String, now: Long) {
    val tail = SystemLogFile.readTail(app, 2000).joinToString("\n")
    // Blank logs send nothing and leave no marker.
    if (tail.isBlank()) return
    val buildMarker = "AUTO_UPLOAD reason=$reason ts=$now"
    SystemLogFile.append(app, buildMarker)
    // The tail predates the marker, so the payload appends the marker itself.
    val ok = LogRelayUploader.upload(
        relaySerial(),
        Build.MODEL.orEmpty(),
        "4.3.20 (101)",
        "LOG_RELAY_20261023_05",
        "BUILD_MARKER=LOG_RELAY_20261023_05\nREASON=$reason\n$tail\n$buildMarker"
    )
    AppLogger.i("自动日志中转: reason=$reason ok=$ok serial=${relaySerial()}")
}
