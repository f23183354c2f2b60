/*
 * Hosts one WebView, owned by the controller, that shows the profile page inside a drawer and
 * keeps it in step with view-model state. Flows from both view models are collected and turned
 * into one JSON payload string. That payload and a fixed platform JSON are pushed to the page
 * through evaluateJavascript: prime while the drawer is closed, boot on the first open, and
 * setData plus open after that. Messages from the page come back through controller.sink and go to
 * view-model setters or to the onClose and onNavigate callbacks. The controller flags pageReady,
 * booted, h5Open, openedAck, lastPayload and handledCloseTick are shared by every effect, and they
 * decide which script runs and whether it runs again.
 */
package com.torvotra.instantprint.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.model.MemberType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.WebStorageInfo
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.loadCloudRetouchCounts
import com.torvotra.instantprint.ui.loadStorageInfo
import com.torvotra.instantprint.ui.setBackgroundRunEnabled
import com.torvotra.instantprint.ui.setLowPerfMode
import com.torvotra.instantprint.ui.setUsbConnectionMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 个人中心 H5 抽屉。
 *
 * 单例 WebView 承载 H5 页面；H5 只做数据驱动展示，事件经 controller.sink 回传原生。
 */
@Composable
fun ProfileWebDrawer(
    controller: ProfileWebController,
    viewModel: MainViewModel,
    photoLiveViewModel: PhotoLiveViewModel,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    onUnavailable: () -> Unit = {},
    closeSignal: Int = 0,
    visible: Boolean = true,
    drawerOpen: Boolean = true
) {
    val context = LocalContext.current
    // Resolved once per context. It is null when the host is not MainActivity, and that null is
    // passed on to the USB and background-run setters.
    val mainActivity = remember(context) { context.findActivity() as? MainActivity }

    // 观察 ViewModel 状态；构建 JSON 的 remember 会在数据变化时刷新。
   val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
   val storageInfo by viewModel.storageInfo.collectAsStateWithLifecycle()
   // Stays null until the counts load; only its premium field reaches the payload.
   val cloudRetouchCounts by photoLiveViewModel.cloudRetouchCounts.collectAsStateWithLifecycle()
   val backgroundRun by viewModel.backgroundRunEnabled.collectAsStateWithLifecycle()
   val lowPerfMode by viewModel.lowPerfMode.collectAsStateWithLifecycle()
   val usbMode by viewModel.usbConnectionMode.collectAsStateWithLifecycle()
   val photoBgUpload by photoLiveViewModel.backgroundUpload.collectAsStateWithLifecycle()

    // 抽屉打开时刷新云存储与精修额度（60 秒内不重复拉取）。
    val drawerAccount = currentUser?.account
    // Keyed on the account and drawerOpen, so it reruns when the user switches accounts and on
    // each open. The timestamp lives on the controller and outlives this composable, so reopening
    // 30 s after the last fetch skips both loads.
    LaunchedEffect(drawerAccount, drawerOpen) {
        if (!drawerOpen) return@LaunchedEffect
        val user = currentUser ?: return@LaunchedEffect
        // A user with a null or blank account is treated as logged out and triggers no fetch.
        if (user.account.isNullOrBlank()) return@LaunchedEffect
        // 稍等片刻再发起拉取，避开抽屉入场动画
        kotlinx.coroutines.delay(380)
        if (!drawerOpen) return@LaunchedEffect
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - controller.lastAccountRefreshAt < 60_000) return@LaunchedEffect
        // The time is stamped before the loads start, so the 60,000 ms window counts from the
        // attempt, not from a successful result.
        controller.lastAccountRefreshAt = now
        viewModel.loadStorageInfo()
        photoLiveViewModel.loadCloudRetouchCounts()
    }

    // H5 消息回灌：保持 sink 指向“最新” lambda，避免闭包陈旧
    val sinkHandler = remember<(JSONObject) -> Unit>(
        controller,
        onClose,
        onNavigate,
        viewModel,
        photoLiveViewModel,
        mainActivity
    ) {
        { obj ->
            when (obj.optString("type")) {
                "closed" -> {
                    // Clearing h5Open before notifying the caller lets the prime effect push data
                    // again while the drawer stays closed.
                    controller.h5Open = false
                    onClose()
                }
                "opened" -> {
                    controller.h5Open = true
                    // The fallback effect below waits for openedAck; if it is never set, the
                    // caller receives onUnavailable.
                    controller.openedAck = true
                }
                "toggle" -> {
                    // H5 的开关变化落到原生端真实设置。
                    when (obj.optString("key")) {
                        "remote" -> viewModel.setUsbConnectionMode(
                            if (obj.optBoolean("value")) UsbConnectionMode.REMOTE_SHOOT else UsbConnectionMode.OFF,
                            mainActivity
                        )
                        "lowcfg" -> viewModel.setLowPerfMode(obj.optBoolean("value"))
                        "bg" -> {
                            // "bg" sets both background run and photo background upload to the
                            // same value, while "live" changes only the upload.
                            viewModel.setBackgroundRunEnabled(obj.optBoolean("value"), mainActivity)
                            photoLiveViewModel.setBackgroundUpload(obj.optBoolean("value"))
                        }
                        "live" -> photoLiveViewModel.setBackgroundUpload(obj.optBoolean("value"))
                        "mtp" -> viewModel.setUsbConnectionMode(
                            if (obj.optBoolean("value")) UsbConnectionMode.MTP else UsbConnectionMode.OFF,
                            mainActivity
                        )
                        "printanim" -> viewModel.localStorage.savePrintAnimationEnabled(obj.optBoolean("value"))
                    }
                }
                "navigate" -> obj.optString("page").takeIf { it.isNotBlank() }?.let(onNavigate)
            }
        }
    }
    // Reassigned on every recomposition, so messages from the page always reach the handler built
    // from the current callbacks.
    controller.sink.value = sinkHandler

    val remoteAvatar = remember(currentUser?.avatarPath) {
        // For example, "/u/a.png" becomes the fixed origin plus that path, while a bare "a.png"
        // gives an empty string.
        absoluteAvatarUrl(currentUser?.avatarPath)
    }
    val avatarSource = remember(context, remoteAvatar) {
        // Uses the URI of a locally cached copy when one exists, otherwise the remote URL. The
        // cache filled by the effect below is read here only when remoteAvatar changes or this
        // composable enters composition again.
        ProfileAvatarCache.cachedUri(context, remoteAvatar) ?: remoteAvatar
    }
    LaunchedEffect(remoteAvatar) {
        ProfileAvatarCache.ensureCached(context, remoteAvatar)
    }

    // The result is a JSON string. Comparing it with controller.lastPayload decides whether prime
    // or setData must run again.
    val payload = remember(
        currentUser,
        storageInfo,
        cloudRetouchCounts,
        backgroundRun,
        lowPerfMode,
        usbMode,
        photoBgUpload,
        avatarSource
    ) {
        buildProfilePayload(
            viewModel = viewModel,
            user = currentUser,
            storage = storageInfo,
            retouchPremium = cloudRetouchCounts?.premium,
            backgroundRun = backgroundRun,
            photoBgUpload = photoBgUpload,
            lowPerfMode = lowPerfMode,
            usbMode = usbMode,
            avatarUri = avatarSource
        )
    }
    // Built once per context; every value except safeTop is a constant.
    val platform = remember(context) { buildProfilePlatform(context) }

    // 抽屉未打开时预先把最新 payload 注入 H5（prime），不直接 open。
    val pageReady = controller.pageReady
        // Primes only after the page has loaded and while neither the drawer nor the page is open.
        // A payload equal to the last one the page accepted is skipped.
        LaunchedEffect(pageReady, drawerOpen, payload) {
            if (!controller.pageReady) return@LaunchedEffect
            if (drawerOpen || controller.h5Open) return@LaunchedEffect
            if (controller.booted && payload == controller.lastPayload) return@LaunchedEffect
            val view = controller.webView ?: return@LaunchedEffect
            if (controller.booted) {
                // 已 boot 过，只需短暂延迟后刷新数据。
                kotlinx.coroutines.delay(120)
            } else {
                // The first prime waits one frame plus 450 ms, and later primes wait only 120 ms,
                // because before the first boot the view may not be laid out yet.
                androidx.compose.runtime.withFrameNanos { }
                // 首次注入稍后执行，配合 boot 前的保底布局。
                kotlinx.coroutines.delay(450)
            }
            // Checked again after the delay because the page may have reported "opened" in the
            // meantime, which sets h5Open.
            if (drawerOpen || controller.h5Open) return@LaunchedEffect
            if (!view.isAttachedToWindow) return@LaunchedEffect
            val dm = context.resources.displayMetrics
            // A WebView that has never been laid out reports 0×0. Measuring and laying it out at
            // the screen size gives the page a viewport, for example 1080×2340.
            if (view.width == 0 || view.height == 0) {
                // 给 WebView 一个保底 viewport，避免 H5 首帧读到 0 尺寸。
                view.measure(
                    android.view.View.MeasureSpec.makeMeasureSpec(dm.widthPixels, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(dm.heightPixels, android.view.View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, dm.widthPixels, dm.heightPixels)
            }
            // Set before the script replies, so later primes take the 120 ms path and the open
            // effect sends setData/open instead of boot.
            controller.booted = true
            view.evaluateJavascript(
                "TorvotraProfile.prime($platform,$payload);"
            ) { result ->
                if (result == "true") {
                    // evaluateJavascript reports the script's value as JSON, so only a prime that
                    // returns boolean true records this payload. Otherwise the same payload is
                    // pushed again the next time this effect restarts.
                    controller.lastPayload = payload
                }
            }
        }

    // 抽屉打开且可见时才真正 boot/open：
    // - 第一次：boot(platform,payload) 一次性把 H5 状态就绪；
    // - 之后：payload 有变化时先 setData，再 open。
    LaunchedEffect(drawerOpen, visible, pageReady, payload) {
        // payload is one of the keys, so a data change while the drawer is open reruns this effect
        // and sends setData followed by open again.
        if (!controller.pageReady) return@LaunchedEffect
        if (!drawerOpen || !visible) return@LaunchedEffect
        val view = controller.webView ?: return@LaunchedEffect
        // 入场时 WebView 可能还没 attach；最多等 8 帧再推 JS。
        var guard = 0
        // Waits at most 8 frames. If the view is still detached after that, nothing is sent until
        // the effect restarts.
        while (!view.isAttachedToWindow && guard < 8) {
            androidx.compose.runtime.withFrameNanos { }
            guard++
        }
        if (!view.isAttachedToWindow) return@LaunchedEffect
        // WebView 不可见时先复位为 VISIBLE，并等一帧再重绘。
        if (view.visibility != android.view.View.VISIBLE) {
            view.visibility = android.view.View.VISIBLE
            view.requestLayout()
            androidx.compose.runtime.withFrameNanos { }
            view.invalidate()
        }
        // The first open sends platform and payload together through boot and records the payload
        // at once, without waiting for a reply.
        if (!controller.booted) {
            controller.booted = true
            controller.h5Open = true
            controller.lastPayload = payload
            view.evaluateJavascript("TorvotraProfile.boot($platform,$payload);", null)
        } else {
            // For example, the same payload as last time sends only open(), while a changed one
            // sends setData(payload); open(); as a single script.
            val payloadChanged = payload != controller.lastPayload
            if (payloadChanged) controller.lastPayload = payload
            val js = buildString {
                if (payloadChanged) append("TorvotraProfile.setData(").append(payload).append(");")
                append("TorvotraProfile.open();")
            }
            view.evaluateJavascript(js, null)
            controller.h5Open = true
        }
    }

    // 兜底：1.8s 内没有 opened 回执时，若页面仍未就绪则重新加载本地 assets 模板；
    // 再等 2.5s 仍无回执则通知调用方不可用。
    LaunchedEffect(drawerOpen, visible, pageReady) {
        if (!drawerOpen || !visible) return@LaunchedEffect
        // Cleared on each open so that an "opened" message from an earlier open does not count.
        controller.openedAck = false
        kotlinx.coroutines.delay(1800)
        if (!drawerOpen || !visible || controller.openedAck) return@LaunchedEffect
        // Reloads only when the page never reported ready. In that case onUnavailable fires about
        // 4.3 s after opening; a loaded page that does not acknowledge fires it after 1.8 s.
        if (!controller.pageReady) {
            controller.webView?.loadUrl("file:///android_asset/webprofile/index.html")
            kotlinx.coroutines.delay(2_500)
        }
        if (drawerOpen && visible && !controller.openedAck) {
            onUnavailable()
        }
    }

    // 抽屉关闭请求：每个新的 closeSignal 只通知 H5 关闭一次，不销毁 WebView；
    // H5 关完后经 "closed" 消息回调 onClose()。
    LaunchedEffect(closeSignal) {
        // For example, with handledCloseTick at 2, a signal of 3 sends close() once and stores 3;
        // recomposing with 3 again sends nothing. The tick is stored even when the page is not
        // ready, and in that case no close() is sent.
        if (closeSignal > controller.handledCloseTick) {
            controller.handledCloseTick = closeSignal
            if (controller.pageReady) {
                controller.webView?.evaluateJavascript("TorvotraProfile.close();", null)
            }
        }
    }

    // factory 按 visible 设置初始可见性，update 再跟随 visible 变化。
    androidx.compose.ui.viewinterop.AndroidView(
        factory = {
            val wv = controller.ensureWebView()
            // 单例 WebView 可能仍挂在旧 parent 上，先摘下来。
            (wv.parent as? android.view.ViewGroup)?.removeView(wv)
            wv.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
            wv
        },
        modifier = Modifier.fillMaxSize(),
        update = { wv ->
            val target = if (visible) android.view.View.VISIBLE else android.view.View.GONE
            if (wv.visibility != target) {
                // factory sets the initial visibility; update acts only when the visibility has to
                // change.
                wv.visibility = target
                if (target == android.view.View.VISIBLE) {
                    // 从 GONE 恢复时重新布局并重绘。
                    wv.requestLayout()
                    // The invalidate is posted so it runs after the layout requested above.
                    wv.post { wv.invalidate() }
                }
            }
        }
    )
}

private fun buildProfilePlatform(context: Context): String {
    val metrics = context.resources.displayMetrics
    // safeTop is the status bar height in dp: 96 px at density 3.0 gives 32. A density of 0 falls
    // back to 44, and a missing status bar dimension gives 0.
    val topInset = if (metrics.density > 0f) (statusBarHeightPx(context) / metrics.density).toInt() else 44
    return JSONObject().apply {
        put("platform", "android")
        put("primary", "#007AFF")
        put("multicolorIcons", false)
        put("avatarR", "18px")
        put("nick", "17px")
        put("nickWeight", "500")
        put("nickMax", "none")
        put("cardRadius", "12px")
        put("gtitle", "13px")
        // 列表行水平内边距 16
        put("rowPx", "16px")
        // Each array lists the row keys that the page shows in one section. "lowcfg" and
        // "printanim" match toggle keys handled in sinkHandler.
        put("account", JSONArray(listOf("account", "realname")))
        put("benefits", true)
        put("cache", JSONArray(listOf("clean")))
        put("other", JSONArray(listOf("transferPrefs", "lowcfg", "printanim", "update")))
        put("about", JSONArray(listOf("agreement", "log", "dev")))
        put("realnameBadge", false)
        put("safeTop", topInset)
        put("icp", "粤ICP备2026107034号-2A")
    }.toString()
}

/// 把远端相对路径头像补成可被 WebView 解析的绝对 URL。
/// 以 http 开头的原样返回，以 / 开头的补上域名，其余返回空串。
private fun absoluteAvatarUrl(path: String?): String {
    // Backticks are removed and whitespace is trimmed before the prefix checks. Any value that
    // starts with "http", including "https", is returned unchanged.
    val raw = path?.replace("`", "")?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    if (raw.startsWith("http")) return raw
    val origin = "https://photo-cloud.example"
    return if (raw.startsWith("/")) "$origin$raw" else ""
}

private fun buildProfilePayload(
    viewModel: MainViewModel,
    user: User?,
    storage: WebStorageInfo?,
    retouchPremium: Int?,
    backgroundRun: Boolean,
    photoBgUpload: Boolean,
    lowPerfMode: Boolean,
    usbMode: UsbConnectionMode,
    avatarUri: String?
): String {
    // The nickname prefers the custom nickname, then the username, skipping each when blank. When
    // getMemberTypeText throws, runCatching below falls back to the default member label.
    val nickname = user?.customNickname?.takeIf { it.isNotBlank() }
        ?: user?.username?.takeIf { it.isNotBlank() }
        ?: "未登录"
    // 优先用账号的 remark；缺失时回退到会员类型文案。
    val memberText = user?.remark?.takeIf { it.isNotBlank() }
        ?: user?.let { runCatching { viewModel.userRepository.getMemberTypeText(it.memberType) }.getOrNull() }
        ?: "普通会员"
    // Empty when there is no expiry date; otherwise the date is formatted with Locale.CHINA
    // followed by the expiry suffix.
    val expiry = user?.expiryDate?.let { formatExpiryDate(it) }.orEmpty()
    // Each human-readable size falls back to "--" when it is missing or blank.
    val remain = storage?.remaining?.human?.takeIf { it.isNotBlank() } ?: "--"
    val used = storage?.used?.human?.takeIf { it.isNotBlank() } ?: "--"
    val total = storage?.total_quota?.human?.takeIf { it.isNotBlank() } ?: "--"
    val usedBytes = storage?.used?.bytes ?: 0L
    val totalBytes = storage?.total_quota?.bytes ?: 0L
    // For example, 3 GB used of 10 GB gives 0.3. Usage above the total is clamped to 1.0, and a
    // zero or missing total gives 0.0, which avoids dividing by zero.
    val ratio = if (totalBytes > 0L) (usedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0) else 0.0
    return JSONObject().apply {
        put("loggedIn", user != null)
        put("nickname", nickname)
        // Can be the cached local URI, the remote URL, or an empty string.
        put("avatarUrl", avatarUri)
        put("memberText", memberText)
        // 仅永久会员显示永久标识
        put("permanent", user?.memberType == MemberType.PERMANENT)
        put("expiryText", expiry)
        put("storage", JSONObject().apply {
            put("remain", remain)
            put("used", used)
            put("total", total)
            put("ratio", ratio)
        })
        // The premium retouch count with a unit suffix, or "--" until the counts load.
        put("retouch", retouchPremium?.let { "$it 张" } ?: "--")
        put("version", "4.3.20")
        put("switches", JSONObject().apply {
            // These keys mirror the "toggle" keys in sinkHandler, so each switch the page flips
            // maps back to the setter whose state fills it here. remote and mtp both come from one
            // USB mode, so at most one of them is true.
            put("bg", backgroundRun)
            put("live", photoBgUpload)
            put("remote", usbMode == UsbConnectionMode.REMOTE_SHOOT)
            put("mtp", usbMode == UsbConnectionMode.MTP)
            put("lowcfg", lowPerfMode)
            // Read from local storage when the payload is built, not collected from a flow.
            put("printanim", viewModel.localStorage.isPrintAnimationEnabled())
        })
        put("realnameVerified", false)
    }.toString()
}

private fun statusBarHeightPx(context: Context): Int {
    // Looks up the platform status_bar_height dimension by name; returns 0 when that resource is
    // absent.
    val identifier = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (identifier > 0) context.resources.getDimensionPixelSize(identifier) else 0
}

// 沿 ContextWrapper 链向上查找宿主 Activity。
private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Follows baseContext through the wrappers until an Activity is found. A context that is
    // neither a wrapper nor an Activity ends the loop and yields null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

/** 会员到期时间（毫秒）→ "yyyy-MM-dd 到期"。 */
private fun formatExpiryDate(millis: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date(millis)) + " 到期"
