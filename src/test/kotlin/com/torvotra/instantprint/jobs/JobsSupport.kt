package com.torvotra.instantprint.jobs

import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.logout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Job tests' helpers: the program's start (MainActivity), waiting, the screen's texts, the stand-ins over HTTP. */
internal object Jobs {

    /** Launches MainActivity as the program's start does and waits until its view model is made. */
    fun start(): ActivityController<MainActivity> {
        // the phone has 2 GB free (Robolectric's file system reports none)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 1_000_000, 500_000, 500_000)
        // and its ANDROID_ID (Robolectric's is unset)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        forgetApplication()
        // frames follow the looper's clock, so a screen's endless animation (a spinner, a banner's sheen) lets idling end
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("MainActivity's view model") { runCatching { controller.get().viewModel }.isSuccess }
        started += controller
        return controller
    }

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Ends what a test started: logs out (as the profile's 退出登录 does; the saved session would carry over into the
     * next test's start) and closes each activity, which ends its view models' work.
     */
    fun finish() {
        started.forEach { c ->
            c.get().viewModel.logout()
            shadowOf(Looper.getMainLooper()).idle()
            c.pause().stop().destroy()
        }
        started.clear()
        // the frames Compose still asked for run now: one that the next test's reset of the looper dropped would hold back all of its frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        forgetApplication()
    }

    /**
     * A phone has one Application; Robolectric makes one a test, while lifecycle's AndroidViewModelFactory keeps the
     * first it saw in a static and hands it to later tests' view models.
     */
    private fun forgetApplication() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    /** Runs the main looper (its clock 100 ms a round) until [done] holds; IO work runs in real time meanwhile. */
    fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // laid out as a phone's frame does (Robolectric lays out no window it does not mark visible): lists compose their items
            windows().forEach { w -> composeRoots(w).forEach { it.measureAndLayoutForTest() } }
            if (done()) return
            Thread.sleep(10)
        }
        // the app's own log tells where a job stopped
        started.lastOrNull()?.get()?.let { a -> runCatching { a.viewModel.logs.value.filter { "扫描完成" !in it.message && "主动探活" !in it.message }.takeLast(60).forEach { println("  log: ${it.message}") } } }
        fail("timed out waiting for: $what")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenTexts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the last clickable node of the screen that carries [text], as a finger does. */
    fun click(view: View, text: String) =
        nodes(semanticsRoot(view)!!).last { text in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()

    /** Taps the clickable node carrying [text] in the smallest part of the screen that also carries [near] (a photo's row). */
    fun click(view: View, text: String, near: String) {
        fun tappable(n: SemanticsNode) = text in texts(n) && n.config.getOrNull(SemanticsActions.OnClick) != null
        val part = nodes(semanticsRoot(view)!!).last { n -> near in texts(n) && nodes(n).any(::tappable) }
        nodes(part).last(::tappable).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The root of each window on screen, oldest first: the activity's, then its dialogs' and menus' (each a window of its own). */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        return (views as List<View>).toList()
    }

    fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    fun semanticsRoot(view: View): SemanticsNode? = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { semanticsRoot(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }) +
            node.children.flatMap { texts(it) }

    fun jpegBytes(color: Int = 0xFF3366CC.toInt(), w: Int = 64, h: Int = 48): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun jpegFile(dir: File, name: String, color: Int = 0xFF3366CC.toInt(), w: Int = 64, h: Int = 48): File =
        File(dir.apply { mkdirs() }, name).apply { writeBytes(jpegBytes(color, w, h)) }

    val backend: String get() = System.getProperty("torvotra.backend") ?: error("backend stand-in not started")
    val printServer: String get() = System.getProperty("torvotra.printserver") ?: error("PC print server stand-in not started")

    private val http = OkHttpClient.Builder().followRedirects(false).build()

    fun get(url: String, token: String? = null): String =
        http.newCall(Request.Builder().url(url).apply { token?.let { header("Authorization", "Bearer $it") } }.build())
            .execute().use { it.header("Location") ?: it.body!!.string() }

    fun post(url: String, json: String, token: String? = null): String =
        http.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { it.body!!.string() }
}
