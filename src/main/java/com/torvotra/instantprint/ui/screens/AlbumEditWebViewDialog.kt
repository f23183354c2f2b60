/*
 * Shows album editing as a full-screen Compose dialog that hosts a WebView, plus a nested dialog
 * for the cloud retouch preview. Main-frame requests for the edit page or the account page are
 * answered by downloading the HTML with a shared OkHttp client and adding a script in front of it.
 * That script stores the login token in localStorage, hides some page elements and reports the
 * current tab through the AndroidEdit bridge. The tab comes back two ways, through bridge
 * callbacks and a 600 ms polling loop, and titleForTab turns it into the top bar title. The back
 * arrow first asks the page for its tab, then either closes the dialog or sends the page back to
 * its home tab.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.theme.divider
import com.torvotra.instantprint.ui.theme.textPrimary
import com.torvotra.instantprint.util.BackendHost
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.use

// 相册修改 WebView 弹窗:加载 album-edit.html,拦截主框架请求并注入 localStorage 登录态。
//
// 顶部栏返回键:
//   主标签(data-edit-tab 为空或 "home"):关闭弹窗
//   其它子标签:调用页面 switchPage('home') 切回主页
private val ALBUM_PAGE_HOST = BackendHost.url("photo-album", "https://photo-album.example/")
/**
 * The %d placeholder takes the album id. For albumId 42 the loaded address ends in
 * album-edit.html?id=42, and that address is what the interceptor matches on.
 */
private val ALBUM_EDIT_URL = BackendHost.url("photo-album", "https://photo-album.example/album-edit.html?id=%d")
/**
 * The address the edit HTML is actually downloaded from. It has no id query, so every album
 * receives the same page body.
 */
private val EDIT_PAGE_URL = BackendHost.url("photo-album", "https://photo-album.example/album-edit.html")
/**
 * The download source for the account page. The preview address below adds a tab query, but the
 * downloaded body comes from this query-less address.
 */
private val CLOUD_RETOUCH_PAGE_URL = BackendHost.url("photo-album", "https://photo-album.example/account.html")
private val CLOUD_RETOUCH_PREVIEW_URL = BackendHost.url("photo-album", "https://photo-album.example/account.html?tab=cloud_retouch")
/**
 * The file name inside context.cacheDir. It holds the last edit page downloaded successfully, for
 * use when a later download fails.
 */
private const val EDIT_PAGE_CACHE_NAME = "album_edit_page.html"

// 共享的 OkHttpClient,用于下载编辑页与账户页
private val editPageClient by lazy {
    // Created lazily on first use and then shared by both page downloads. It waits up to 10 s to
    // connect and up to 15 s for each read, and every call blocks the thread that runs the
    // interceptor.
    okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()
}

/**
 * The back arrow, the injected script and the polling loop all write to the same title state.
 * topTitle therefore always follows the page's data-edit-tab and never a value that only this
 * Kotlin code tracks.
 */
