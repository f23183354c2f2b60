package com.torvotra.instantprint.jobs

import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.stubs.BackendStub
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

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
        // under GraphicsMode NATIVE the graphics library loads on first use, and loading it first on a worker thread
        // aborts the JVM (its classes are not found there): load it here, on the main thread, with its NIO buffer
        // classes that it looks up on the first copy through a buffer (a worker's first copy aborts the same way)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        // Compose's main dispatcher is one for the JVM: work that the last test's screens posted after its looper was
        // reset (a thumbnail loaded late) was dropped with the queue and leaves the dispatcher waiting for it, holding
        // back every effect of this test's screens; its callback runs that work now and frees it
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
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
            layOut()
            if (done()) return
            Thread.sleep(10)
        }
        // the app's own log tells where a job stopped
        started.lastOrNull()?.get()?.let { a -> runCatching { a.viewModel.logs.value.filter { "扫描完成" !in it.message && "主动探活" !in it.message }.takeLast(60).forEach { println("  log: ${it.message}") } } }
        fail("timed out waiting for: $what")
    }

    /**
     * A phone draws each frame, and drawing measures and places what Compose has recomposed; Robolectric draws no
     * window, so what the app sizes on layout (a canvas, a pager, a list's items) is laid out here.
     */
    private fun layOut() = windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }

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

    /** Taps the last clickable node of the screen that carries [text], once the screen shows it, as a finger does. */
    fun click(view: View, text: String) {
        fun target() = semanticsRoot(view)?.let { root -> nodes(root).lastOrNull { text in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null } }
        if (target() == null) await("\"$text\" on the screen") { target() != null }
        target()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The dialog over the screen (a window of its own, as each Compose dialog is) that shows [text], once it does. */
    fun dialog(text: String): View {
        var found: View? = null
        await("dialog with $text") {
            found = windows().drop(1).lastOrNull { text in screenTexts(it) }
            found != null
        }
        return found!!
    }

    /** Types [values] into the text fields of [view], first to last, once the screen shows them, as a keyboard does. */
    fun type(view: View, vararg values: String) {
        fun fields() = semanticsRoot(view)?.let { root -> nodes(root).filter { it.config.getOrNull(SemanticsActions.SetText) != null } }.orEmpty()
        if (fields().size < values.size) await("${values.size} text fields on the screen") { fields().size >= values.size }
        val fields = fields()
        values.forEachIndexed { i, v -> fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(v)) }
    }

    /** Flips the switch that follows [label] on the screen, once the screen shows it and it can be flipped (a row is disabled while it saves), as a finger does. */
    fun toggle(view: View, label: String) {
        fun switch() = nodes(semanticsRoot(view)!!).let { all -> all.drop(all.indexOfLast { label in texts(it) }) }
            .first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        await("$label switch enabled") { runCatching { switch().config.getOrNull(SemanticsActions.OnClick) != null }.getOrDefault(false) }
        switch().config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The windows on the started activity's display, oldest first: its own, then each dialog, sheet or menu opened over it. */
    fun windows(): List<View> = started.lastOrNull()?.let { Shadow.extract<ShadowWindowManagerImpl>(it.get().windowManager).views }.orEmpty()

    /**
     * Taps (or long-presses) [label], a text or an icon's description, once a window shows it: in the topmost window
     * that does, the innermost clickable node that holds it, as a finger does.
     */
    fun tap(label: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var hit: SemanticsNode? = null
        await("\"$label\" on the screen") {
            hit = windows().asReversed().firstNotNullOfOrNull { w ->
                semanticsRoot(w)?.let { root -> nodes(root).lastOrNull { n -> label in labels(n) && n.config.getOrNull(action) != null } }
            }
            hit != null
        }
        hit!!.config[action].action!!.invoke()
        await("tapped") { true }
    }

    /** Taps (or long-taps) the last item of the topmost window's grid that takes it, once scrolled into view as a finger would. */
    fun tapLastGridItem(long: Boolean = false) {
        fun grid() = windows().asReversed().firstNotNullOf { w -> semanticsRoot(w)?.let { root -> nodes(root).lastOrNull { n ->
            n.config.getOrNull(SemanticsProperties.CollectionInfo)?.let { it.rowCount != 1 && it.columnCount != 1 } == true } } }
        await("a grid with items") { runCatching { grid().children.isNotEmpty() }.getOrDefault(false) }
        grid().config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1_000_000f)
        await("grid scrolled to its end") { grid().config[SemanticsProperties.VerticalScrollAxisRange].let { it.value() >= it.maxValue() } }
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        grid().children.flatMap { nodes(it) }.last { it.config.getOrNull(action) != null }.config[action].action!!.invoke()
    }

    /** On the crop page once it opens: the 1:1 frame, applied once the page has decoded the photo and laid its frame out (off the test's clock). */
    fun cropToSquare() {
        await("crop page") { "1:1" in allTexts() }
        tap("1:1")
        val shown = System.currentTimeMillis()
        await("photo drawn under its frame") { System.currentTimeMillis() - shown > 2_000 }
        tap("应用裁切")
    }

    /** The texts of every window, topmost last. */
    fun allTexts(): List<String> = windows().flatMap { screenTexts(it) }

    /** Whether a window shows [label], as a text or as an icon's description. */
    fun shown(label: String): Boolean = windows().any { w -> semanticsRoot(w)?.let { root -> label in labels(root) } == true }

    private fun labels(node: SemanticsNode): List<String> =
        texts(node) + nodes(node).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Taps the clickable node carrying [text] in the smallest part of the screen that also carries [near] (a photo's row), once the screen shows it. */
    fun click(view: View, text: String, near: String) {
        fun tappable(n: SemanticsNode) = text in texts(n) && n.config.getOrNull(SemanticsActions.OnClick) != null
        fun target() = semanticsRoot(view)?.let { root -> nodes(root).lastOrNull { n -> near in texts(n) && nodes(n).any(::tappable) } }?.let { nodes(it).last(::tappable) }
        if (target() == null) await("\"$text\" near \"$near\" on the screen") { target() != null }
        target()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun webView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    fun semanticsRoot(view: View): SemanticsNode? = composeRoot(view)?.semanticsOwner?.unmergedRootSemanticsNode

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

    /** An album made on the backend stand-in before the app starts, as the web console makes one; its id. */
    fun cloudAlbum(name: String): Int {
        val login = post("$backend/service/api/v1/web/login", """{"account":"${BackendStub.ACCOUNT}","password":"${BackendStub.PASSWORD}"}""")
        val token = Regex("\"token\":\"([^\"]+)\"").find(login)!!.groupValues[1]
        val album = post("$backend/photolive/api/v1/web/albums", """{"name":"$name"}""", token)
        return Regex("\"id\":(\\d+)").find(album)!!.groupValues[1].toInt()
    }

    fun post(url: String, json: String, token: String? = null): String =
        http.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { it.body!!.string() }
}
