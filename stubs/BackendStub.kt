package com.torvotra.instantprint.stubs

import com.google.gson.JsonObject
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/**
 * Stand-in for the app's backends (not part of the app): one small HTTP server on 127.0.0.1 that does their work in
 * memory. The app's BackendHost sends each fixed address to a path prefix here: /service (accounts: WebAuthApi),
 * /photolive (albums, photos, uploads, print tasks, print settings, print pool, banners: PhotoLiveApi),
 * /photoservice (AlbumManageApi), /print-service (CloudRetouchApi), /gateway (CloudRetouchDirectApi), /relay
 * (LogRelayUploader), /update (update manifest and APK; POST /update/publish puts out a newer release), /time (the
 * Date header of the time check), /feishu (a chat-bot webhook that keeps what is posted to it), /photo-album (the album
 * edit page, whose 照片分类 tab adds a category, and the account page of 相册修改, in their plainest form); /oss is the object
 * storage that presigned URLs point at (single PUT and multipart parts). Replies use the `{code, msg, data}`
 * envelope, code 0 on success. Sign-in is a plain stand-in with one account, [ACCOUNT] / [PASSWORD]; more can be
 * registered by phone (SMS codes come back as dev_code). Payment answers unpaid; Alipay sign-in signs in that one
 * account. The "retouch" of a cloud retouch task returns the original image; each account's retouch balance (its
 * starting pack) goes down by one with each one submitted. The PC on the cloud side is [PrintServerStub]: it is online
 * with its print settings and templates reported, takes each cloud print task one step further (downloading,
 * composing, printing, done) at each status poll, failing one whose photo it cannot decode, and its photo
 * list is the print pool that print-view shows and its commands act on.
 */
object BackendStub {
    const val ACCOUNT = "demo"
    const val PASSWORD = "demo1234"
    const val PHONE = "13800000000"
    private const val APP_VERSION = "4.3.20"
    private const val APP_VERSION_CODE = 101
    private const val QUOTA = 10L * 1024 * 1024 * 1024
    private const val MULTIPART_THRESHOLD = 8L * 1024 * 1024
    private const val PART_SIZE = 5L * 1024 * 1024
    private const val POOL_PROJECT = "default"
    private val TASK_STEPS = listOf("created", "downloading", "composing", "printing", "done")

    lateinit var base: String
        private set

    private class Account(var account: String, var password: String, var name: String, var phone: String) {
        var avatarUrl = ""
        var realName: String? = null
        var idCard: String? = null
        var verifiedAt: String? = null
        var alipayBound = false
        val retouchLeft = mutableMapOf("quick" to 20, "premium" to 10)
    }

    private class Album(val id: Int, val owner: String, val shareCode: String) {
        val fields = linkedMapOf<String, Any?>(
            "id" to id, "name" to "", "subtitle" to "", "description" to "", "event_date" to null, "location" to "",
            "cover_url" to "", "background_url" to "", "status" to "active", "visibility" to "login",
            "manual_retouch_enabled" to 0, "is_category_enabled" to 0, "show_watermark" to 0, "ai_pick_enabled" to 0,
            "cloud_retouch_enabled" to 0, "cloud_retouch_mode" to "quick", "cloud_retouch_preset" to "natural",
            "cloud_retouch_params" to "", "share_title" to "", "share_desc" to "", "share_icon_url" to "",
            "watermark_url" to "", "watermark_pos" to "se", "watermark_pad" to 0, "watermark_size" to 15,
            "watermark_dx" to 0, "watermark_dy" to 0, "watermark_opacity" to 100,
        )
        val categories = mutableListOf<Map<String, Any?>>()
        var revision = 1
    }

    private class Photo(
        val id: Long, val albumId: Int, val objectKey: String, val filename: String, val originalName: String,
        val url: String, val size: Long, val width: Int, val height: Int, val takenAt: String?, val crc64: String?,
    ) {
        val createdAt: String = now()
        var status = "active"
        var retouchStatus = "none"
        var categoryId: Int? = null
        var isCover = 0
        val originalPhotoId = 0L // the stand-in makes no retouched versions of photos
    }

    private class Blob(val bytes: ByteArray, val type: String)
    private class Upload(val key: String, val type: String, val parts: MutableMap<Int, Pair<String, ByteArray>> = sortedMapOf())
    private class Task(val id: Long, val owner: String, val albumId: Int, val objectKey: String, val url: String, val count: Int,
                       val filename: String, val photoId: Long?) {
        val createdAt: String = now()
        var status = "created"
        var error: String? = null
    }
    private class RetouchTask(val owner: String, val objectKey: String) { var polls = 0 }

    private val lock = Any()
    private val accounts = mutableListOf(Account(ACCOUNT, PASSWORD, "演示账号", PHONE))
    private val tokens = mutableMapOf<String, String>()
    private val captchas = mutableMapOf<String, String>()
    private val smsCodes = mutableMapOf<String, String>()
    private val alipayCodes = mutableMapOf<String, String>()
    private val certifies = mutableMapOf<String, String>()
    private val orders = mutableMapOf<String, Map<String, Any?>>()
    private val albums = sortedMapOf<Int, Album>()
    private val photos = sortedMapOf<Long, Photo>()
    private val objects = mutableMapOf<String, Blob>()
    private val presigned = mutableMapOf<String, Int?>()
    private val uploads = mutableMapOf<String, Upload>()
    private val tasks = sortedMapOf<Long, Task>()
    private val retouchTasks = mutableMapOf<String, RetouchTask>()
    private val printSettings = mutableMapOf<String, MutableMap<String, Any?>>()
    private val banners = mutableListOf<Map<String, Any?>>()
    private val presets = mutableListOf<Map<String, Any?>>()
    private val relayLogs = mutableListOf<String>()
    private val notices = mutableListOf<String>()
    @Volatile private var release = Triple(APP_VERSION, APP_VERSION_CODE, ByteArray(0))
    private var nextId = 1000L

    fun start(): String {
        val server = StubHttp.serve("backend-stub", ::handle)
        base = "http://127.0.0.1:${server.address.port}"
        seed()
        return base
    }

    /** What the web console and the release pipeline would have put there: presets, a banner, the current release. */
    private fun seed() {
        objects["banners/1.png"] = Blob(StubHttp.png(800, 300, Color(0xFFE0B2.toInt()), "考拉云传"), "image/png")
        banners += mapOf("id" to 1, "title" to "考拉云传", "subtitle" to "", "image_url" to "$base/oss/banners/1.png",
            "link_url" to null, "sort_order" to 1)
        presets += mapOf("id" to 1, "mode" to "quick", "name" to "自然", "params" to mapOf("preset" to "natural", "smooth" to 30), "updated_at" to now())
        presets += mapOf("id" to 2, "mode" to "quick", "name" to "清透", "params" to mapOf("preset" to "clear", "smooth" to 40), "updated_at" to now())
        presets += mapOf("id" to 3, "mode" to "pro", "name" to "人像精修", "params" to mapOf("preset" to "portrait", "smooth" to 50), "updated_at" to now())
        release = Triple(APP_VERSION, APP_VERSION_CODE, apk(APP_VERSION))
    }

