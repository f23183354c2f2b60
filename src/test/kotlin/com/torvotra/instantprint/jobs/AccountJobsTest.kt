package com.torvotra.instantprint.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.repository.UserRepository
import com.torvotra.instantprint.stubs.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.screens.AlipayJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Runs after every test, so a session saved by one test is not restored at the next test's
     * start.
     */
    @After
    fun finish() = Jobs.finish()

    /**
     * Signs in through the view model rather than the login screen and returns the controller once
     * currentUser is set; j1 uses Jobs.start alone because it tests the login screen itself.
     */
    private fun signedIn(account: String = BackendStub.ACCOUNT, password: String = BackendStub.PASSWORD) = Jobs.start().also { c ->
        val vm = c.get().viewModel
        vm.login(account, password)
        Jobs.await("signed in") { vm.currentUser.value != null }
    }

    /**
     * The eight-digit range keeps the suffix free of leading zeros, so the number always has
     * eleven digits, e.g. 139 followed by 12345678 gives 13912345678.
     */
    private fun newPhone() = "139" + (10_000_000..99_999_999).random()

    /** The code that the backend stand-in texts to [phone]. */
    private fun smsCode(phone: String) =
        Regex("\"dev_code\":\"(\\d+)\"").find(Jobs.post("${Jobs.backend}/service/api/v1/web/sms/send", """{"phone":"$phone"}"""))!!.groupValues[1]

    /** A new account, registered by phone, that a test may change or delete; its name is its phone, its password pass1234. */
    private fun registered(): String = newPhone().also { phone ->
        Jobs.post("${Jobs.backend}/service/api/v1/web/register",
            """{"name":"$phone","phone":"$phone","password":"pass1234","sms_code":"${smsCode(phone)}"}""")
    }

    /**
     * What the captcha image served last shows, read as a user reads the image: from the backend stand-in itself,
     * which runs outside Robolectric's sandbox (the sandbox has a copy of its class of its own).
     */
    private fun lastCaptcha(): String {
        // The system class loader yields the class that runs outside the sandbox; the sandbox's
        // own copy of the class has separate static state.
        val stub = ClassLoader.getSystemClassLoader().loadClass(BackendStub::class.java.name)
        // Reads the private static captchas map by reflection; its values are the texts that the
        // served images show.
        val captchas = stub.getDeclaredField("captchas").apply { isAccessible = true }.get(null) as Map<*, *>
        // The last value in the map's iteration order is taken as the newest; with no captcha
        // served yet, last throws NoSuchElementException, which j5's wait turns into not-yet with
        // runCatching.
        return captchas.values.last() as String
    }

    /** 我的 → (the H5 drawer does not load here, so the native page) → 账号与安全. */
    private fun openAccountPage(decor: View) {
        // Each click waits for a text of the page it leads to before the next click, so no click
        // lands on the page being left.
        Jobs.click(decor, "我的")
        Jobs.await("profile page") { "账号与安全" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "账号与安全")
        Jobs.await("账号与安全 page") { "注销账号" in Jobs.screenTexts(decor) }
    }

    @Test
    fun j1_passwordLoginOnTheLoginScreenSignsIn() {
        // No sign-in beforehand, so the first screen is the login screen.
        val activity = Jobs.start().get()
        val decor = activity.window.decorView
        Jobs.await("login screen") { "登 录" in Jobs.screenTexts(decor) }
        // Jobs.type fills the text fields in order, here account and then password.
        Jobs.type(decor, BackendStub.ACCOUNT, "wrong-password")
        // The agreement line is hit by the start of its text; await { true } runs the looper one
        // 100 ms round so the tick is recomposed before 登 录 is clicked.
        Jobs.click(decor, "我已阅读并同意《")
        Jobs.await("agreement ticked") { true }
        Jobs.click(decor, "登 录")
        // Waiting for the refusal to vanish as well means any refusal seen after the second login
        // is a new one.
        Jobs.await("refusal shown") { "账号或密码错误" in Jobs.screenTexts(decor) }
        Jobs.await("refusal gone") { "账号或密码错误" !in Jobs.screenTexts(decor) }

        Jobs.type(decor, BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.click(decor, "登 录")
        // Checked on every polling round, because a message that shows and vanishes between two
        // rounds would escape a single check at the end.
        var refusalAgain = false
        Jobs.await("signed in, login screen gone") {
            refusalAgain = refusalAgain || "账号或密码错误" in Jobs.screenTexts(decor)
            // Both must hold: the view model has the expected account and the login button's text
            // is gone from the screen.
            activity.viewModel.currentUser.value?.account == BackendStub.ACCOUNT && "登 录" !in Jobs.screenTexts(decor)
        }
        assertFalse("the earlier refusal is shown again", refusalAgain)
    }

    @Test
    fun j2_returnToTheForegroundRestoresASessionStoredMeanwhile() {
        // (the restore at the start is MainActivityTest's)
        val controller = Jobs.start()
        val vm = controller.get().viewModel
        // The restore at start must be over first, so a sign-in seen later comes from the return
        // to the foreground.
        Jobs.await("start's restore over, signed out") { !vm.isRestoringSession.value }
        assertNull(vm.currentUser.value)
        val app = RuntimeEnvironment.getApplication()
        // A separate UserRepository signs in and stores the session without the running view model
        // knowing; getOrThrow fails the test if that login fails.
        runBlocking {
            UserRepository(LocalStorage(app), CoroutineScope(Dispatchers.IO)).also { it.initialize(app) }
                .login(BackendStub.ACCOUNT, BackendStub.PASSWORD).getOrThrow()
        }
        // Takes the activity to the background and back; the restore under test runs on this
        // return.
        controller.pause().stop().restart().start().resume()
        Jobs.await("session restored on return") { vm.currentUser.value?.account == BackendStub.ACCOUNT }
    }

    @Test
    fun j3_smsCodeLoginSignsInByPhoneAndANewPhoneIsBoundOnTheAccountPage() {
        // A fresh account, because this test binds a new phone to it.
        val phone = registered()
        val activity = Jobs.start().get()
        val vm = activity.viewModel
        val decor = activity.window.decorView
        Jobs.await("login screen") { "验证码登录" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "我已阅读并同意《")
        Jobs.click(decor, "验证码登录")
        // The SMS login form is a dialog window of its own, found by a text it shows; later typing
        // and clicks target that window.
        val form = Jobs.dialog("获取验证码")
        // The captcha image loads asynchronously, so lastCaptcha is read only once the placeholder
        // text is gone.
        Jobs.await("captcha loaded") { "点击加载" !in Jobs.screenTexts(form) }
        Jobs.type(form, phone, lastCaptcha(), "000000")
        Jobs.click(form, "登录")
        Jobs.await("refusal shown over the form") { "短信验证码错误或已过期" in Jobs.screenTexts(form) }
        // Asks for a real code; the form fills it in itself, as its message says, so nothing is
        // typed before the next login.
        Jobs.click(form, "获取验证码")
        Jobs.await("code sent and filled in") { "验证码已发送（开发模式，已自动填入）" in Jobs.allTexts() }
        Jobs.click(form, "登录")
        // allTexts covers every window, so this also waits for the SMS form's dialog to close.
        Jobs.await("signed in by phone, login screen gone") { vm.currentUser.value?.phone == phone && "验证码登录" !in Jobs.allTexts() }

        openAccountPage(decor)
        Jobs.click(decor, "手机号")
        val bind = Jobs.dialog("确认修改")
        val newPhone = newPhone()
        // Only the phone is typed first, since the code is sent to the number in the field.
        Jobs.type(bind, newPhone)
        Jobs.click(bind, "获取验证码")
        Jobs.await("code sent") { "验证码已发送，请查收短信" in Jobs.screenTexts(bind) }
        // smsCode sends another code to the new number and reads it from its own request's reply;
        // both fields are typed again, phone first.
        Jobs.type(bind, newPhone, smsCode(newPhone))
        Jobs.click(bind, "确认修改")
        Jobs.await("new phone shown on the account page") { newPhone in Jobs.screenTexts(decor) }
    }

    @Test
    fun j4_alipayLinkBackIntoMainActivitySignsIn() {
        val controller = Jobs.start()
        val vm = controller.get().viewModel
        val decor = controller.get().window.decorView
        Jobs.await("login screen") { "登 录" in Jobs.screenTexts(decor) }
        // a link back whose token is no longer valid is refused on the login screen
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("torvotra://alipay?token=expired")))
        Jobs.await("refusal shown") { "登录失败" in Jobs.screenTexts(decor) }
        // a link back from a cancelled authorisation: its message is drawn over the login screen
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("torvotra://alipay?error=denied")))
        // indexOf gives -1 for a missing text, so the check holds only when the cancel message is
        // present and comes after 登 录 in tree order, e.g. 登 录 at 3 and the message at 7.
        Jobs.await("cancel shown over the login screen") { Jobs.screenTexts(decor).let { it.indexOf("您已取消支付宝授权") > it.indexOf("登 录") } }

        // 支付宝登录 opens the authorisation page, which the browser follows to its link back into the app
        Jobs.click(decor, "我已阅读并同意《")
        Jobs.click(decor, "支付宝登录")
        var page: Intent? = null
        // Each round takes the next activity started, until one with ACTION_VIEW, the browser's
        // intent, appears.
        Jobs.await("authorisation page opened") { page = shadowOf(controller.get()).nextStartedActivity; page?.action == Intent.ACTION_VIEW }
        val authUrl = page!!.dataString!!
        assertTrue(authUrl, authUrl.startsWith("${Jobs.backend}/service/api/v1/web/alipay-login/authorize"))
        // Jobs.get does not follow redirects and returns the Location header when there is one, so
        // this is the link back into the app, as the browser would follow it.
        val link = Jobs.get(authUrl)
        assertTrue(link, link.startsWith("torvotra://alipay?token="))
        // Delivered as a new intent to the running activity, as the system does when the link back
        // opens the app.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        Jobs.await("signed in by Alipay") { vm.currentUser.value?.account == BackendStub.ACCOUNT }
    }

    @Test
    fun j5_avatarAndNicknameAreChangedAndTheAccountDeletedOnTheAccountPage() {
        // A fresh account, because this test deletes it.
        val account = registered()
        val activity = signedIn(account, "pass1234").get()
        val vm = activity.viewModel
        val decor = activity.window.decorView
        openAccountPage(decor)

        // 头像: the system image picker answers with a photo
        Jobs.click(decor, "头像")
        // Drains the activities started for a result until the image picker's; first throws if the
        // queue runs out without one.
        val pick = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        // A 900×600 JPEG written to the cache directory is handed back as the picker's result.
        val photo = Jobs.jpegFile(RuntimeEnvironment.getApplication().cacheDir, "avatar_src.jpg", w = 900, h = 600)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Jobs.await("avatar uploaded") { "头像已更新" in Jobs.screenTexts(decor) }
        assertTrue(vm.currentUser.value?.avatarPath.orEmpty().startsWith(Jobs.backend))

        // 昵称, kept over logging out and in again
        Jobs.click(decor, "昵称")
        val nickname = Jobs.dialog("修改昵称")
        Jobs.type(nickname, "小考拉")
        Jobs.click(nickname, "保存")
        Jobs.await("nickname shown") { "小考拉" in Jobs.screenTexts(decor) }
        // Logging out and in again makes the account page show the nickname as loaded on the new
        // sign-in.
        Jobs.click(decor, "退出登录")
        Jobs.click(Jobs.dialog("确定退出当前账号？"), "退出")
        Jobs.await("signed out") { vm.currentUser.value == null }
        vm.login(account, "pass1234")
        Jobs.await("signed in again") { vm.currentUser.value != null }
        openAccountPage(decor)
        assertTrue("小考拉" in Jobs.screenTexts(decor))

        // 注销账号: captcha, SMS code, name, statement and password
        Jobs.click(decor, "注销账号")
        val delete = Jobs.dialog("确认注销")
        Jobs.await("captcha loaded") { "点击加载" !in Jobs.screenTexts(delete) }
        // a wrong captcha: its refusal stays shown over the fresh captcha
        val refused = lastCaptcha()
        // A captcha that cannot match: 0000, or 1111 when the served one is 0000. Fields: name,
        // statement, captcha.
        Jobs.type(delete, account, "我确认注销这个账号", if (refused == "0000") "1111" else "0000")
        Jobs.click(delete, "获取验证码")
        Jobs.await("fresh captcha loaded") { runCatching { lastCaptcha() }.getOrNull().let { it != null && it != refused } && "请输入图形验证码" in Jobs.screenTexts(delete) }
        assertTrue("图形验证码错误" in Jobs.screenTexts(delete))
        val captcha = lastCaptcha()
        Jobs.type(delete, account, "我确认注销这个账号", captcha)
        Jobs.click(delete, "获取验证码")
        var sms: String? = null
        Jobs.await("SMS code sent") {
            // The dialog shows the test code in its message, and the regex takes its digits.
            sms = Jobs.screenTexts(delete).firstNotNullOfOrNull { Regex("验证码已发送（测试码：(\\d+)）").find(it)?.groupValues?.get(1) }
            sms != null
        }
        // All five fields in order: name, statement, captcha, SMS code and password.
        Jobs.type(delete, account, "我确认注销这个账号", captcha, sms!!, "pass1234")
        Jobs.click(delete, "确认注销")
        Jobs.await("account deleted, signed out") { vm.currentUser.value == null }
        assertTrue(Jobs.post("${Jobs.backend}/service/api/v1/web/login", """{"account":"$account","password":"pass1234"}""").contains("账号或密码错误"))
    }

    @Test
    fun j6_realNameVerificationMarksTheUserVerified() {
        // A fresh account, so the profile starts out unverified.
        val activity = signedIn(registered(), "pass1234").get()
        val decor = activity.window.decorView
        Jobs.click(decor, "我的")
        Jobs.await("profile page") { "未认证" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "实名认证")
        val dialog = Jobs.dialog("开始认证")
        // The first ID number is refused in the dialog; the second differs only in its last
        // character and passes.
        Jobs.type(dialog, "张三", "11010519491231002A")
        Jobs.click(dialog, "开始认证")
        Jobs.await("refusal shown in the dialog") { "请输入正确的18位身份证号" in Jobs.screenTexts(dialog) }
        Jobs.type(dialog, "张三", "11010519491231002X")
        Jobs.click(dialog, "开始认证")
        // The dialog offers 已完成认证 once the verification page is open; clicking it makes the app
        // mark the user verified.
        Jobs.await("verification page opened") { "已完成认证" in Jobs.screenTexts(dialog) }
        Jobs.click(dialog, "已完成认证")
        Jobs.await("user verified") { "实名认证成功" in Jobs.screenTexts(decor) && "已认证" in Jobs.screenTexts(decor) }
    }

    @Test
    fun j7_membershipBoughtOnTheShowcasePageStaysUnpaid() {
        val decor = signedIn().get().window.decorView
        Jobs.await("main screen") { "作品集" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "作品集")
        // The showcase page hosts a WebView, which appears in the view tree only once the page is
        // mounted.
        Jobs.await("showcase page mounted") { Jobs.webView(decor) != null }
        val webView = Jobs.webView(decor)!!
        (shadowOf(webView).getJavascriptInterface("TorvotraAlipay") as AlipayJsBridge).pay("vip_year")
        // pay is called on the bridge as the page would call it; up to 30 s is allowed for the app
        // to evaluate its answer in the page.
        Jobs.await("payment result told to the page", 30_000) { shadowOf(webView).lastEvaluatedJavascript != null }
        // The exact script shows a pending result with its message, since the payment is never
        // confirmed.
        assertEquals("window.__alipayPayResult && window.__alipayPayResult(\"pending\",\"支付未确认，请稍后在订单中查看\")",
            shadowOf(webView).lastEvaluatedJavascript)
    }
}
