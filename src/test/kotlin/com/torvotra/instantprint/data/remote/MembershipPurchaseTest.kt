package com.torvotra.instantprint.data.remote

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.ui.screens.AlipayJsBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipPurchaseTest {

    @Test
    fun purchaseFromTheH5PageCreatesAnOrderThatStaysUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            UserRepository(LocalStorage(app), CoroutineScope(Dispatchers.IO)).login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity).also { activity.setContentView(it) }
        AlipayJsBridge(activity, webView).pay("vip_year")

        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(webView).lastEvaluatedJavascript == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertEquals("window.__alipayPayResult && window.__alipayPayResult(\"pending\",\"支付未确认，请稍后在订单中查看\")", script)
    }
}
