/*
 * Drives the whole app in Robolectric: it lets the application start, launches the main activity
 * by reflection, pumps the main looper for a while, prints every semantics text found, signs in
 * when a login screen appears and saves a PNG of the decor view. The helpers walk the view tree
 * down to the view holding the Compose semantics owner and then recurse through the unmerged
 * semantics nodes. signIn only sees nodes that exist when it runs, so the looper pumping before it
 * must let the screen settle first.
 */
package com.torvotra.instantprint

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.util.SystemLogFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The program's start (README): Robolectric creates TorvotraApp and launches MainActivity, then this prints the
 * texts on the screen and writes a screenshot to target/screen.png. Not a test of the suite: run it with
 * `mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Prints the last line of the system log file written during app start; readLines throws
        // if that file does not exist.
        println("== ${app.javaClass.simpleName} started; system log: ${SystemLogFile.file(app).readLines().lastOrNull()}")
        // The activity is loaded by name rather than referenced, so this code still compiles and
        // runs when that class is absent from the build.
        val activityClass = runCatching { Class.forName("com.torvotra.instantprint.ui.MainActivity") }.getOrNull()
        if (activityClass == null) {
            println("== MainActivity is not built yet (see README: sources out of the build)")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(activityClass as Class<Activity>).setup().get()
        // Runs the main looper in 100 ms steps for start.seconds seconds (default 5, so 50
        // rounds); the sleep gives background threads real time between rounds.
        repeat(Integer.getInteger("start.seconds", 5) * 10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        println("== on the screen of ${activity.javaClass.simpleName}:")
        screenTexts(activity.window.decorView).forEach { println("  $it") }
        val decor = activity.window.decorView
        // Signed out, the start ends on the login screen: sign in there with the sign-in stand-in's account.
        if (signIn(decor)) {
            repeat(30) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
            println("== signed in as ${BackendStub.ACCOUNT}; on the screen:")
            screenTexts(decor).forEach { println("  $it") }
        }
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the decor view was
        // never laid out.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.screenshot", "target/screen.png")).absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $png")
    }

    /** Types the stand-in account into the login screen, ticks the agreement and taps 登 录; false when no login screen shows. */
    private fun signIn(decor: View): Boolean {
        val root = semanticsRoot(decor) ?: return false
        // Editable fields are found by their SetText action in tree order, so the first is taken
        // as the account field and the second as the password field.
        val fields = nodes(root).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // lastOrNull picks the deepest match: texts includes every descendant's text, so clickable
        // ancestors of the row match too, and in pre-order they come earlier.
        val agree = nodes(root).lastOrNull { "我已阅读并同意《" in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        val login = nodes(root).lastOrNull { "登 录" in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        if (fields.size < 2 || agree == null || login == null) return false
        fields[0].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(BackendStub.ACCOUNT))
        fields[1].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(BackendStub.PASSWORD))
        agree.config[SemanticsActions.OnClick].action?.invoke()
        // Runs the tasks queued by the tick before the login tap, so the login sees the agreement
        // as accepted.
        ShadowLooper.idleMainLooper()
        login.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }

    /**
     * Depth-first search for the first view that hosts a Compose semantics owner; gives null when
     * the tree has none.
     */
    private fun semanticsRoot(view: View): SemanticsNode? = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { semanticsRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Flattens the tree in pre-order, so every node comes before all of its descendants.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun screenTexts(view: View): List<String> = when {
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects a node's plain text, its editable text in brackets and its content description in
     * parentheses, drops blank entries, then does the same for all descendants in pre-order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
}