@Composable
fun AlbumEditWebViewDialog(
    albumId: Int,
    viewModel: PhotoLiveViewModel,
    onClose: () -> Unit,
) {
    // Starts as true, so the overlay already covers the WebView before the first onPageStarted
    // fires.
    var isLoading by remember { mutableStateOf(true) }
    // Stays null until the AndroidView factory runs. The polling effect is keyed on it, and the
    // back handler treats null as "close right away".
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // 顶部栏标题由 H5 (album-edit.html) 通过 JS 回传当前 data-edit-tab 决定
    var topTitle by remember { mutableStateOf("相册修改") }
    // 云修预览:弹出子 WebView Dialog
    var showCloudRetouch by remember { mutableStateOf(false) }
    // <input type="file"> 文件选择器回调
    var pendingFilePathCallback by remember {
        // Holds the WebView's chooser callback from onShowFileChooser until the activity result
        // comes back.
        mutableStateOf<android.webkit.ValueCallback<Array<android.net.Uri>>?>(null)
    }

    // 文件选择器:网页上传图片时使用
    val fileChooserLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = pendingFilePathCallback
        // Cleared before the callback is answered, so a second result can never deliver to the
        // same callback twice.
        pendingFilePathCallback = null
        // Every branch answers the callback: one Uri on success, null on cancel or on an empty
        // result. The WebView waits for an answer before it will accept another file request.
        cb?.let {
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // Only result.data.data is read, so at most one Uri is passed back as a
                // one-element array.
                val uri = result.data?.data
                if (uri != null) it.onReceiveValue(arrayOf(uri))
                else it.onReceiveValue(null)
            } else {
                it.onReceiveValue(null)
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width, not the
    // platform's narrower default.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
        ) {
            // 顶部栏:返回键 + 当前标签标题
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            ) {
                // Does not close the dialog directly. handleSmartBack first reads the page tab and
                // closes only when the page is on its home tab.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.align(Alignment.CenterStart).size(22.dp).clickable { handleSmartBack(webViewRef, onClose) },
                    tint = textPrimary,
                )
                // 标题由 H5 通过 JS 回传当前 data-edit-tab 决定(主标签"相册修改",子标签各自显示)
                Text(
                    text = topTitle,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // A thin line under the top bar. The WebView and the overlay below both start 44 dp
            // from the top, which leaves room for this bar.
            HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 0.5.dp, color = divider)

            // The factory runs once, so the settings, the bridge and the clients are set up on a
            // single WebView for the whole life of the dialog.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Setting the ref here starts the polling LaunchedEffect and gives the
                        // back arrow a WebView to query.
                        webViewRef = this
                        // JavaScript must be on for the injected script and the bridge to run. DOM
                        // storage must be on for the localStorage writes to persist.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // JS bridge:回传标签切换、打开云修预览、退出编辑
                        addJavascriptInterface(
                            EditPageBridge(
                                ctx = ctx,
                                webView = this,
                                onTabChanged = { tab -> topTitle = titleForTab(tab) },
                                onCloudRetouch = { showCloudRetouch = true },
                                onExitEdit = onClose,
                            ),
                            "AndroidEdit",
                        )
                        // With useWideViewPort the page's own viewport meta tag decides the layout
                        // width.
                        settings.useWideViewPort = true
                        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                        // 开放 <input type="file"> 文件选择器(上传图片用)
                        webChromeClient = object : android.webkit.WebChromeClient() {
                            // Returning true tells the WebView that the app handles the chooser
                            // and will answer filePathCallback later through the launcher.
                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: android.webkit.ValueCallback<Array<android.net.Uri>>?,
                                fileChooserParams: FileChooserParams?,
                            ): Boolean {
                                pendingFilePathCallback = filePathCallback
                                // The page's own chooser intent is preferred. Only when the params
                                // are missing does a generic openable image picker take its place.
                                val intent = fileChooserParams?.createIntent() ?: android.content.Intent(
                                    android.content.Intent.ACTION_GET_CONTENT,
                                ).apply {
                                    addCategory(android.content.Intent.CATEGORY_OPENABLE)
                                    type = "image/*"
                                }
                                fileChooserLauncher.launch(intent)
                                return true
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            // Only main-frame requests to album-edit.html under ALBUM_PAGE_HOST
                            // are replaced. For every other resource, null lets the WebView fetch
                            // it normally. If buildEditPageResponse also returns null, the edit
                            // page itself is loaded from the network without the injected script.
                            override fun shouldInterceptRequest(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): WebResourceResponse? {
                                // A missing request or URL becomes "", which fails startsWith, so
                                // nothing is intercepted.
                                val uri = request?.url?.toString().orEmpty()
                                if (request?.isForMainFrame == true &&
                                    uri.startsWith(ALBUM_PAGE_HOST) &&
                                    uri.contains("/album-edit.html")
                                ) {
                                    // 主框架请求编辑页时返回注入登录态后的 HTML
                                    return buildEditPageResponse(ctx, viewModel)
                                }
                                return null
                            }

                            // Every navigation, including the reload after the preview closes,
                            // shows the overlay again until onPageFinished.
                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                isLoading = true
                            }
                            override fun onPageFinished(view: WebView?, url: String?) {
                                isLoading = false
                            }
                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                // Errors on images or scripts are ignored here. Only a main-frame
                                // failure hides the overlay, since onPageFinished may not follow
                                // it.
                                if (request?.isForMainFrame == true) isLoading = false
                            }
                        }
                        // This first load goes through shouldInterceptRequest above, so the page
                        // starts with the token already in localStorage.
                        loadUrl(String.format(ALBUM_EDIT_URL, albumId))
                    }
                },
                modifier = Modifier.fillMaxSize().padding(top = 44.dp),
            )

            // 每 600ms 轮询一次 WebView 当前 data-edit-tab,同步顶部栏标题
            LaunchedEffect(webViewRef) {
                // On the first composition webViewRef is still null and the effect returns at
                // once. It restarts when the factory sets the ref.
                val wv = webViewRef ?: return@LaunchedEffect
                // Runs until the dialog leaves composition. delay is the point where the
                // cancellation takes effect.
                while (true) {
                    val tab = readEditTab(wv)
                    val title = titleForTab(tab)
                    // Skips the state write when the title has not changed. The bridge callback
                    // may already have set it.
                    if (topTitle != title) topTitle = title
                    kotlinx.coroutines.delay(600)
                }
            }

            if (isLoading) {
                // Uses the same 44 dp offset as the WebView, so the top bar and its back arrow
                // stay usable while the page loads.
                RechargeLoadingOverlay(modifier = Modifier.fillMaxSize().padding(top = 44.dp))
            }

            // 云修预览弹窗 — 加载 account.html?tab=cloud_retouch(拦截注入登录态)
            if (showCloudRetouch) {
                // After closing, the edit URL is loaded again. That load passes through the
                // interceptor, so the page is downloaded and injected afresh and opens on its home
                // tab.
                CloudRetouchPreviewDialog(
                    viewModel = viewModel,
                    onClose = {
                        showCloudRetouch = false
                        // 关闭云修后回到编辑主页
                        webViewRef?.loadUrl(String.format(ALBUM_EDIT_URL, albumId))
                    },
                )
            }
        }
        // Placed inside the dialog content, next to the Box.
        DialogMessageHost()
    }
}

