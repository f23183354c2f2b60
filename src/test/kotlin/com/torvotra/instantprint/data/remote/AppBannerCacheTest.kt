package com.torvotra.instantprint.data.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Banners (J22): fetched from the backend and kept on disk; no screen in the source shows them. */
@RunWith(RobolectricTestRunner::class)
class AppBannerCacheTest {

    @Test
    fun bannersAreFetchedAndKeptForOfflineUse() {
        val app = RuntimeEnvironment.getApplication()
        val banners = runBlocking { AppBannerCache.load(app, force = true) }
        assertEquals(1, banners.size)
        assertTrue(banners.single().imageUrl.endsWith("/oss/banners/1.png")) // not the CDN: no resize rule added
        assertEquals(banners, AppBannerCache.peek())
        assertTrue(File(app.filesDir, "app_banners_cache.json").readText().contains("banners/1.png"))
    }
}
