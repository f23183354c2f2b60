/*
 * Shows a full-screen update dialog that starts a manual check on entry and renders whichever
 * UpdateManager state is current, with one action button for that state. The state and
 * background-download flag are collected from UpdateManager, and every user action goes back
 * through UpdateManager calls or startDownload, so the dialog keeps no update state of its own
 * beyond animation and speed tracking. Dismissal is blocked once a download has finished. Two
 * local helpers turn byte counts and byte rates into short labels for the progress row.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.update.UpdateManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * 版本更新弹窗。
 *
 * 所有更新状态（检查 / 有新版本 / 下载中 / 下载完成 / 无更新 / 失败）
 * 统一在 Dialog 内显示。
 *
 * 顶部图标带渐变 + 轻阴影。
 */
@Composable
fun UpdateDialog(context: Context, onDismiss: () -> Unit) {
    // Both flows are collected with the lifecycle, so updates stop while the host is below STARTED
    // and every emission recomposes the whole dialog body.
    val updateState by UpdateManager.updateState.collectAsStateWithLifecycle()
    val isInBackground by UpdateManager.backgroundDownload.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Read by a plain call during each composition rather than collected, so the shown latest
    // version only changes when some other state change causes a recomposition.
    val currentInfo = UpdateManager.currentUpdateInfo()

    // 进入即自动检查一次
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once each time the dialog enters composition, not on
        // every recomposition.
        UpdateManager.manualCheck(context)
    }

    // usePlatformDefaultWidth is turned off so the inner Box can fill the window and draw its own
    // dimmed backdrop and card width.
    Dialog(
        onDismissRequest = {
            if (updateState !is UpdateManager.UpdateState.Downloaded) {
                // Back presses and platform dismiss requests are ignored in the Downloaded state;
                // when an update is on offer, its latestVersion is passed to ignoreVersion before
                // closing.
                val available = updateState as? UpdateManager.UpdateState.UpdateAvailable
                if (available != null) {
                    UpdateManager.ignoreVersion(context, available.info.latestVersion)
                }
                onDismiss()
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The full-screen backdrop repeats the onDismissRequest rules for taps outside the card:
        // it is disabled once Downloaded, and it records the offered version as ignored.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable(
                    enabled = updateState !is UpdateManager.UpdateState.Downloaded,
                    onClick = {
                        val available = updateState as? UpdateManager.UpdateState.UpdateAvailable
                        if (available != null) {
                            UpdateManager.ignoreVersion(context, available.info.latestVersion)
                        }
                        onDismiss()
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The card's own clickable uses this source with no indication, so taps on the card
            // are consumed without a ripple and never reach the backdrop's dismiss handler.
            val cardInteraction = remember { MutableInteractionSource() }

            // 弹窗卡片：扁平底 + 阴影
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp, vertical = 0.dp)
                    .shadow(
                        elevation = 18.dp,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .clickable(interactionSource = cardInteraction, indication = null) { /* 拦截穿透 */ }
                    .padding(horizontal = 24.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 顶部图标
                val floatAnim = rememberInfiniteTransition(label = "updateIconFloat")
                // Runs 0 to 1 over 1600 ms and back again forever, since RepeatMode.Reverse plays
                // each leg in turn.
                val floatY by floatAnim.animateFloat(
                    initialValue = 0f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1600, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "updateIconFloatY"
                )
                // Clipping the 62 dp box with a 31 dp corner radius makes it a circle;
                // translationY is in pixels, so (floatY - 0.5) * 3 bobs the icon between -1.5 and
                // +1.5 px.
                Box(
                    modifier = Modifier
                        .size(62.dp)
                        .graphicsLayer { translationY = (floatY - 0.5f) * 3f }
                        .clip(RoundedCornerShape(31.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFF6A9BFF), primary)
                            )
                        )
                        .shadow(
                            elevation = 6.dp,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The content description is null, so accessibility services skip this icon.
                    Icon(
                        Icons.Default.SystemUpdate,
                        null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.height(14.dp))

                // Only Downloading, Downloaded and Error get their own titles; every other state,
                // including Checking and UpdateAvailable, falls back to the generic heading.
                Text(
                    text = when (updateState) {
                        is UpdateManager.UpdateState.Downloading -> "正在下载新版本"
                        is UpdateManager.UpdateState.Downloaded -> "新版本已就绪"
                        is UpdateManager.UpdateState.Error -> "更新失败"
                        else -> "版本更新"
                    },
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1C1C1E)
                )

                // 版本对比（始终显示）
                Spacer(Modifier.height(6.dp))
                // The server line is appended only when currentInfo is non-null, so before a check
                // returns info the text stays a single line.
                Text(
                    text = "当前版本 v4.3.20" +
                        (currentInfo?.let { "\n服务器最新版本 v${it.latestVersion}" } ?: ""),
                    fontSize = 13.sp,
                    color = Color(0xFF8E8E93),
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(18.dp))

                // 状态内容区（状态切换时淡入淡出）
                val stateKey = when (updateState) {
                    is UpdateManager.UpdateState.Checking -> "checking"
                    is UpdateManager.UpdateState.UpdateAvailable -> "available"
                    is UpdateManager.UpdateState.Downloading -> "downloading"
                    is UpdateManager.UpdateState.Downloaded -> "downloaded"
                    is UpdateManager.UpdateState.NoUpdate -> "noupdate"
                    is UpdateManager.UpdateState.Error -> "error"
                    else -> "idle"
                }
                // The content is keyed by a string rather than the state object, so repeated
                // Downloading emissions with new progress keep the key "downloading" and update in
                // place instead of fading out and back in on every tick.
                AnimatedContent(
                    targetState = stateKey,
                    transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(150)) },
                    label = "updateStateContent"
                ) { key ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Branches read the current updateState, not the key they were built for,
                        // so the outgoing content during a fade may already see a newer state.
                        when (key) {
                            // ── 检查中 ──
                            "checking" -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(26.dp),
                                    color = primary,
                                    strokeWidth = 2.5.dp
                                )
                                Spacer(Modifier.height(10.dp))
                                Text("正在检查更新...", fontSize = 14.sp, color = Color(0xFF3A3A3C))
                            }

                            // ── 有新版本 ──
                            "available" -> {
                                // When the state has already moved on while this content fades
                                // out, the safe cast yields null and the branch draws nothing
                                // instead of throwing.
                                val avail = updateState as? UpdateManager.UpdateState.UpdateAvailable ?: return@Column
                                // Blank release notes are skipped entirely, leaving only the
                                // download prompt.
                                if (avail.info.releaseNotes.isNotBlank()) {
                                    Text(
                                        avail.info.releaseNotes,
                                        fontSize = 14.sp,
                                        color = Color(0xFF3A3A3C),
                                        textAlign = TextAlign.Center
                                    )
                                }
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "是否立即下载并安装？",
                                    fontSize = 13.sp,
                                    color = Color(0xFF8E8E93),
                                    textAlign = TextAlign.Center
                                )
                            }

                            // ── 下载中（含速度 / 百分比 / 字节）──
                            "downloading" -> {
                                // Same guard as the other branches: an outgoing Downloading view
                                // whose state has changed renders empty.
                                val dl = updateState as? UpdateManager.UpdateState.Downloading ?: return@Column
                                // Progress is treated as a 0–100 percentage; the int drives the
                                // number label and the fraction drives the bar, both easing over
                                // 300 ms toward each new value.
                                val pct by animateIntAsState(dl.progress, tween(300), label = "downloadProgress")
                                val pctFloat by animateFloatAsState(dl.progress / 100f, tween(300), label = "progressFraction")

                                // 速度追踪
                                var lastBytes by remember { mutableStateOf(0L) }
                                // These remembered values live only while the downloading content
                                // is composed, so leaving and re-entering the state starts speed
                                // tracking from scratch.
                                var lastTime by remember { mutableStateOf(0L) }
                                val speedText = remember { mutableStateOf("") }
                                // Keyed on downloadedBytes, so it reruns only when the byte count
                                // changes; the first run just records a baseline because lastTime
                                // is still 0.
                                LaunchedEffect(dl.downloadedBytes) {
                                    // 速度在真实下载字节数发生变化时重新计算
                                    val now = System.currentTimeMillis()
                                    if (lastTime > 0L) {
                                        val elapsed = now - lastTime
                                        // Guards against division by zero when two updates land in
                                        // the same millisecond. Example: 524288 new bytes after
                                        // 500 ms gives 524288 * 1000 / 500 = 1048576 B/s, shown as
                                        // "1.0 MB".
                                        if (elapsed > 0L) {
                                            // A zero or negative delta gives an empty string from
                                            // updateFormatSpeed, which hides the speed label until
                                            // a positive rate is measured.
                                            speedText.value = updateFormatSpeed((dl.downloadedBytes - lastBytes) * 1000L / elapsed)
                                        }
                                    }
                                    // Updated on every run, including the baseline run, so each
                                    // rate covers only the interval since the previous byte
                                    // change.
                                    lastBytes = dl.downloadedBytes
                                    lastTime = now
                                }

                                // 自定义进度条：浅灰轨道 + 蓝渐变填充，无阴影
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(8.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFFF0F0F2))
                                ) {
                                    // Clamped to 0–1 because fillMaxWidth expects a fraction in
                                    // that range and the animated value comes straight from the
                                    // reported percentage.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth(pctFloat.coerceIn(0f, 1f))
                                            .fillMaxHeight()
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(
                                                Brush.horizontalGradient(listOf(Color(0xFF6A9BFF), primary))
                                            )
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                Text("${pct}%", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1C1C1E))
                                Spacer(Modifier.height(4.dp))
                                // Uses currentInfo rather than the Downloading state for the
                                // version, so the version text is empty if currentInfo is null.
                                Text("正在下载 v${currentInfo?.latestVersion ?: ""} 更新包", fontSize = 13.sp, color = Color(0xFF8E8E93), textAlign = TextAlign.Center)
                                Spacer(Modifier.height(10.dp))
                                // 字节 + 网速 行
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // totalBytes of zero or less shows as "0 B" through
                                    // updateFormatFileSize.
                                    Text(
                                        text = updateFormatFileSize(dl.downloadedBytes) + " / " + updateFormatFileSize(dl.totalBytes),
                                        fontSize = 12.sp,
                                        color = Color(0xFF8E8E93),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // Stays hidden until at least two byte updates have arrived,
                                    // since the first one only sets the baseline.
                                    if (speedText.value.isNotBlank()) {
                                        Text(
                                            speedText.value + "/s",
                                            fontSize = 12.sp,
                                            color = primary,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }
                                }
                                // Shown once the background flag is set; the matching action
                                // button disappears at the same time.
                                if (isInBackground) {
                                    Spacer(Modifier.height(8.dp))
                                    Text("已转为后台下载，可继续使用软件", fontSize = 12.sp, color = primary, textAlign = TextAlign.Center)
                                }
                            }

                            // ── 下载完成 ──
                            "downloaded" -> {
                                // Falls back to an empty view if the state changed while this
                                // content is fading out.
                                val dl = updateState as? UpdateManager.UpdateState.Downloaded ?: return@Column
                                Text(
                                    text = "v${dl.info.latestVersion} 已准备就绪，点击下方按钮完成升级",
                                    fontSize = 14.sp,
                                    color = Color(0xFF3A3A3C),
                                    textAlign = TextAlign.Center
                                )
                            }

                            // ── 无更新 ──
                            "noupdate" -> {
                                Text(
                                    "已是最新版本",
                                    fontSize = 15.sp,
                                    color = Color(0xFF34C759),
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center
                                )
                            }

                            // ── 错误 ──
                            "error" -> {
                                // Renders the error's message as given; the title above already
                                // reads as a failure.
                                val err = updateState as? UpdateManager.UpdateState.Error ?: return@Column
                                Text(err.message, fontSize = 13.sp, color = Color(0xFFE53935), textAlign = TextAlign.Center)
                            }

                            // ── 默认初始 ──
                            else -> {
                                // Reached for any state not mapped to a key, including Idle,
                                // matching the check button that Idle offers below.
                                Text(
                                    "点击下方「检查版本」按钮获取最新信息",
                                    fontSize = 13.sp,
                                    color = Color(0xFF8E8E93),
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))

                // 操作按钮
                val actionPair: Pair<String, (() -> Unit)?> = when {
                    // Each branch pairs a label with a click handler; a null handler means no
                    // button is drawn for that state.
                    updateState is UpdateManager.UpdateState.Idle -> "检查版本" to {
                        scope.launch { UpdateManager.manualCheck(context) }
                    }
                    // Checking also offers a re-check, so the button stays visible and can start
                    // another check while one is in progress.
                    updateState is UpdateManager.UpdateState.Checking ||
                    updateState is UpdateManager.UpdateState.NoUpdate ||
                    updateState is UpdateManager.UpdateState.Error ->
                        "重新检查" to { scope.launch { UpdateManager.manualCheck(context) } }
                    updateState is UpdateManager.UpdateState.UpdateAvailable -> {
                        // The cast is captured here so the click uses the UpdateAvailable value
                        // seen when this composition ran.
                        val available = updateState as UpdateManager.UpdateState.UpdateAvailable
                        "立即更新" to {
                            // Launched in the composition-bound scope, so this coroutine is
                            // cancelled when the dialog leaves composition.
                            scope.launch { startDownload(context, available) }
                        }
                    }
                    updateState is UpdateManager.UpdateState.Downloading -> {
                        // Once switched to background, no button is offered, because there is no
                        // further action until the download finishes.
                        if (!isInBackground) "后台下载" to { UpdateManager.switchToBackgroundDownload() }
                        else "" to null
                    }
                    updateState is UpdateManager.UpdateState.Downloaded -> {
                        // The APK path is wrapped in a File at click time; dismissal is blocked in
                        // this state, so this button is the only control on the card.
                        val dl = updateState as UpdateManager.UpdateState.Downloaded
                        "立即安装" to { UpdateManager.installApk(context, File(dl.apkPath)) }
                    }
                    else -> "" to null
                }
                // actionText is only used when actionClick is non-null, so the empty labels above
                // are never drawn.
                val (actionText, actionClick) = actionPair

                // States with a null handler, such as a background download, show no button, and
                // the card ends after the spacer.
                if (actionClick != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clip(RoundedCornerShape(23.dp))
                            .background(primary)
                            .clickable(onClick = actionClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = actionText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }
                }
            }
        }
    }
}

