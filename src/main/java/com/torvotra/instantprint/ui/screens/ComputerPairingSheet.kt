/*
 * Shows a modal bottom sheet that walks the user through connecting to a computer, either over the
 * local network using the discovery results or through the cloud path via the caller's callbacks.
 * The sheet collects four flows (discovered computers, discovery error, connection state,
 * connecting flag) and keeps local flags (attempted, transitionSettled, cloudIntroFinished,
 * searchTimedOut). Timed LaunchedEffects turn those flags into derived busy and connected values.
 * The title, subtitle, button label and button action are each picked by ordered when-branches
 * over that derived state, so branch order decides which text wins. A Canvas helper draws the
 * Wi-Fi artwork from a repeating 0–1 breathe value.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.connection.NearbyComputerDiscovery
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.connect
import kotlinx.coroutines.delay

/**
 * Bottom sheet that pairs the phone with a computer, either on the local network
 * or through cloud printing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComputerPairingSheet(
    viewModel: MainViewModel,
    discovery: NearbyComputerDiscovery,
    autoConnect: Boolean,
    cloud: Boolean,
    cloudLoggedIn: Boolean,
    cloudBusy: Boolean,
    cloudReady: Boolean,
    cloudReason: String?,
    onCloudConnect: () -> Unit,
    onLogin: () -> Unit,
    onDismiss: () -> Unit,
) {
    val computers by discovery.computers.collectAsStateWithLifecycle()
    val error by discovery.error.collectAsStateWithLifecycle()
    val state by viewModel.connectionState.collectAsStateWithLifecycle()
    val connecting by viewModel.isConnecting.collectAsStateWithLifecycle()
    var selectedId by remember { mutableStateOf<String?>(null) }
    var attempted by remember { mutableStateOf(false) }
    var transitionSettled by remember { mutableStateOf(false) }
    var cloudIntroFinished by remember { mutableStateOf(false) }
    var searchTimedOut by remember { mutableStateOf(false) }
    var scanRequest by remember { mutableIntStateOf(0) }
    // With a selection, the computer is looked up by id and becomes null if that entry leaves the
    // list. Without one, singleOrNull picks a computer only when exactly one is found: zero or two
    // entries both give null.
    val computer = if (selectedId != null) computers.firstOrNull { it.id == selectedId } else computers.singleOrNull()
    // In cloud mode the sheet stays busy during the 1400 ms intro after an attempt, even if
    // cloudBusy is already false, so the close button and list rows stay disabled through it.
    val busy = if (cloud) cloudBusy || (attempted && !cloudIntroFinished) else connecting
    // A cloud connection counts only after all four flags hold, so it appears at least 1400 ms
    // after the attempt, and 650 ms after busy clears. Wi-Fi mode uses the view model's state
    // directly.
    val connected = if (cloud) attempted && transitionSettled && cloudReady && cloudIntroFinished else state.isConnected

    // Runs on first composition and again each time scanRequest changes. A new key cancels the
    // pending delay and clears the flag, so a rescan restarts the full 8000 ms wait before the
    // not-found text is shown.
    LaunchedEffect(scanRequest) {
        searchTimedOut = false
        delay(8000)
        searchTimedOut = true
    }

    // Mark the attempt as settled shortly after it stops being busy.
    LaunchedEffect(attempted, busy) {
        // If busy turns true again before the 650 ms pass, the effect restarts and the pending
        // assignment is cancelled. transitionSettled therefore goes true only after 650 ms without
        // busy.
        if (attempted && !busy) {
            delay(650)
            transitionSettled = true
        }
    }

    // The only assignment here sets the flag to true once the delay completes.
    LaunchedEffect(attempted, cloud) {
        if (cloud && attempted) {
            delay(1400)
            cloudIntroFinished = true
        }
    }

    // Auto-connect once: cloud when it is ready, Wi-Fi only when exactly one computer is found.
    LaunchedEffect(autoConnect, computers, cloudReady, busy) {
        // attempted is read but is not a key. Once an attempt is made, later reruns from
        // computers, cloudReady or busy changes return at once, so auto-connect fires at most once
        // per sheet.
        if (!autoConnect || attempted || busy) return@LaunchedEffect
        when {
            cloud && cloudReady -> {
                attempted = true
                transitionSettled = false
                onCloudConnect()
            }
            // With two or more computers the effect does nothing, and the user must pick one from
            // the list.
            !cloud && computers.size == 1 -> {
                attempted = true
                transitionSettled = false
                viewModel.connect(computers.single().url)
            }
        }
    }
    // Dismisses after 2400 ms for cloud or 3000 ms for Wi-Fi. A manual Wi-Fi connect without
    // autoConnect never closes the sheet by itself. If connected drops before the delay ends, the
    // effect restarts and the dismissal is cancelled.
    LaunchedEffect(connected) {
        if (connected && (autoConnect || cloud)) {
            delay(if (cloud) 2400L else 3000L)
            onDismiss()
        }
    }

    val accent = if (connected) Color(0xFF259F75) else Color(0xFF5267DF)
    // The first matching branch wins. Example: cloud, attempted, intro finished, busy false but
    // less than 650 ms since it cleared: the branch at 146 fails, 147 matches, and the sync title
    // shows.
    val title = when {
        connected -> if (cloud) "云打印已连接" else "连接成功"
        cloud && attempted && !cloudIntroFinished -> "正在建立云端连接"
        cloud && attempted && !connected && (busy || !transitionSettled) -> "正在同步打印状态"
        attempted && !transitionSettled -> "正在连接电脑"
        cloud -> "连接云端电脑"
        computer != null -> "发现附近的电脑"
        computers.isNotEmpty() -> "选择要连接的电脑"
        searchTimedOut -> "暂未发现电脑"
        else -> "正在寻找你的电脑"
    }
    // After a cloud attempt has settled without connecting, the subtitle shows cloudReason, or a
    // fixed hint when that is null. In Wi-Fi mode with an empty list it shows the discovery error,
    // or a setup hint.
    val subtitle = when {
        connected -> if (cloud) "连接已就绪，即将进入打印" else "已准备好，可以开始打印"
        cloud && attempted && (!cloudIntroFinished || !transitionSettled || busy) ->
            "正在同步手机与电脑的云打印状态"
        attempted && transitionSettled && cloud -> cloudReason ?: "电脑暂未就绪，请确认已登录同一账号"
        attempted && transitionSettled -> "连接未完成，请检查电脑端后重试"
        cloud && !cloudLoggedIn -> "登录同一账号，即可连接远端电脑"
        cloud -> "无需处于同一 Wi-Fi，电脑端需已开启云打印"
        computer != null -> computer.name
        computers.isNotEmpty() -> "发现 ${computers.size} 台电脑，请选择本次使用的设备"
        else -> error ?: "让手机和电脑连接同一网络，并打开电脑端连接服务"
    }
    // skipPartiallyExpanded opens the sheet fully expanded. Dismiss requests from outside the
    // buttons go straight to onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = Color(0xFFFAFBFF),
    ) {
        Box {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.dp)
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(if (cloud) "云打印" else "局域网配对", color = Color.Gray, fontSize = 13.sp)
                    // Closing is blocked while busy so the sheet is not dropped in the middle of
                    // an attempt.
                    TextButton(onClick = onDismiss, enabled = !busy) { Text("关闭") }
                }
                if (cloud) CloudPairingArtwork(connected) else ComputerPairingArtwork(connected, accent)
                Text(
                    text = title,
                    color = Color(0xFF222634),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = subtitle,
                    color = Color(0xFF777C8D),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // The picker appears only in Wi-Fi mode with more than one result. It scrolls on
                // its own inside a 170 dp cap so a long list does not push the button down.
                if (!cloud && computers.size > 1 && !connected) {
                    Column(
                        Modifier
                            .heightIn(max = 170.dp)
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        computers.forEach { item ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color.White, RoundedCornerShape(14.dp)).clickable(enabled = !busy) { selectedId = item.id }.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                // onClick is null so the row's clickable handles the tap and the
                                // radio button only reflects the resolved computer.
                                RadioButton(selected = item.id == computer?.id, onClick = null)
                                Text(item.name, Modifier.padding(start = 8.dp), color = Color(0xFF222634), maxLines = 1)
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
                if (cloud && connected) {
                    Text(
                        "正在准备打印界面…",
                        Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .wrapContentHeight(Alignment.CenterVertically),
                        color = accent,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // Enabled when connected, or when idle and there is a cloud path, an empty
                    // list to rescan, or a resolved computer. Example: three computers and nothing
                    // selected gives computer == null, so the button stays disabled.
                    val enabled = connected || (!busy && (cloud || computers.isEmpty() || computer != null))
                    Button(
                        onClick = {
                            when {
                                connected -> onDismiss()
                                // Closes the sheet before starting login.
                                cloud && !cloudLoggedIn -> {
                                    onDismiss()
                                    onLogin()
                                }
                                // Reached in practice only with an empty list, since a non-empty
                                // list with no resolved computer disables the button. Restarting
                                // discovery and bumping scanRequest also restarts the 8000 ms
                                // timeout.
                                !cloud && computer == null -> {
                                    discovery.start()
                                    scanRequest++
                                }
                                else -> {
                                    // Resetting transitionSettled shows the spinner and the
                                    // connecting title until the settle effect sets it again.
                                    attempted = true
                                    transitionSettled = false
                                    if (cloud) {
                                        onCloudConnect()
                                    } else if (computer != null && discovery.computers.value.any { it.id == computer.id }) {
                                        viewModel.connect(computer.url)
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(17.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) {
                        // The spinner shows from the tap until the attempt settles, and stays
                        // hidden once connected.
                        if (attempted && !transitionSettled && !connected) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        // Label priority matches the click branches above: connected, login
                        // needed, connecting, rescan, choose first, then plain connect.
                        Text(when { connected -> "开始打印"; cloud && !cloudLoggedIn -> "登录并连接"; attempted && !transitionSettled -> "正在连接"; !cloud && computers.isEmpty() -> "重新搜索"; !cloud && computer == null && computers.isNotEmpty() -> "请先选择电脑"; else -> "连接" }, fontSize = 16.sp)
                    }
                }
                if (!cloud && !connected) {
                    // Offered only in Wi-Fi mode before connecting. It calls onCloudConnect
                    // directly and does not change the attempt flags here.
                    TextButton(onClick = onCloudConnect, enabled = !busy) { Text("改用云打印") }
                } else Spacer(Modifier.height(18.dp))
            }
            // messages raised while the sheet is open show in its own window, over the sheet, which keeps its size
            Box(Modifier.matchParentSize()) { DialogMessageHost() }
        }
    }
}

/**
 * Breathing pulse rings in the accent colour around a drawn computer.
 */