/**
 * Follows the edit dialog's layout and file chooser handling. It differs in four ways: no JS
 * bridge, no tab polling, a fixed title, and a back arrow that always closes.
 */
@Composable
private fun CloudRetouchPreviewDialog(
    viewModel: PhotoLiveViewModel,
    onClose: () -> Unit,
) {
    // The loading flag and the chooser callback are this dialog's own state, kept apart from the
    // outer edit dialog.
    var isLoading by remember { mutableStateOf(true) }
    var pendingFilePathCallback by remember {
        mutableStateOf<android.webkit.ValueCallback<Array<android.net.Uri>>?>(null)
    }
    val fileChooserLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = pendingFilePathCallback
        pendingFilePathCallback = null
        cb?.let {
            // As in the edit dialog, every branch answers the callback, so the page's file input
            // can be used again afterwards.
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) it.onReceiveValue(arrayOf(uri))
                else it.onReceiveValue(null)
            } else {
                it.onReceiveValue(null)
            }
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.align(Alignment.CenterStart).size(22.dp).clickable { onClose() },
                    tint = textPrimary,
                )
                Text(
                    text = "青桉云修预览",
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 0.5.dp, color = divider)
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        // 开放 <input type="file"> 文件选择器
                        webChromeClient = object : android.webkit.WebChromeClient() {
                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: android.webkit.ValueCallback<Array<android.net.Uri>>?,
                                fileChooserParams: FileChooserParams?,
                            ): Boolean {
                                // The callback waits here for the launcher result handled above.
                                pendingFilePathCallback = filePathCallback
                                val intent = fileChooserParams?.createIntent() ?: android.content.Intent(
                                    android.content.Intent.ACTION_GET_CONTENT,
                                ).apply {
                                    addCategory(android.content.Intent.CATEGORY_OPENABLE)
                                    type = "image/*"
                                }
                                fileChooserLauncher.launch(intent)
                                return true
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            // Matches only main-frame requests for account.html. If the account
                            // page cannot be downloaded, returning null lets the WebView load it
                            // without the token.
                            override fun shouldInterceptRequest(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): WebResourceResponse? {
                                val uri = request?.url?.toString().orEmpty()
                                if (request?.isForMainFrame == true &&
                                    uri.startsWith(ALBUM_PAGE_HOST) &&
                                    uri.contains("/account.html")
                                ) {
                                    return buildCloudRetouchResponse(viewModel)
                                }
                                return null
                            }
                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                isLoading = true
                            }
                            override fun onPageFinished(view: WebView?, url: String?) {
                                isLoading = false
                            }
                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                if (request?.isForMainFrame == true) isLoading = false
                            }
                        }
                        // The tab=cloud_retouch query stays only on the requested URL. The
                        // intercepted body is the query-less account page.
                        loadUrl(CLOUD_RETOUCH_PREVIEW_URL)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(top = 44.dp),
            )
            // Shown until the page finishes or its main frame fails, the same as in the edit
            // dialog.
            if (isLoading) {
                RechargeLoadingOverlay(modifier = Modifier.fillMaxSize().padding(top = 44.dp))
            }
        }
        DialogMessageHost()
    }
}

