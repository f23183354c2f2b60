/*
 * Checks that the Robolectric application is a TorvotraApp and that its start writes the build
 * marker line, with the version, into the system log file.
 */
package com.torvotra.instantprint

import com.torvotra.instantprint.util.SystemLogFile
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TorvotraAppTest {

    @Test
    fun startLeavesItsBuildMarkerInTheSystemLog() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TorvotraApp)
        val log = SystemLogFile.file(app).readText()
        assertTrue(log, log.contains("BUILD_MARKER=USB_DIAG_20261020_0010 version=4.3.20(101)"))
    }
}