// ==========================================
// 工具函数：格式化字节 / 网速
// ==========================================

private fun updateFormatFileSize(bytes: Long): String {
    // Zero or negative sizes short-circuit to "0 B", which also covers an unknown total length.
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var idx = 0
    // Divides by 1024 until the value drops below 1024 or the largest unit is reached. Example:
    // 1536 becomes 1.5 and prints "1.5 KB"; sizes beyond the GB range stay in GB, such as "5120.0
    // GB".
    while (value >= 1024 && idx < units.lastIndex) {
        value /= 1024
        idx++
    }
    // Uses String.format with the default locale, so the decimal separator follows the device
    // settings.
    return "%.1f %s".format(value, units[idx])
}

/**
 * Returns a rate without the "/s" suffix, which the caller appends.
 */
internal fun updateFormatSpeed(bytesPerSec: Long): String {
    // The empty result is the signal the caller uses to hide the speed label.
    if (bytesPerSec <= 0) return ""
    return when {
        // Below 1024 the whole byte count is printed with no decimal, e.g. 512 gives "512 B"; 1536
        // gives "1.5 KB" and 2097152 gives "2.0 MB", and there is no unit above MB.
        bytesPerSec < 1024 -> "$bytesPerSec B"
        bytesPerSec < 1024 * 1024 -> "%.1f KB".format(bytesPerSec / 1024.0)
        else -> "%.1f MB".format(bytesPerSec / 1024.0 / 1024.0)
    }
}