/**
 * Returns null when the download fails, unlike the edit page, which has no cache fallback.
 */
fun buildCloudRetouchResponse(viewModel: PhotoLiveViewModel): WebResourceResponse? {
    val html = downloadAccountPage() ?: return null
    return buildInjectedResponse(html, viewModel)
}

/**
 * Any thrown exception, such as a timeout or an I/O error, becomes null. A non-2xx status also
 * gives null. use closes the response in every case.
 */
private fun downloadAccountPage(): String? {
    return try {
        val request = okhttp3.Request.Builder().url(CLOUD_RETOUCH_PAGE_URL).build()
        editPageClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    } catch (_: Exception) {
        null
    }
}

// 下载 album-edit.html 后注入登录态;下载成功时更新本地缓存文件,失败时回落到缓存文件。
fun buildEditPageResponse(context: Context, viewModel: PhotoLiveViewModel): WebResourceResponse? {
    val cacheFile = File(context.cacheDir, EDIT_PAGE_CACHE_NAME)
    val cachedHtml = runCatching { cacheFile.readText() }.getOrNull()
    val freshHtml = downloadEditPage()
    val html = when {
        freshHtml != null -> {
            // A failed cache write is swallowed. The fresh HTML is still served.
            runCatching { cacheFile.writeText(freshHtml) }
            freshHtml
        }
        cachedHtml != null -> cachedHtml
        else -> return null
    }
    return buildInjectedResponse(html, viewModel)
}