    private fun apk(version: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in.txt"))
            zip.write("stand-in APK of version $version".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private fun handle(ex: com.sun.net.httpserver.HttpExchange) {
        val full = ex.requestURI.path
        val prefix = full.removePrefix("/").substringBefore('/')
        val call = StubCall(ex, full.removePrefix("/$prefix"))
        when (prefix) {
            "oss" -> oss(call)
            "time" -> StubHttp.send(ex, 200, "text/plain", "ok".toByteArray())
            "update" -> update(call)
            else -> {
                val page = synchronized(lock) { page(prefix, call) }
                if (page != null) return StubHttp.send(ex, page.first, "text/html; charset=utf-8", page.second.toByteArray(), page.third)
                val (status, body) = synchronized(lock) {
                    try {
                        api(call)
                    } catch (e: Fail) {
                        e.status to envelope(e.code, e.message ?: "请求失败", null)
                    }
                }
                StubHttp.sendJson(ex, status, body)
            }
        }
    }

    private class Fail(val code: Int, msg: String, val status: Int = 200) : Exception(msg)

    private fun envelope(code: Int, msg: String, data: Any?) =
        mapOf("code" to code, "msg" to msg, "data" to data, "request_id" to UUID.randomUUID().toString())

    private fun ok(data: Any?) = 200 to envelope(0, "success", data)

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

    private fun md5(bytes: ByteArray) = "\"" + MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) } + "\""

    // ---- accounts ----

