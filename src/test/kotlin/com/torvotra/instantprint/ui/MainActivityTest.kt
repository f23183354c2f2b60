package com.torvotra.instantprint.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The start: MainActivity shows the splash, then the login screen, or with a stored session the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun signedOutStartEndsOnTheLoginScreen() {
        val texts = launchAndRead()
        assertTrue(texts.toString(), "登 录" in texts)
        assertTrue(texts.toString(), "忘记密码？" in texts)
    }

    @Test
    fun storedSessionStartsOnTheMainScreenWithItsThreeTabs() {
        // A session that the backend stand-in issued, stored as a sign-in leaves it.
        val app = RuntimeEnvironment.getApplication()
        val storage = LocalStorage(app)
        runBlocking {
            UserRepository(storage, CoroutineScope(Dispatchers.IO)).also { it.initialize(app) }
                .login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        }
        storage.setAutoLogin(true)
        val texts = launchAndRead()
        assertTrue(texts.toString(), texts.containsAll(listOf("作品集", "打印", "照片直播")))
        assertFalse(texts.toString(), "登 录" in texts)
    }

    /** Launches MainActivity and lets the 2 s splash and the session restore finish. */
    private fun launchAndRead(): List<String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(22) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        return screenTexts(activity.window.decorView)
    }

    private fun screenTexts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
