package com.torvotra.instantprint.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {

    @Test
    fun keepAliveRunsAsAForegroundServiceUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        BackgroundService.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, started.component?.className)

        val service = Robolectric.buildService(BackgroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        BackgroundService.stop(app)
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

}
