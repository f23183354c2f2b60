/*
 * Sets up process-wide crash handling at startup. It installs the crash logger, then wraps the
 * existing default uncaught-exception handler so that one kind of FTP server encoder error is
 * recorded and swallowed instead of being passed on. Finally it appends a build marker line to the
 * system log file.
 */
package com.torvotra.instantprint

import android.app.Application
import android.content.Context
import com.torvotra.instantprint.util.CrashLogger
import com.torvotra.instantprint.util.SystemLogFile
import java.nio.charset.CoderMalfunctionError

/**
 * Torvotra 应用入口
 */
class TorvotraApp : Application() {
    
    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)

        // The previous handler is captured after CrashLogger.install has run, so every other
        // throwable can still be passed on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val isFtpEncoderRace = throwable is CoderMalfunctionError &&
                throwable.stackTrace.any { it.className.contains("org.apache.ftpserver") }

            // A match requires a CoderMalfunctionError whose stack passes through an
            // org.apache.ftpserver class. Returning here means the previous handler is never
            // called for it.
            if (isFtpEncoderRace) {
                try {
                    CrashLogger.recordFatal(this, "FTP_ENCODER_RACE", throwable)
                    return@setDefaultUncaughtExceptionHandler
                } catch (_: Throwable) {
                    // If recording fails, the error is still swallowed rather than handed on.
                    return@setDefaultUncaughtExceptionHandler
                }
            }

            // If no handler existed before, nothing else happens.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        SystemLogFile.append(this, "BUILD_MARKER=USB_DIAG_20261020_0010 version=4.3.20(101)")
    }
}
