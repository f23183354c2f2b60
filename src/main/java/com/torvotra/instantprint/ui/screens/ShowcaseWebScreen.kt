/*
 * Hosts a WebView owned by a ShowcaseWebController inside Compose, and covers it with a white
 * loading panel or an offline panel based on the controller's loading and loadFailed flags.
 * ShowcaseWebScreen starts a load per token, mounts the WebView only while visible, and retries
 * through NetworkRecoverEffect when connectivity comes back after a failure.
 * rememberShowcaseWebController makes at most one controller per enabled value and destroys it
 * when it is replaced or leaves composition.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 作品集 H5 宿主：展示 [ShowcaseWebController] 持有的 WebView，加载中或加载失败时叠加遮罩。
 */
@Composable
fun ShowcaseWebScreen(
    controller: ShowcaseWebController?,
    token: String,
    /** false 时不挂载 WebView，也不叠白底/Loading 遮罩 */
    visible: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val c = controller
    // A null controller, as rememberShowcaseWebController(false) returns, shows only the
    // maintenance text and returns before any load or network callback is set up.
    if (c == null) {
        Box(modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
            Text("作品集正在维护，稍后再来", color = Color(0xFF98A5A1), fontSize = 14.sp)
        }
        return
    }

    // Keyed on token, so recomposition with the same token does not reload; a new token cancels
    // the old effect and loads again.
    LaunchedEffect(token) { c.load(token) }

    // While hidden, the background is transparent and nothing is mounted, but the load above still
    // runs.
    Box(modifier.fillMaxSize().background(if (visible) Color.White else Color.Transparent)) {
        if (visible) {
            // The factory takes the WebView from the controller rather than building one, so the
            // same instance can be remounted when visible flips back to true.
            AndroidView(
                factory = { c.webViewForMount() },
                modifier = Modifier.fillMaxSize(),
                update = { wv ->
                    // 重新挂载时确保可见并触发重绘
                    if (wv.visibility != View.VISIBLE) wv.visibility = View.VISIBLE
                    wv.post { wv.invalidate() }
                },
            )
        }
        // Drawn after the AndroidView inside the Box, so it sits on top of the WebView.
        if (c.loading && visible) {
            // 加载中用白色遮罩盖住 WebView
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Color(0xFF0F766E),
                    strokeWidth = 2.5.dp,
                )
                Text(
                    "加载作品集…",
                    color = Color(0xFF98A5A1),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.padding(top = 14.dp),
                )
                // Gives a manual way out when loading never finishes, calling forceReload instead
                // of the retry used for failures.
                Text(
                    "没反应？点此重新加载",
                    color = Color(0xFF0F766E),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable { c.forceReload(token) },
                )
            }
        }
        // Drawn last, so if loading and loadFailed are both true this panel covers the loading
        // panel.
        if (c.loadFailed && visible) {
            WebOfflinePanel(
                onRetry = { c.retry(token) },
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
            )
        }
    }

    // rememberUpdatedState lets the network callback, registered once, always see the current
    // token and controller.
    val latestOnRecover by rememberUpdatedState<() -> Unit>({
        // 网络恢复且上次加载失败时重试
        if (c.loadFailed) c.retry(token)
    })
    // Runs even when visible is false, so a failed load can be retried while hidden.
    NetworkRecoverEffect(onRecover = { latestOnRecover() })
}

/**
 * 注册默认网络回调，网络从断开恢复时调用 [onRecover]；随 composition 注册/反注册。
 */
@Composable
private fun NetworkRecoverEffect(onRecover: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit: one registration for the lifetime of this composable, unregistered on
    // dispose.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Example: offline at start gives false, so the first onAvailable counts as a recovery;
        // online at start gives true, so it does not. With no ConnectivityManager it stays false.
        var hasNetwork = cm?.activeNetwork != null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val wasOffline = !hasNetwork
                hasNetwork = true
                if (wasOffline) onRecover()
            }
            override fun onLost(network: Network) {
                // Resetting here makes the next onAvailable count as a recovery.
                hasNetwork = false
            }
        }
        // Registration errors are caught, which only turns off automatic retry. A null cm counts
        // as success, and the unregister call then does nothing.
        val registered = runCatching { cm?.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose {
            if (registered) runCatching { cm?.unregisterNetworkCallback(callback) }
        }
    }
}

/** 是否为 about: 开头的空白页 */
internal fun isBlankPage(url: String?): Boolean = url != null && url.startsWith("about:")

/**
 * 创建绑定到当前 Compose 树的 [ShowcaseWebController]；[enabled]=false 时返回 null。
 * 离开 composition 时调用 destroy 释放 WebView。
 */
@Composable
fun rememberShowcaseWebController(enabled: Boolean): ShowcaseWebController? {
    val context = LocalContext.current
    // Keyed on enabled, so turning it on again builds a new controller.
    val controller = remember(enabled) {
        if (enabled) ShowcaseWebController(context) else null
    }
    // Keyed on the controller: a replaced controller is destroyed, as is the current one when this
    // leaves composition.
    DisposableEffect(controller) {
        onDispose {
            controller?.destroy()
        }
    }
    return controller
}