@Composable
private fun ComputerPairingArtwork(connected: Boolean, accent: Color) {
    // breathe runs 0→1 over 2000 ms and then back, so one full cycle takes 4000 ms.
    val transition = rememberInfiniteTransition(label = "computer-pairing")
    val breathe by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2000, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "breathing",
    )
    Canvas(Modifier.fillMaxWidth().height(140.dp)) {
        drawComputerArtwork(connected, accent, breathe)
    }
}

/**
 * Every size scales from diameter, so the drawing keeps its proportions at any width. Example: a
 * 360 dp canvas gives diameter = 0.46 × 360 = 165.6 dp and a monitor 165.6 × 104.3 dp. The monitor
 * is centred near 68.6 dp in the 140 dp height and rises up to 4 dp at breathe = 1.
 */
private fun DrawScope.drawComputerArtwork(connected: Boolean, accent: Color, breathe: Float) {
    val center = Offset(size.width / 2f, size.height * 0.49f)
    // Capping the width at 380 dp keeps the artwork from growing on wide screens.
    val diameter = 0.46f * minOf(size.width, 380.dp.toPx())
    val monitorWidth = diameter
    val monitorHeight = diameter * 0.63f
    val monitorTop = center.y - monitorHeight / 2f - breathe * 4.dp.toPx()
    val monitorBottom = monitorTop + monitorHeight
    val monitorCenter = Offset(center.x, monitorTop + monitorHeight * 0.48f)
    val monitorRadius = diameter * 0.135f

    // The soft glow fades from 17 % accent at the centre to transparent at radius diameter.
    drawCircle(
        brush = Brush.radialGradient(listOf(accent.copy(alpha = 0.17f), Color.Transparent), center = center, radius = diameter),
        radius = diameter,
        center = center,
    )
    // Three thin rings at 0.51, 0.62 and 0.73 of diameter. Their alpha pulses from 0.08 to 0.12
    // with breathe.
    for (ring in 0..2) {
        drawCircle(
            color = accent.copy(alpha = 0.08f + breathe * 0.04f),
            radius = diameter * (0.51f + ring * 0.11f),
            center = center,
            style = Stroke(width = 1.dp.toPx()),
        )
    }
    // The shadow is placed from monitorBottom, so it moves with the monitor while breathing.
    drawOval(
        color = Color.Black.copy(alpha = 0.07f),
        topLeft = Offset(center.x - diameter * 0.6f, monitorBottom + 24.dp.toPx()),
        size = Size(diameter * 1.2f, 12.dp.toPx()),
    )
    drawRoundRect(
        color = Color(0xFF30394C),
        topLeft = Offset(center.x - monitorWidth / 2f, monitorTop),
        size = Size(monitorWidth, monitorHeight),
        cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
    )
    // The screen is inset 6 dp on each side inside the dark frame.
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFFCED7FF), Color(0xFFEDF3FF), accent.copy(alpha = 0.45f))),
        topLeft = Offset(center.x - monitorWidth / 2f + 6.dp.toPx(), monitorTop + 6.dp.toPx()),
        size = Size(monitorWidth - 12.dp.toPx(), monitorHeight - 12.dp.toPx()),
        cornerRadius = CornerRadius(7.dp.toPx(), 7.dp.toPx()),
    )
    drawCircle(color = Color.White.copy(alpha = 0.85f), radius = monitorRadius, center = monitorCenter)
    // Connected draws a three-point check mark on the white disc. Otherwise a 6 dp accent dot
    // pulses between 0.5 and 0.9 alpha.
    if (connected) {
        val mark = Path().apply {
            moveTo(center.x - diameter * 0.06f, monitorCenter.y)
            lineTo(center.x - diameter * 0.01f, monitorTop + monitorHeight * 0.55f)
            lineTo(center.x + diameter * 0.08f, monitorTop + monitorHeight * 0.39f)
        }
        drawPath(mark, accent, style = Stroke(width = 3.dp.toPx()))
    } else {
        drawCircle(accent.copy(alpha = 0.5f + breathe * 0.4f), radius = 6.dp.toPx(), center = monitorCenter)
    }
    // The top edge matches the monitor width. The bottom corners use monitorHeight as the
    // half-width, giving 1.26 × diameter, so the 17 dp stand widens downward.
    val stand = Path().apply {
        moveTo(center.x - monitorWidth / 2f, monitorBottom)
        lineTo(center.x + monitorWidth / 2f, monitorBottom)
        lineTo(center.x + monitorHeight, monitorBottom + 17.dp.toPx())
        lineTo(center.x - monitorHeight, monitorBottom + 17.dp.toPx())
        close()
    }
    drawPath(stand, Brush.verticalGradient(listOf(Color(0xFFE0E4EF), Color(0xFFB5BCCC))))
    // A bar 0.24 × diameter wide and 3 dp tall, centred 4 dp below the monitor, drawn over the
    // stand.
    drawRoundRect(
        color = Color(0xFF9EA7BA),
        topLeft = Offset(center.x - diameter * 0.12f, monitorBottom + 4.dp.toPx()),
        size = Size(diameter * 0.24f, 3.dp.toPx()),
        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
    )
}
