/*
 * Runs sendPrintCommand, the print pool's reprint command, with every piece of page state it takes
 * held in one Page object. It checks how a rejected reply is read: the shown message comes from
 * the error body, and the page stays online. It then checks poolErrCode and poolErrMsg on a
 * hand-built 503 response.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.torvotra.instantprint.data.remote.PrintPoolPhoto
import com.torvotra.instantprint.data.remote.PrintPoolProject
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class PrintPoolCommandTest {

    private class Page {
        val online = mutableStateOf(true)
        val projects = mutableStateOf(emptyList<PrintPoolProject>())
        val photos = mutableStateOf(emptyList<PrintPoolPhoto>())
        val syncedAt = mutableStateOf<String?>(null)
        val actionBusy = mutableStateOf(true)
        // Keeps every message set, since the command clears its message before it returns.
        val messages = mutableListOf<String?>()
        /**
         * Delegates to a real state but overrides value: each write is appended to messages, and a
         * read returns the last one written. That way a message the command later clears is still
         * there to assert on.
         */
        val actionMsg = object : MutableState<String?> by mutableStateOf(null) {
            override var value: String?
                get() = messages.lastOrNull()
                set(v) { messages += v }
        }
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pool_test", Context.MODE_PRIVATE)

        /**
         * Every call sends count 2 for project "default", with a fresh Gson and the page's shared
         * preferences.
         */
        suspend fun reprint(token: String, file: String) = sendPrintCommand(
            token, PrintPoolPhoto(filename = file), mutableIntStateOf(2), mutableStateOf("default"), actionMsg,
            mutableStateOf(null), PrintPoolProject(projectId = "default"), mutableStateOf(false), mutableStateOf(null),
            online, projects, prefs, Gson(), photos, mutableStateOf(false), syncedAt, actionBusy,
        )
    }

    @Test
    fun aRejectedCommandTakesCodeAndMessageFromTheErrorBody() = runBlocking {
        val page = Page()
        // "expired" is no token BackendStub ever issued, so its authed check answers HTTP 401 with
        // this message in its envelope.
        page.reprint("expired", "pool_reprint.jpg")
        // HTTP 401: code and message both come from the error body, read one after the other.
        assertTrue("登录已失效，请重新登录" in page.messages)
        // An expired sign-in is not taken as the computer going offline.
        assertTrue(page.online.value)

        val offline = Response.error<Any>(503, """{"code":1301,"msg":"电脑不在线"}""".toResponseBody())
        assertEquals(1301, poolErrCode(offline))
        assertEquals("电脑不在线", offline.poolErrMsg())
    }
}
