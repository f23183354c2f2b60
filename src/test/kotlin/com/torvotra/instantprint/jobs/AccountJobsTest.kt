package com.torvotra.instantprint.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.torvotra.instantprint.ui.fetchAlipayAuthUrl
import com.torvotra.instantprint.ui.getRealnameStatus
import com.torvotra.instantprint.ui.initRealnameVerify
import com.torvotra.instantprint.ui.confirmRealnameVerify
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.phoneLogin
import com.torvotra.instantprint.ui.sendSmsCode
import com.torvotra.instantprint.ui.changeAvatar
import com.torvotra.instantprint.ui.screens.AlipayJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Accounts (J1–J7) from the program's start: MainActivity and the view model it makes, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @After
    fun finish() = Jobs.finish()

    private fun signedIn() = Jobs.start().also { c ->
        val vm = c.get().viewModel
        vm.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { vm.currentUser.value != null }
    }

    @Test
    fun j1_passwordLoginOnTheLoginScreenSignsIn() {
        val activity = Jobs.start().get()
        val decor = activity.window.decorView
        Jobs.await("login screen") { "登 录" in Jobs.screenTexts(decor) }
        val fields = Jobs.nodes(Jobs.semanticsRoot(decor)!!).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(BackendStub.ACCOUNT))
        fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(BackendStub.PASSWORD))
        Jobs.click(decor, "我已阅读并同意《")
        Jobs.await("agreement ticked") { true }
        Jobs.click(decor, "登 录")
        Jobs.await("signed in, login screen gone") {
            activity.viewModel.currentUser.value?.account == BackendStub.ACCOUNT && "登 录" !in Jobs.screenTexts(decor)
        }
    }

    @Test
    fun j2_returnToTheForegroundRestoresASessionStoredMeanwhile() {
        // (the restore at the start is MainActivityTest's)
        val controller = Jobs.start()
        val vm = controller.get().viewModel
        Jobs.await("start's restore over, signed out") { !vm.isRestoringSession.value }
        assertNull(vm.currentUser.value)
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            UserRepository(LocalStorage(app), CoroutineScope(Dispatchers.IO)).also { it.initialize(app) }
                .login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        }
        controller.pause().stop().restart().start().resume()
        Jobs.await("session restored on return") { vm.currentUser.value?.account == BackendStub.ACCOUNT }
    }

    @Test
    fun j3_smsCodeLoginSignsInByPhone() {
        val vm = Jobs.start().get().viewModel
        var code: String? = null
        vm.sendSmsCode(BackendStub.PHONE, "login", onSent = { code = it })
        Jobs.await("sms code sent") { code != null }
        vm.phoneLogin(BackendStub.PHONE, code!!)
        Jobs.await("signed in by phone") { vm.currentUser.value?.phone == BackendStub.PHONE }
    }

    @Test
    fun j4_alipayLinkBackIntoMainActivitySignsIn() {
        val controller = Jobs.start()
        val vm = controller.get().viewModel
        var authUrl: String? = null
        vm.fetchAlipayAuthUrl { r -> authUrl = r.getOrThrow() }
        Jobs.await("auth url") { authUrl != null }
        // the browser follows the authorization page to its link back into the app
        val link = Jobs.get(authUrl!!)
        assertTrue(link, link.startsWith("torvotra://alipay?token="))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        Jobs.await("signed in by Alipay") { vm.currentUser.value?.account == BackendStub.ACCOUNT }
    }

    @Test
    fun j5_newAvatarIsUploadedToTheProfile() {
        val vm = signedIn().get().viewModel
        val photo = Jobs.jpegFile(RuntimeEnvironment.getApplication().cacheDir, "avatar_src.jpg", w = 900, h = 600)
        vm.changeAvatar(Uri.fromFile(photo))
        Jobs.await("avatar uploaded") { vm.currentUser.value?.avatarPath.orEmpty().startsWith(Jobs.backend) }
        assertEquals("头像已更新", vm.toastMessage.value)
    }

    @Test
    fun j6_realNameVerificationMarksTheUserVerified() {
        val vm = signedIn().get().viewModel
        var certify: String? = null
        vm.initRealnameVerify("张三", "11010519491231002X") { certify = it.getOrThrow().certify_id }
        Jobs.await("verification started") { certify != null }
        vm.confirmRealnameVerify(certify!!, "张三", "11010519491231002X")
        Jobs.await("user verified") { vm.currentUser.value?.realNameVerified == true }
        var verified: Boolean? = null
        vm.getRealnameStatus { verified = it.getOrThrow().real_name_verified }
        Jobs.await("status read") { verified != null }
        assertEquals(true, verified)
    }

    @Test
    fun j7_membershipBoughtOnTheShowcasePageStaysUnpaid() {
        val decor = signedIn().get().window.decorView
        Jobs.await("main screen") { "作品集" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "作品集")
        Jobs.await("showcase page mounted") { Jobs.webView(decor) != null }
        val webView = Jobs.webView(decor)!!
        (shadowOf(webView).getJavascriptInterface("TorvotraAlipay") as AlipayJsBridge).pay("vip_year")
        Jobs.await("payment result told to the page", 30_000) { shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals("window.__alipayPayResult && window.__alipayPayResult(\"pending\",\"支付未确认，请稍后在订单中查看\")",
            shadowOf(webView).lastEvaluatedJavascript)
    }
}
