/*
 * Checks that AppConfigPreloadManager fetches the client config only after a sign-in through
 * UserRepository, keeps the result as cachedConfig, and compares version strings part by part.
 */
package com.torvotra.instantprint.util

import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigPreloadManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun clientConfigIsFetchedOnlyWhenSignedInAndGatesOnMinVersion() = runBlocking {
        AppConfigPreloadManager.clear()
        // After clear(), with no sign-in yet in the fresh app storage, preload gives null instead
        // of fetching.
        assertNull(AppConfigPreloadManager.preload(app))

        UserRepository(LocalStorage(app), CoroutineScope(Dispatchers.IO)).login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        val config = AppConfigPreloadManager.preload(app)!!
        // BackendStub always reports its own APP_VERSION, 4.3.20, as min_version.
        assertEquals("4.3.20", config.minVersion)
        assertEquals(config, AppConfigPreloadManager.cachedConfig)

        assertTrue(AppConfigPreloadManager.isVersionAtLeast("4.3.20", config.minVersion))
        assertTrue(AppConfigPreloadManager.isVersionAtLeast("4.10", "4.9"))
        // Parts compare as numbers: 9 < 20 in the third part, so 4.3.9 is older, and 10 > 9 makes
        // 4.10 newer than 4.9. A plain string comparison would get both of these wrong.
        assertFalse(AppConfigPreloadManager.isVersionAtLeast("4.3.9", "4.3.20"))
    }
}