    private fun token(acc: Account): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val exp = System.currentTimeMillis() / 1000 + 7 * 86400
        // The header names HS256, but the third segment is random hex and not the HMAC signature a
        // JWT of that kind carries. The exp claim is also never read here: a token stays valid in
        // tokens until its account is deleted.
        val t = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString("""{"sub":"${acc.account}","exp":$exp}""".toByteArray()) + "." +
            UUID.randomUUID().toString().replace("-", "")
        tokens[t] = acc.account
        return t
    }

    private fun authed(call: StubCall): Account {
        val t = call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val name = tokens[t] ?: throw Fail(401, "登录已失效，请重新登录", 401)
        return accounts.first { it.account == name }
    }

    private fun userInfo(acc: Account, token: String?) = mapOf(
        "token" to token, "account" to acc.account, "name" to acc.name, "phone" to acc.phone,
        "permission_level" to "user", "membership_status" to "普通会员", "expire_date" to null,
        "avatar_url" to acc.avatarUrl, "is_alipay_bound" to acc.alipayBound, "is_admin" to false,
        "real_name_verified" to (acc.verifiedAt != null),
    )

    private fun checkSms(phone: String?, code: String?) {
        if (phone.isNullOrBlank() || code.isNullOrBlank() || smsCodes[phone] != code) throw Fail(400, "短信验证码错误或已过期")
        smsCodes.remove(phone)
    }

    private fun checkCaptcha(id: String?, code: String?) {
        if (id.isNullOrBlank()) return
        val want = captchas.remove(id)
        if (want == null || !want.equals(code?.trim(), ignoreCase = true)) throw Fail(400, "图形验证码错误")
    }

    private fun newAccount(name: String?, phone: String?, password: String?): Account {
        if (phone.isNullOrBlank() || password.isNullOrBlank()) throw Fail(400, "手机号和密码不能为空")
        if (accounts.any { it.phone == phone }) throw Fail(409, "该手机号已注册")
        val account = name?.takeIf { it.isNotBlank() } ?: phone
        if (accounts.any { it.account == account }) throw Fail(409, "账号已存在")
        return Account(account, password, account, phone).also { accounts += it }
    }

    private fun bytesInfo(n: Long) = mapOf("bytes" to n, "kb" to n / 1024.0, "mb" to n / 1048576.0, "gb" to n / 1073741824.0,
        "human" to if (n >= 1073741824) "%.2f GB".format(n / 1073741824.0) else "%.2f MB".format(n / 1048576.0))

    private fun mask(s: String, keepStart: Int, keepEnd: Int) =
        if (s.length <= keepStart + keepEnd) s else s.take(keepStart) + "*".repeat(s.length - keepStart - keepEnd) + s.takeLast(keepEnd)

    private fun realname(acc: Account) = mapOf("real_name_verified" to (acc.verifiedAt != null),
        "real_name_masked" to acc.realName?.let { mask(it, 1, 0) }, "id_card_masked" to acc.idCard?.let { mask(it, 3, 4) },
        "verified_at" to acc.verifiedAt)

    // ---- pages (share links, the stand-in Alipay authorisation page) ----

    private fun page(prefix: String, call: StubCall): Triple<Int, String, Map<String, String>>? {
        val p = call.path
        if (prefix == "service" && p == "/api/v1/web/alipay-login/authorize") {
            val acc = accounts.first()
            acc.alipayBound = true
            val code = UUID.randomUUID().toString().replace("-", "")
            alipayCodes[code] = acc.account
            return Triple(302, "", mapOf("Location" to "torvotra://alipay?token=${token(acc)}&auth_code=$code"))
        }
        if (prefix == "photo-album" && call.method == "GET") return when (p) {
            // the album edit page and the account page in their plainest form: the tab switch and the bridge calls
            // that the app's dialog drives, and the account that its login-state injection leaves in localStorage
            "/album-edit.html" -> Triple(200, "<!doctype html><html data-edit-tab=\"home\"><head><meta charset=\"utf-8\">" +
                "<title>相册修改</title><script>function switchPage(t){document.documentElement.setAttribute('data-edit-tab',t)}</script>" +
                "</head><body><h1>相册修改</h1><p><a href=\"javascript:switchPage('info')\">相册信息</a> " +
                "<a href=\"javascript:switchPage('category')\">照片分类</a> " +
                "<a href=\"javascript:AndroidEdit.openCloudRetouch()\">青桉云修</a> <a href=\"javascript:AndroidEdit.exitEdit()\">完成</a></p>" +
                // 照片分类: the form adds a category to the album of the page's ?id= with the injected login token
                "<form id=\"category\" onsubmit=\"return addCategory(this)\"><input name=\"category_name\" placeholder=\"分类名称\"> " +
                "<button>添加分类</button> <output name=\"msg\"></output></form><style>#category{display:none}" +
                "[data-edit-tab=category] #category{display:block}</style><script>function addCategory(f){" +
                "fetch('../photolive/api/v1/web/albums/'+new URLSearchParams(location.search).get('id')+'/categories',{method:'POST'," +
                "headers:{'Content-Type':'application/json','Authorization':'Bearer '+localStorage.getItem('torvotra_token')}," +
                "body:JSON.stringify({name:f.category_name.value})}).then(function(r){return r.json()})" +
                ".then(function(j){f.msg.value=j.code==0?'已添加':j.msg});return false}</script></body></html>", emptyMap())
            "/account.html" -> Triple(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>青桉云修</title></head>" +
                "<body><h1>青桉云修</h1><p id=\"who\"></p><script>document.getElementById('who').textContent=" +
                "localStorage.getItem('torvotra_account')||'未登录'</script></body></html>", emptyMap())
            else -> Triple(404, "<p>页面不存在</p>", emptyMap())
        }
        if (prefix != "photolive" || call.method != "GET") return null
        val album = Regex("/koalalive/(\\w+)").matchEntire(p)?.let { m -> albums.values.firstOrNull { it.shareCode == m.groupValues[1] } }
            ?: Regex("/album/(\\d+)").matchEntire(p)?.let { albums[it.groupValues[1].toInt()] }
            ?: return if (p.startsWith("/koalalive/") || p.startsWith("/album/")) Triple(404, "<p>相册不存在</p>", emptyMap()) else null
        val imgs = photos.values.filter { it.albumId == album.id && it.status == "active" }.joinToString("") { "<img src=\"${it.url}\" width=\"240\">" }
        return Triple(200, "<html><body><h1>${album.fields["name"]}</h1>$imgs</body></html>", emptyMap())
    }

    // ---- JSON API ----

    private fun api(call: StubCall): Pair<Int, Any?> {
        val m = call.method
        val p = call.path
        fun match(method: String, pattern: String): MatchResult? =
            if (m == method) Regex(pattern).matchEntire(p) else null
        match("GET", "/api/v1/web/captcha")?.let {
            val id = UUID.randomUUID().toString()
            val code = (1..4).map { ('0'..'9').random() }.joinToString("")
            captchas[id] = code
            return ok(mapOf("captcha_id" to id, "image" to "data:image/png;base64," +
                Base64.getEncoder().encodeToString(StubHttp.png(120, 40, Color.WHITE, code))))
        }
        match("GET", "/api/v1/web/alipay-login/url")?.let {
            return ok(mapOf("auth_url" to "$base/service/api/v1/web/alipay-login/authorize?client=${call.query["client"].orEmpty()}",
                "auth_info" to "apiname=com.alipay.account.auth&app_id=stand-in&target_id=${UUID.randomUUID()}"))
        }
        match("GET", "/api/v1/web/alipay-login/code")?.let {
            val name = alipayCodes.remove(call.query["auth_code"].orEmpty()) ?: throw Fail(400, "支付宝授权码无效")
            val acc = accounts.first { it.account == name }
            val t = token(acc)
            return ok(userInfo(acc, t) + mapOf("auth_token" to t, "temp_token" to t))
        }
        match("POST", "/api/v1/web/login")?.let {
            val id = call.str("account").orEmpty()
            val acc = accounts.firstOrNull { it.account == id || it.phone == id }
            if (acc == null || acc.password != call.str("password")) throw Fail(401, "账号或密码错误", 401)
            return ok(userInfo(acc, token(acc)))
        }
        match("GET", "/api/v1/web/me")?.let { return ok(userInfo(authed(call), null)) }
        match("POST", "/api/v1/web/token/refresh")?.let { val acc = authed(call); return ok(userInfo(acc, token(acc))) }
        match("POST", "/api/v1/web/register")?.let {
            checkSms(call.str("phone"), call.str("sms_code"))
            val acc = newAccount(call.str("name"), call.str("phone"), call.str("password"))
            return ok(userInfo(acc, token(acc)))
        }
        match("POST", "/api/v1/web/change-password")?.let {
            val newPassword = call.str("new_password")
            if (newPassword.isNullOrBlank() || newPassword.length < 6) throw Fail(400, "新密码至少 6 位")
            val acc = runCatching { authed(call) }.getOrNull()
            val old = call.str("old_password")
            val target = if (acc != null && !old.isNullOrBlank()) {
                if (acc.password != old) throw Fail(400, "原密码错误")
                acc
            } else {
                checkSms(call.str("phone"), call.str("sms_code"))
                accounts.firstOrNull { it.phone == call.str("phone") } ?: throw Fail(404, "该手机号未注册")
            }
            target.password = newPassword
            return ok(mapOf("changed" to true))
        }
        match("POST", "/api/v1/web/sms/send")?.let {
            val phone = call.str("phone").orEmpty()
            if (!Regex("1\\d{10}").matches(phone)) throw Fail(400, "手机号格式不正确")
            checkCaptcha(call.str("captcha_id"), call.str("captcha_code"))
            val code = (1..6).map { ('0'..'9').random() }.joinToString("")
            smsCodes[phone] = code
            return ok(mapOf("expire_seconds" to 300, "dev_code" to code))
        }
        match("POST", "/api/v1/web/phone/login")?.let {
            val phone = call.str("phone")
            val acc = accounts.firstOrNull { it.phone == phone } ?: throw Fail(404, "该手机号未注册")
            if (!call.str("sms_code").isNullOrBlank()) checkSms(phone, call.str("sms_code"))
            else if (acc.password != call.str("password")) throw Fail(401, "账号或密码错误")
            return ok(userInfo(acc, token(acc)))
        }
        match("POST", "/api/v1/web/phone/register")?.let {
            checkSms(call.str("phone"), call.str("sms_code"))
            val acc = newAccount(call.str("name"), call.str("phone"), call.str("password"))
            return ok(userInfo(acc, token(acc)))
        }
        match("POST", "/api/v1/web/phone/bind")?.let {
            val acc = authed(call)
            val phone = call.str("phone")
            checkSms(phone, call.str("sms_code"))
            if (accounts.any { it !== acc && it.phone == phone }) throw Fail(409, "该手机号已绑定其他账号")
            acc.phone = phone!!
            return ok(mapOf("phone" to phone))
        }
        match("POST", "/api/v1/web/orders")?.let {
            val acc = authed(call)
            val plan = call.str("plan_code").orEmpty().ifBlank { throw Fail(400, "套餐不存在") }
            val no = "S" + System.currentTimeMillis() + (orders.size + 1)
            val order = mapOf("order_no" to no, "status" to "pending", "payment_time" to null, "amount" to 0,
                "product_name" to "会员套餐 $plan", "owner" to acc.account)
            orders[no] = order
            return ok(mapOf("order_no" to no, "order_str" to "out_trade_no=$no&stand_in=unpaid", "pay_type" to call.str("pay_method"),
                "amount" to 0, "product_name" to order["product_name"], "code_url" to null, "h5_url" to null, "pay_url" to null))
        }
        match("GET", "/api/v1/web/orders/([^/]+)/status")?.let { r ->
            val acc = authed(call)
            val order = orders[r.groupValues[1]]?.takeIf { it["owner"] == acc.account } ?: throw Fail(404, "订单不存在")
            return ok(order - "owner")
        }
        match("GET", "/api/v1/web/me/storage")?.let {
            val acc = authed(call)
            val mine = albums.values.filter { it.owner == acc.account }
            val used = usedBytes(acc)
            return ok(mapOf("account" to acc.account, "total_quota" to bytesInfo(QUOTA), "used" to bytesInfo(used),
                "remaining" to bytesInfo(QUOTA - used), "usage_percent" to used * 100.0 / QUOTA, "album_count" to mine.size))
        }
        match("POST", "/api/v1/web/avatar")?.let {
            val acc = authed(call)
            val (name, bytes) = multipartFile(call) ?: throw Fail(400, "未收到头像文件")
            val key = "avatars/${acc.account}-${UUID.randomUUID()}.${name.substringAfterLast('.', "jpg")}"
            objects[key] = Blob(bytes, "image/jpeg")
            acc.avatarUrl = "$base/oss/$key"
            return ok(mapOf("avatar_url" to acc.avatarUrl))
        }
        match("POST", "/api/v1/web/realname/init")?.let {
            val acc = authed(call)
            val idCard = call.str("id_card").orEmpty()
            if (call.str("real_name").isNullOrBlank() || !Regex("\\d{17}[\\dXx]").matches(idCard)) throw Fail(400, "姓名或身份证号格式不正确")
            val certify = UUID.randomUUID().toString().replace("-", "")
            certifies[certify] = acc.account
            return ok(mapOf("verify_url" to "$base/service/realname/verify?certify_id=$certify", "certify_id" to certify,
                "mock" to true, "mode" to (call.str("mode") ?: "h5")))
        }
        match("GET", "/api/v1/web/realname/status")?.let { return ok(realname(authed(call))) }
        match("POST", "/api/v1/web/realname/result")?.let {
            val acc = authed(call)
            if (certifies.remove(call.str("certify_id").orEmpty()) != acc.account) throw Fail(400, "认证记录不存在")
            acc.realName = call.str("real_name")
            acc.idCard = call.str("id_card")
            acc.verifiedAt = now()
            return ok(realname(acc))
        }
        match("POST", "/api/v1/web/account/delete")?.let {
            val acc = authed(call)
            if (call.str("name") != acc.account && call.str("name") != acc.name) throw Fail(400, "账号名称不一致")
            if (call.str("confirmation") != "我确认注销这个账号") throw Fail(400, "确认声明不正确")
            if (call.str("password") != acc.password) throw Fail(400, "密码错误")
            checkSms(acc.phone, call.str("sms_code"))
            accounts.remove(acc)
            tokens.values.removeAll { it == acc.account }
            return ok(mapOf("deleted" to true))
        }
        match("GET", "/api/v1/client/config")?.let {
            return ok(mapOf("product_code" to call.query["product_code"], "client_type" to call.query["client_type"],
                "current_version" to release.first, "min_version" to APP_VERSION, "download_url" to "$base/update/app-${release.first}.apk",
                "update_url" to "$base/update/app-${release.first}.apk", "login_bg_url" to "", "loading_bg_url" to "",
                "global" to mapOf("customer_service" to "demo_service_01", "system_announcement" to "")))
        }

        // ---- albums ----
        match("GET", "/api/v1/web/albums")?.let {
            val acc = authed(call)
            val status = call.query["status"] ?: "active"
            val list = albums.values.filter { it.owner == acc.account && it.fields["status"] == status }.reversed()
            val per = call.query["per_page"]?.toIntOrNull() ?: 100
            return ok(mapOf("albums" to list.take(per).map { a ->
                mapOf("id" to a.id, "name" to a.fields["name"], "photo_count" to activeCount(a), "cover_url" to a.fields["cover_url"],
                    "background_url" to a.fields["background_url"], "event_date" to a.fields["event_date"],
                    "manual_retouch_enabled" to a.fields["manual_retouch_enabled"], "role" to "owner", "share_code" to a.shareCode)
            }, "total" to list.size, "page" to 1, "per_page" to per))
        }
        match("POST", "/api/v1/web/albums")?.let {
            val acc = authed(call)
            if (call.str("name").isNullOrBlank()) throw Fail(400, "相册名称不能为空")
            val id = albums.size + 1
            val album = Album(id, acc.account, UUID.randomUUID().toString().replace("-", "").take(8))
            apply(album, call.json)
            call.str("event_location")?.let { album.fields["location"] = it }
            albums[id] = album
            return ok(detail(album))
        }
        match("GET", "/api/v1/web/albums/(\\d+)")?.let { return ok(detail(album(call, it))) }
        match("PUT", "/api/v1/web/albums/(\\d+)")?.let {
            val album = album(call, it)
            apply(album, call.json)
            return ok(detail(album))
        }
        match("PUT", "/api/v1/web/albums/(\\d+)/cover")?.let {
            val album = album(call, it)
            val photo = photo(album, call.json.l("photo_id"))
            albumPhotos(album).forEach { p -> p.isCover = 0 }
            photo.isCover = 1
            album.fields["cover_url"] = photo.url
            album.revision++
            return ok(mapOf("cover_url" to photo.url))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/photos")?.let { r ->
            val album = album(call, r)
            // 管理照片's tabs ask shown / not_shown: the photos guests see, and the hidden ones
            val status = when (val s = call.query["status"]) { null, "shown" -> "active"; "not_shown" -> "hidden"; else -> s }
            // category_id 0 (未分类) asks for the photos with no category
            val category = call.query["category_id"]?.toIntOrNull()
            val all = albumPhotos(album)
            // the stand-in's AI pick judges no photo bad
            var list = all.filter { it.status == status && (category == null || it.categoryId == category.takeIf { c -> c != 0 }) && call.query["ai_filter"] != "bad" }
            if (call.query["order"] != "asc") list = list.reversed()
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val per = call.query["per_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 100
            val counts = mapOf("active" to all.count { it.status == "active" }, "hidden" to all.count { it.status == "hidden" },
                "deleted" to all.count { it.status == "deleted" })
            return ok(mapOf("photos" to list.drop((page - 1) * per).take(per).map(::photoJson), "total" to list.size,
                "page" to page, "per_page" to per, "counts" to counts, "ai_counts" to mapOf("fine" to counts["active"], "bad" to 0),
                "photo_revision" to album.revision.toString()))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/retouch-map")?.let { r ->
            val album = album(call, r)
            val ids = idList(call.query["ids"])
            val items = albumPhotos(album).filter { it.originalPhotoId != 0L && (ids.isEmpty() || it.originalPhotoId in ids) }
                .map { mapOf("original_photo_id" to it.originalPhotoId, "photo_id" to it.id, "hidden" to (it.status == "hidden"), "url" to it.url) }
            return ok(mapOf("items" to items, "count" to items.size))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/photo-states")?.let { r ->
            val album = album(call, r)
            val items = idList(call.query["ids"]).map { id ->
                val p = photos[id]?.takeIf { it.albumId == album.id && it.status != "purged" }
                mapOf("lookup_id" to id, "photo_id" to p?.id, "status" to (p?.status ?: "missing"), "visible" to (p?.status == "active"),
                    "retouch_status" to p?.retouchStatus, "category_id" to p?.categoryId,
                    "category_name" to album.categories.firstOrNull { it["id"] == p?.categoryId }?.get("name"),
                    "original_url" to p?.url, "edited_url" to null, "logical_photo_id" to p?.id)
            }
            return ok(mapOf("items" to items, "revision" to album.revision.toString()))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/photo-crcs")?.let { r ->
            val items = albumPhotos(album(call, r)).filter { it.status != "purged" && it.crc64 != null }
                .map { mapOf("crc64" to it.crc64, "dimension" to "normal") }
            return ok(mapOf("items" to items, "count" to items.size))
        }
        match("DELETE", "/api/v1/web/albums/(\\d+)/photos/(\\d+)")?.let { r ->
            val album = album(call, r)
            photo(album, r.groupValues[2].toLong()).status = "deleted"
            album.revision++
            return ok(null)
        }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/batch-status")?.let { r ->
            val album = album(call, r)
            val status = when (val s = call.str("status")) {
                "show", "active" -> "active"
                "restore" -> "hidden"
                "hidden", "deleted" -> s
                else -> throw Fail(400, "状态无效")
            }
            val changed = call.longs("photo_ids").mapNotNull { id -> photos[id]?.takeIf { it.albumId == album.id && it.status != "purged" } }
            changed.forEach { it.status = status }
            album.revision++
            return ok(mapOf("affected" to changed.size, "updated_ids" to changed.map { it.id }) +
                (if (status == "deleted") mapOf("deleted_ids" to changed.map { it.id }) else emptyMap()))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/batch-delete")?.let { r ->
            val album = album(call, r)
            val gone = call.longs("photo_ids").mapNotNull { id -> photos[id]?.takeIf { it.albumId == album.id && it.status != "purged" } }
            gone.forEach { it.status = "purged"; objects.remove(it.objectKey) }
            album.revision++
            return ok(mapOf("affected" to gone.size, "deleted_ids" to gone.map { it.id }))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/share-assets")?.let { r ->
            val album = album(call, r)
            return ok(shareAssets(album, objects.containsKey("posters/${album.id}.png")))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/generate-poster")?.let { r ->
            val album = album(call, r)
            objects["posters/${album.id}.png"] = Blob(StubHttp.png(750, 1334, Color(0xFFF3E0.toInt()),
                album.fields["name"].toString(), album.fields["subtitle"].toString(), shareUrl(album)), "image/png")
            return ok(shareAssets(album, true))
        }
        match("GET", "/api/v1/web/albums/(\\d+)/categories")?.let { r ->
            val album = album(call, r)
            val live = albumPhotos(album).filter { it.status == "active" || it.status == "hidden" }
            return ok(mapOf("categories" to album.categories.map { c -> c + ("photo_count" to live.count { it.categoryId == c["id"] }) },
                "uncategorized_count" to live.count { it.categoryId == null }))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/categories")?.let { r ->
            // the edit page's 照片分类 form: the new category, and the album's categories turned on
            val album = album(call, r)
            val name = call.str("name")?.trim().orEmpty().ifEmpty { throw Fail(400, "分类名称不能为空") }
            val category = mapOf("id" to album.categories.size + 1, "name" to name)
            album.categories += category
            album.fields["is_category_enabled"] = 1
            album.revision++
            return ok(category)
        }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/reclassify")?.let { r ->
            val album = album(call, r)
            val category = call.int("category_id")
            if (category != null && album.categories.none { it["id"] == category }) throw Fail(404, "分类不存在")
            val moved = call.longs("photo_ids").mapNotNull { id -> photos[id]?.takeIf { it.albumId == album.id } }
            moved.forEach { it.categoryId = category }
            album.revision++
            return ok(mapOf("affected" to moved.size))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/asset-presign")?.let { r ->
            val album = album(call, r)
            val name = call.str("filename") ?: "asset.jpg"
            val key = "albums/${album.id}/assets/${call.str("asset_type") ?: "asset"}-${UUID.randomUUID()}.${name.substringAfterLast('.', "jpg")}"
            presigned[key] = album.id
            return ok(mapOf("object_key" to key, "upload_url" to "$base/oss/$key", "public_url" to "$base/oss/$key",
                "filename" to key.substringAfterLast('/'), "content_type" to (call.str("content_type") ?: "image/jpeg")))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/asset-confirm")?.let { r ->
            val album = album(call, r)
            val key = call.str("object_key").orEmpty()
            if (presigned[key] != album.id || !objects.containsKey(key)) throw Fail(400, "素材未上传")
            val type = call.str("asset_type") ?: "cover"
            val url = "$base/oss/$key"
            val field = when (type) { "background" -> "background_url"; "watermark" -> "watermark_url"; "share_icon" -> "share_icon_url"; else -> "cover_url" }
            album.fields[field] = url
            album.revision++
            return ok(mapOf("asset_type" to type, "url" to url, "filename" to (call.str("filename") ?: key.substringAfterLast('/'))))
        }

        // ---- uploads ----
        match("POST", "/api/v1/web/albums/(\\d+)/photos/presign")?.let { r ->
            val album = album(call, r)
            return ok(presign(call, album))
        }
        match("POST", "/api/v1/web/print-tasks/presign")?.let { authed(call); return ok(presign(call, null)) }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/multipart/complete")?.let { r ->
            album(call, r)
            val key = call.str("object_key").orEmpty()
            val upload = uploads[call.str("upload_id").orEmpty()]
            if (upload == null) {
                // completed in an earlier session
                if (objects.containsKey(key)) return ok(mapOf("object_key" to key, "public_url" to "$base/oss/$key"))
                throw Fail(404, "分片上传不存在")
            }
            if (upload.key != key) throw Fail(400, "object_key 不匹配")
            val sent = call.objects("parts").associate { it.i("part_number")!! to it.s("etag") }
            if (sent.isEmpty() || sent.keys != upload.parts.keys || sent.any { (n, e) -> upload.parts[n]?.first != e }) throw Fail(400, "分片 ETag 不匹配")
            val out = ByteArrayOutputStream()
            upload.parts.values.forEach { out.write(it.second) }
            objects[key] = Blob(out.toByteArray(), upload.type)
            uploads.remove(call.str("upload_id"))
            return ok(mapOf("object_key" to key, "public_url" to "$base/oss/$key"))
        }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/multipart/abort")?.let { r ->
            album(call, r)
            uploads.remove(call.str("upload_id").orEmpty())
            return ok(null)
        }
        match("POST", "/api/v1/web/albums/(\\d+)/photos/confirm")?.let { r ->
            val album = album(call, r)
            val done = mutableListOf<Photo>()
            val failed = mutableListOf<Map<String, Any?>>()
            for (u in call.objects("uploads")) {
                val key = u.s("object_key").orEmpty()
                val existing = photos.values.firstOrNull { it.objectKey == key && it.status != "purged" }
                val blob = objects[key]
                when {
                    existing != null -> done += existing
                    presigned[key] != album.id -> failed += mapOf("object_key" to key, "reason" to "未申请上传凭证")
                    blob == null -> failed += mapOf("object_key" to key, "reason" to "文件未上传")
                    else -> {
                        val photo = Photo(++nextId, album.id, key, u.s("filename") ?: key.substringAfterLast('/'),
                            u.s("original_name") ?: "", "$base/oss/$key", blob.bytes.size.toLong(), u.i("width") ?: 0,
                            u.i("height") ?: 0, u.s("taken_at"), u.s("crc64"))
                        photo.categoryId = call.int("category_id")
                        photo.retouchStatus = call.str("retouch_status") ?: "none"
                        if (photo.retouchStatus == "original") photo.status = "hidden" // shown once retouched
                        photos[photo.id] = photo
                        done += photo
                    }
                }
            }
            if (done.isNotEmpty()) album.revision++
            return ok(mapOf("photos" to done.map { mapOf("id" to it.id, "status" to it.status, "retouch_status" to it.retouchStatus,
                "category_id" to it.categoryId, "url" to it.url, "width" to it.width, "height" to it.height) },
                "failed" to failed, "success_count" to done.size, "failed_count" to failed.size))
        }

        // ---- cloud print ----
        match("GET", "/api/v1/web/print-tasks")?.let {
            val acc = authed(call)
            val albumId = call.query["album_id"]?.toIntOrNull()
            val ids = idList(call.query["ids"])
            val list = tasks.values.reversed().filter { it.owner == acc.account && (albumId == null || it.albumId == albumId) && (ids.isEmpty() || it.id in ids) }
            // the PC works on; a failed (or done) task stays where it is
            list.filter { it.status in TASK_STEPS }.forEach { t -> TASK_STEPS.getOrNull(TASK_STEPS.indexOf(t.status) + 1)?.let { t.status = it } }
            // the PC composes only a photo it can decode
            list.filter { it.status == "composing" && objects[it.objectKey]?.bytes?.let { b -> runCatching { ImageIO.read(ByteArrayInputStream(b)) }.getOrNull() } == null }
                .forEach { it.status = "failed"; it.error = "照片无法解码，合成失败" }
            return ok(list.take(call.query["per_page"]?.toIntOrNull() ?: 100).map(::taskJson))
        }
        match("POST", "/api/v1/web/print-tasks")?.let {
            val acc = authed(call)
            val count = call.int("print_count")?.takeIf { it > 0 } ?: throw Fail(400, "打印份数无效")
            val photoId = call.json.l("photo_id")
            val task = if (photoId != null) {
                val photo = photos[photoId]?.takeIf { p -> p.status != "purged" && albums[p.albumId]?.owner == acc.account } ?: throw Fail(404, "照片不存在")
                Task(++nextId, acc.account, photo.albumId, photo.objectKey, photo.url, count, photo.originalName.ifBlank { photo.filename }, photo.id)
            } else {
                val key = call.str("object_key").orEmpty()
                if (!objects.containsKey(key)) throw Fail(400, "照片未上传")
                Task(++nextId, acc.account, call.int("album_id") ?: 0, key, call.str("photo_oss_url")?.ifBlank { null } ?: "$base/oss/$key",
                    count, call.str("photo_filename") ?: key.substringAfterLast('/'), null)
            }
            tasks[task.id] = task
            return ok(mapOf("id" to task.id, "status" to task.status))
        }
        match("POST", "/api/v1/web/print-tasks/(\\d+)/reprint")?.let { r ->
            val acc = authed(call)
            val old = tasks[r.groupValues[1].toLong()]?.takeIf { it.owner == acc.account } ?: throw Fail(404, "打印任务不存在")
            val task = Task(++nextId, acc.account, old.albumId, old.objectKey, old.url, call.int("count") ?: old.count, old.filename, old.photoId)
            tasks[task.id] = task
            return ok(mapOf("id" to task.id, "status" to task.status))
        }
        match("GET", "/api/v1/web/print-tasks/printed-photos")?.let {
            val acc = authed(call)
            val printed = idList(call.query["ids"]).mapNotNull { id ->
                val mine = tasks.values.filter { it.owner == acc.account && it.photoId == id }
                if (mine.isEmpty()) null else id.toString() to mapOf("status" to mine.last().status, "total" to mine.sumOf { it.count }, "last_at" to mine.last().createdAt)
            }.toMap()
            return ok(mapOf("printed" to printed))
        }
        match("GET", "/api/v1/web/print-settings")?.let { return ok(settings(authed(call))) }
        match("POST", "/api/v1/web/print-settings")?.let {
            val acc = authed(call)
            val s = settings(acc)
            call.str("printMethod")?.let { v -> s["printMethod"] = v }
            call.str("paperSize")?.let { v -> s["paperSize"] = v }
            call.str("template")?.let { v -> s["template"] = v }
            s["hasSettings"] = true
            s["updatedBy"] = "phone"
            s["updatedAt"] = now()
            return ok(settings(acc))
        }
        match("GET", "/api/v1/web/print-view/index")?.let {
            authed(call)
            val (version, pool) = PrintServerStub.pool()
            return ok(mapOf("projects" to listOf(mapOf("project_id" to POOL_PROJECT, "project_name" to "默认项目", "count" to pool.size,
                "version" to version.toString(), "synced_at" to now())), "computer_online" to true))
        }
        match("GET", "/api/v1/web/print-view")?.let {
            authed(call)
            val (version, pool) = PrintServerStub.pool()
            return ok(mapOf("synced_at" to now(), "version" to version.toString(), "computer_online" to true, "photos" to pool))
        }
        match("POST", "/api/v1/web/print-view/command")?.let {
            authed(call)
            if (!PrintServerStub.command(call.str("action"), call.str("filename"), call.int("count") ?: 1)) throw Fail(404, "照片不在打印池中")
            return ok(mapOf("sent" to 1))
        }
        match("GET", "/api/v1/app/banners")?.let { return ok(mapOf("items" to banners)) }

        // ---- cloud retouch ----
        match("GET", "/api/v1/web/cloud-retouch/counts")?.let { return ok(authed(call).retouchLeft) }
        match("GET", "/api/v1/web/cloud-retouch/presets")?.let {
            authed(call)
            return ok(mapOf("presets" to presets.filter { it["mode"] == call.query["mode"] }))
        }
        match("GET", "/api/v1/web/cloud-retouch/params")?.let {
            authed(call)
            return ok(mapOf(
                "presets" to presets.map { mapOf("key" to (it["params"] as Map<*, *>)["preset"], "name" to it["name"], "values" to it["params"]) },
                "sliders" to listOf(
                    mapOf("group" to "skin", "key" to "smooth", "label" to "磨皮", "min" to 0, "max" to 100, "step" to 1, "def" to 30),
                    mapOf("group" to "skin", "key" to "whiten", "label" to "美白", "min" to 0, "max" to 100, "step" to 1, "def" to 20),
                    mapOf("group" to "shape", "key" to "slim", "label" to "瘦脸", "min" to 0, "max" to 100, "step" to 1, "def" to 0)),
                "groups" to listOf(mapOf("key" to "skin", "title" to "皮肤"), mapOf("key" to "shape", "title" to "脸型"))))
        }
        match("POST", "/api/v1/web/cloud-retouch/upload-presign")?.let {
            authed(call)
            val name = call.str("filename") ?: "photo.jpg"
            val key = "retouch/${UUID.randomUUID()}.${name.substringAfterLast('.', "jpg")}"
            presigned[key] = null
            return ok(mapOf("upload_url" to "$base/oss/$key", "object_key" to key, "public_url" to "$base/oss/$key"))
        }
        match("POST", "/api/v1/web/cloud-retouch/submit")?.let {
            val acc = authed(call)
            val key = call.str("object_key").orEmpty()
            if (!objects.containsKey(key)) throw Fail(404, "原图未上传")
            val mode = if (call.str("mode") == "quick") "quick" else "premium"
            val left = acc.retouchLeft.getValue(mode)
            if (left <= 0) throw Fail(2002, "云修图剩余张数不足")
            acc.retouchLeft[mode] = left - 1
            val id = UUID.randomUUID().toString()
            retouchTasks[id] = RetouchTask(acc.account, key)
            return ok(mapOf("task_id" to id))
        }
        match("POST", "/api/v1/web/cloud-retouch/query")?.let {
            val acc = authed(call)
            val id = call.str("task_id").orEmpty()
            val task = retouchTasks[id]?.takeIf { it.owner == acc.account } ?: throw Fail(404, "任务不存在")
            task.polls++
            return ok(when {
                task.polls == 1 -> mapOf("status" to "queued", "progress" to 0)
                task.polls == 2 -> mapOf("status" to "running", "progress" to 50)
                else -> {
                    val result = "retouch/result/$id.${task.objectKey.substringAfterLast('.')}"
                    objects.getOrPut(result) { objects.getValue(task.objectKey) }
                    mapOf("status" to "succeeded", "progress" to 100, "result_url" to "$base/oss/$result")
                }
            })
        }
        match("POST", "/open-apis/bot/v2/hook/([^/]+)")?.let {
            notices += String(call.body, Charsets.UTF_8) // a group-chat bot webhook: the message is only kept
            return ok(emptyMap<String, Any>())
        }
        match("POST", "/api/v1/log-relay/upload")?.let {
            if (call.header("X-Log-Token").isNullOrBlank()) throw Fail(401, "缺少日志令牌", 401)
            relayLogs += "${call.header("X-Device-Serial")} ${call.header("X-App-Version")}\n" + String(call.body, Charsets.UTF_8)
            return ok(mapOf("received" to call.body.size))
        }
        return 404 to envelope(404, "接口不存在: $m $p", null)
    }

    private fun usedBytes(acc: Account) =
        photos.values.filter { p -> p.status != "purged" && albums[p.albumId]?.owner == acc.account }.sumOf { it.size }

    private fun idList(s: String?): List<Long> = s.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }

    private fun album(call: StubCall, r: MatchResult): Album {
        val acc = authed(call)
        return albums[r.groupValues[1].toInt()]?.takeIf { it.owner == acc.account } ?: throw Fail(404, "相册不存在")
    }

    private fun albumPhotos(album: Album) = photos.values.filter { it.albumId == album.id }

    private fun activeCount(album: Album) = albumPhotos(album).count { it.status == "active" }

    private fun photo(album: Album, id: Long?): Photo =
        photos[id ?: -1]?.takeIf { it.albumId == album.id && it.status != "purged" } ?: throw Fail(404, "照片不存在")

    private fun apply(album: Album, json: JsonObject) {
        for ((k, v) in json.entrySet()) {
            if (k == "id" || !album.fields.containsKey(k) || v.isJsonNull) continue
            album.fields[k] = if (album.fields[k] is Int) v.asInt else v.asString
        }
        album.revision++
    }

    private fun detail(album: Album) = album.fields + ("photo_count" to activeCount(album))

    private fun photoJson(p: Photo) = mapOf("id" to p.id, "filename" to p.filename, "original_name" to p.originalName,
        "taken_at" to p.takenAt, "created_at" to p.createdAt, "url" to p.url, "thumb_url" to p.url, "size" to p.size,
        "width" to p.width, "height" to p.height, "is_cover" to p.isCover, "sort_order" to 0, "status" to p.status,
        "retouch_status" to p.retouchStatus, "original_photo_id" to p.originalPhotoId, "ai_bad" to false,
        "category_id" to p.categoryId)

    private fun taskJson(t: Task) = mapOf("id" to t.id, "album_id" to t.albumId, "album_name" to albums[t.albumId]?.fields?.get("name"),
        "photo_oss_url" to t.url, "print_count" to t.count, "status" to t.status, "error_msg" to t.error, "claimed" to false)

    private fun shareUrl(album: Album) = "$base/photolive/koalalive/${album.shareCode}"

    private fun shareAssets(album: Album, poster: Boolean): Map<String, Any?> {
        objects.getOrPut("qrcodes/${album.id}.png") { Blob(StubHttp.png(300, 300, Color.WHITE, shareUrl(album)), "image/png") }
        return mapOf("qrcode_url" to "$base/oss/qrcodes/${album.id}.png", "poster_url" to if (poster) "$base/oss/posters/${album.id}.png" else null,
            "share_url" to shareUrl(album))
    }

    private fun settings(acc: Account) = printSettings.getOrPut(acc.account) {
        mutableMapOf("printMethod" to "nativePanel",
            "printMethods" to listOf(mapOf("key" to "nativePanel", "label" to "系统打印面板"), mapOf("key" to "direct", "label" to "直接打印")),
            "paperSize" to "6寸", "paperSizes" to listOf("6寸", "5寸", "A4"), "template" to "",
            "currentProject" to null, "hasSettings" to true, "updatedBy" to "computer", "updatedAt" to now(), "computerId" to "STAND-IN-PC",
            "computerOnline" to true, "phoneOnline" to true)
    }.also { s ->
        s["templates"] = PrintServerStub.templates.map { t -> t + ("selected" to (t["key"] == s["template"])) }
        s["pcStatus"] = mapOf("autoAccept" to true, "boundAlbumId" to 0, "boundAlbumName" to "", "busy" to false, "stage" to "idle",
            "queued" to tasks.values.count { it.owner == acc.account && it.status != "done" }, "ready" to true, "ts" to System.currentTimeMillis())
    }

    private fun presign(call: StubCall, album: Album?): Map<String, Any?> {
        val upload = mutableListOf<Map<String, Any?>>()
        val skipped = mutableListOf<Map<String, Any?>>()
        val acc = authed(call)
        if (usedBytes(acc) + call.objects("files").sumOf { it.l("size") ?: 0L } > QUOTA) throw Fail(403, "存储空间不足，请清理后再上传")
        val known = album?.let { a -> albumPhotos(a).filter { it.status != "purged" }.mapNotNull { it.crc64 }.toSet() }.orEmpty()
        for (f in call.objects("files")) {
            val name = f.s("filename").orEmpty()
            val crc = f.s("crc64")
            if (crc != null && crc in known && call.json.get("force_upload")?.asBoolean != true) {
                skipped += mapOf("filename" to name, "reason" to "duplicate")
                continue
            }
            val type = f.s("content_type") ?: "image/jpeg"
            val stored = UUID.randomUUID().toString().replace("-", "") + "." + name.substringAfterLast('.', "jpg").lowercase()
            val key = if (album != null) "photolive/${album.id}/$stored" else "print/$stored"
            presigned[key] = album?.id
            val size = f.l("size") ?: 0L
            val item = mutableMapOf<String, Any?>("object_key" to key, "filename" to stored, "original_name" to name,
                "content_type" to type, "upload_url" to "$base/oss/$key", "public_url" to "$base/oss/$key", "multipart" to false)
            if (call.json.get("supports_multipart")?.asBoolean != false && size > MULTIPART_THRESHOLD) {
                val id = UUID.randomUUID().toString().replace("-", "")
                uploads[id] = Upload(key, type)
                val count = ((size + PART_SIZE - 1) / PART_SIZE).toInt()
                val urls = (1..count).map { "$base/oss/$key?uploadId=$id&partNumber=$it" }
                item += mapOf("multipart" to true, "upload_id" to id, "part_size" to PART_SIZE, "part_count" to count, "part_urls" to urls)
            }
            upload += item
        }
        return mapOf("uploads" to upload, "skipped" to skipped)
    }

    // ---- object storage ----

    private fun oss(call: StubCall) {
        val key = call.path.removePrefix("/")
        when (call.method) {
            "PUT" -> {
                val etag = md5(call.body)
                val uploadId = call.query["uploadId"]
                synchronized(lock) {
                    if (uploadId != null) {
                        val upload = uploads[uploadId]?.takeIf { it.key == key }
                            ?: return StubHttp.send(call.ex, 404, "text/plain", "NoSuchUpload".toByteArray())
                        upload.parts[call.query["partNumber"]?.toIntOrNull() ?: 0] = etag to call.body
                    } else {
                        // Only whether the key was ever presigned is checked. Unlike a presigned
                        // URL of real object storage, no signature or expiry is verified, so one
                        // URL accepts any number of PUTs, each replacing the stored object.
                        if (!presigned.containsKey(key)) return StubHttp.send(call.ex, 403, "text/plain", "SignatureDoesNotMatch".toByteArray())
                        objects[key] = Blob(call.body, call.header("Content-Type") ?: "application/octet-stream")
                    }
                }
                StubHttp.send(call.ex, 200, "text/plain", ByteArray(0), mapOf("ETag" to etag))
            }
            "GET", "HEAD" -> {
                val blob = synchronized(lock) { objects[key] } ?: return StubHttp.send(call.ex, 404, "text/plain", "NoSuchKey".toByteArray())
                StubHttp.send(call.ex, 200, blob.type, blob.bytes, mapOf("ETag" to md5(blob.bytes)))
            }
            else -> StubHttp.send(call.ex, 405, "text/plain", ByteArray(0))
        }
    }

    // ---- update manifest and APK ----

    private fun update(call: StubCall) {
        val (version, code, apk) = release
        val ex = call.ex
        when {
            // the release pipeline: publishes {latestVersion, latestVersionCode} with a new stand-in APK
            call.path == "/publish" && call.method == "POST" -> {
                val v = call.str("latestVersion") ?: return StubHttp.send(ex, 400, "text/plain", "latestVersion".toByteArray())
                release = Triple(v, call.int("latestVersionCode") ?: 0, apk(v))
                StubHttp.sendJson(ex, 200, mapOf("published" to v))
            }
            call.path == "/update.json" -> StubHttp.sendJson(ex, 200, mapOf("latestVersion" to version, "latestVersionCode" to code,
                "updateUrl" to "$base/update/app-$version.apk", "updateSize" to apk.size,
                "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
                "releaseNotes" to "版本 $version", "publishDate" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))
            call.path == "/app-$version.apk" -> {
                // Only the start offset of a Range header is read. For example, bytes=5-9 still
                // returns everything from offset 5 to the end. A start at or past the end gets the
                // whole file with 200, where HTTP defines a 416 reply for an unsatisfiable range.
                val from = call.header("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                if (from != null && from in 1 until apk.size) {
                    StubHttp.send(ex, 206, "application/vnd.android.package-archive", apk.copyOfRange(from, apk.size),
                        mapOf("Content-Range" to "bytes $from-${apk.size - 1}/${apk.size}"))
                } else StubHttp.send(ex, 200, "application/vnd.android.package-archive", apk)
            }
            else -> StubHttp.send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** The first file part of a multipart/form-data body: its file name and bytes. */
    fun multipartFile(call: StubCall): Pair<String, ByteArray>? {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val body = call.body
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary").takeIf { it >= 0 } ?: return null
        val headEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: return null
        val name = Regex("filename=\"([^\"]*)\"").find(text.substring(start, headEnd))?.groupValues?.get(1) ?: "file"
        val end = text.indexOf("\r\n--$boundary", headEnd).takeIf { it >= 0 } ?: return null
        return String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) to body.copyOfRange(headEnd + 4, end)
    }
}