/// 注入登录态(localStorage 写 token + accountName)到目标 HTML 的 <head> 之前。
/// 走 JSONObject.quote 转义 token,避免引号 / 反斜杠打破 JS 字符串。
private fun buildInjectedResponse(
    html: String,
    viewModel: PhotoLiveViewModel,
): WebResourceResponse {
    // A null or blank token leaves tokenScript empty. The script still hides the page elements and
    // reports tabs.
    val token = viewModel.authToken?.takeIf { it.isNotBlank() }
    // token 非空时写入 localStorage;否则跳过,让前端走登录页。
    val tokenScript = if (token != null) {
        // A null account name is stored as "". With a token "ab" and no name, the two setItem
        // calls get "ab" and "".
        val accountName = viewModel.accountName.orEmpty()
        "try{localStorage.setItem('torvotra_token',${org.json.JSONObject.quote(token)});" +
            "localStorage.setItem('torvotra_account',${org.json.JSONObject.quote(accountName)});}catch(e){}"
    } else ""
    // JS 注入(DOMContentLoaded 后):
    // 1) 隐藏 .editor__brand
    // 2) 隐藏 .workspace__sidebar,并去掉 .workspace 的底部留白
    // 3) 捕获阶段拦截 href 含 ?tab= 的链接点击
    // 4) 包装 window.switchPage,切换后回传标签给 AndroidEdit.onPageChanged
    // 5) MutationObserver 监听 html[data-edit-tab] 变化并回传
    // 6) 立即回传一次当前标签
    val androidFixScript = "<script>" + tokenScript +
        "document.addEventListener('DOMContentLoaded',function(){" +
        "try{var b=document.querySelector('.editor__brand');if(b){b.style.display='none';}}catch(e){}" +
        "try{var s=document.querySelector('.workspace__sidebar');if(s){s.style.display='none';}}catch(e){}" +
        "try{var w=document.querySelector('.workspace');if(w){w.style.paddingBottom='0';}}catch(e){}" +
        "try{document.addEventListener('click',function(e){var a=e.target.closest('a[href*=\"?tab=\"]');if(a){e.preventDefault();e.stopPropagation();}},true);}catch(e){}" +
        "try{var o=window.switchPage;if(typeof o==='function'){window.switchPage=function(t){o(t);try{window.AndroidEdit.onPageChanged(String(t||''));}catch(e){}};}}catch(e){}" +
        "try{var mo=new MutationObserver(function(){try{window.AndroidEdit.onPageChanged(document.documentElement.getAttribute('data-edit-tab')||'');}catch(e){}});mo.observe(document.documentElement,{attributes:true,attributeFilter:['data-edit-tab']});}catch(e){}" +
        "try{window.AndroidEdit.onPageChanged(document.documentElement.getAttribute('data-edit-tab')||'');}catch(e){}" +
        "});</script>"
    // The storage writes sit outside the DOMContentLoaded handler, so they run as soon as the
    // script is parsed, before any script in the page's head. The rest waits until the DOM exists,
    // so the querySelector calls can find their elements.
    val injected = if (html.contains("<head", ignoreCase = true)) {
        // 脚本按字面插入,避免 token / 账户名中的 $ 或 \ 被当作替换语法
        html.replaceFirst(Regex("(?i)<head"), Regex.escapeReplacement(androidFixScript + "<head"))
    } else {
        // Pages with no head tag get the script in front of the whole document.
        androidFixScript + html
    }
    // Built from a byte stream in memory, declared as UTF-8 to match the toByteArray encoding.
    return WebResourceResponse(
        "text/html",
        "UTF-8",
        ByteArrayInputStream(injected.toByteArray(Charsets.UTF_8)),
    )
}

private fun downloadEditPage(): String? {
    return try {
        val request = okhttp3.Request.Builder().url(EDIT_PAGE_URL).build()
        editPageClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body?.string() else null
        }
    } catch (_: Exception) {
        null
    }
}

/// 按页面当前 data-edit-tab 决定返回行为:
///   null / 空 / "home" → onClose
///   其他标签 → switchPage('home')
/// WebView 尚未创建时直接 onClose。
private fun handleSmartBack(webView: WebView?, onClose: () -> Unit) {
    // The WebView is only created inside the AndroidView factory. A tap before that closes the
    // dialog at once.
    val wv = webView
    if (wv == null) {
        onClose()
        return
    }
    wv.evaluateJavascript("document.documentElement.getAttribute('data-edit-tab') || ''") { value ->
        val tab = value?.trim()?.toString()?.removeSurrounding("\"").orEmpty()
        if (tab.isEmpty() || tab == "home") {
            onClose()
        } else {
            // If the injected wrapper is installed, it calls the original switchPage and then
            // reports "home" through the bridge, which resets the title.
            wv.evaluateJavascript("window.switchPage('home');", null)
        }
    }
}

// 读 album-edit.html 当前的 data-edit-tab 值(去掉首尾空白与引号,取不到时为空串)
suspend fun readEditTab(wv: WebView): String = suspendCoroutine { continuation ->
    wv.evaluateJavascript("document.documentElement.getAttribute('data-edit-tab') || ''") { value ->
        val tab = value?.trim()?.toString()?.removeSurrounding("\"").orEmpty()
        // The evaluateJavascript callback is the only thing that resumes this coroutine, so each
        // poll waits until the page answers.
        continuation.resume(tab)
    }
}

// album-edit.html 的 data-edit-tab → 顶部栏中文标题;未知 tab 显示 "相册修改"。
fun titleForTab(tab: String): String = when (tab) {
    "banner" -> "顶部宣传图"
    "cloudRetouch" -> "青桉云修"
    "poster" -> "海报"
    "qrcode" -> "二维码"
    "watermark" -> "水印设置"
    "info" -> "相册信息"
    "category" -> "照片分类"
    "brand" -> "底部品牌"
    "cover" -> "相册封面图"
    "retouch" -> "相册协作"
    else -> "相册修改"
}
