/*
 * Holds the connection screen's fixed pieces of Compose UI as shared lambdas, each stored once in
 * a JvmField of this object so callers pass the same instance on every recomposition instead of
 * building new content. Only the scan button content takes a value: a Boolean that chooses between
 * its busy and idle layouts. Each lambda must be invoked inside a composition. Those typed with a
 * RowScope receiver can only go into Row-based slots, such as a button's content.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiFind
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.textSecondary

object ComposableSingletonsConnectionScreenKt {
    // Scan button content, switched on the scanning state
    @kotlin.jvm.JvmField
    val lambda1347553280: @Composable ((Boolean) -> Unit) = { scanning ->
        if (scanning) {
            // While scanning, an 18dp spinner takes the place of the idle state's 18dp icon, so
            // the button's height stays about the same when the state flips.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(modifier = Modifier.width(6.dp))
                Text("扫描中...", fontSize = 13.sp)
            }
        } else {
        // Idle layout: a 4dp gap between icon and label, against 6dp beside the spinner.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Default.WifiFind, null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text("扫描局域网", fontSize = 13.sp)
            }
        }
    }

    /**
     * The dropdown arrow carries a content description for accessibility and uses the theme's
     * secondary text tint.
     */
    @kotlin.jvm.JvmField
    val lambda1358404498: @Composable (() -> Unit) = { Icon(Icons.Default.ArrowDropDown, "选择网段", tint = textSecondary) }

    /**
     * The scan-code button content reuses the icon size and spacing of the idle scan button, so
     * the two buttons match.
     */
    @kotlin.jvm.JvmField
    val lambda1272048810: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("扫码", fontSize = 13.sp)
    }

    @kotlin.jvm.JvmField
    val lambda2086054895: @Composable (RowScope.() -> Unit) = { Text("返回") }

    @kotlin.jvm.JvmField
    val lambda753623324: @Composable (RowScope.() -> Unit) = { Text("授予权限") }

    @kotlin.jvm.JvmField
    val lambda872423380: @Composable (() -> Unit) = { Text(text = "连接指引", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }

    /**
     * The clear and copy labels share one fixed ARGB color instead of a MaterialTheme color, so
     * theme changes leave them as they are.
     */
    @kotlin.jvm.JvmField
    val lambdaNeg1457656087: @Composable (RowScope.() -> Unit) = { Text("清空", color = Color(0xFF2196F3)) }

    @kotlin.jvm.JvmField
    val lambdaNeg203802375: @Composable (() -> Unit) = { Text("223") }

    /**
     * The steps are spaced 16dp apart and show in call order. Their numbers are plain strings
     * passed to GuideStep, so adding a step means renumbering by hand.
     */
    @kotlin.jvm.JvmField
    val lambdaNeg21511531: @Composable (() -> Unit) = { Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        GuideStep("1", "连接同一局域网", "请确保手机和电脑已连接至同一个 WiFi 网络")
        GuideStep("2", "输入数字连接", "输入电脑屏幕上方显示的数字，点击下方连接按钮即可完成配对")
        GuideStep("3", "小米路由器需关闭 AP 隔离", "小米路由器默认开启 AP 隔离（IP 隔离），会导致手机无法连接电脑。请在路由器管理页面 → 常用设置 → Wi-Fi 设置中关闭「AP 隔离」")
        GuideStep("4", "小米手机需关闭网络优化", "小米/红米手机请在 设置 → WLAN → 高级设置 中关闭「WiFi 助手」和「智能选网」功能，避免自动切换网络导致断连")
    } }

    @kotlin.jvm.JvmField
    val lambdaNeg275897152: @Composable (RowScope.() -> Unit) = { Text("复制", color = Color(0xFF2196F3)) }

    @kotlin.jvm.JvmField
    val lambdaNeg309704224: @Composable (RowScope.() -> Unit) = { Text("断开", fontSize = 14.sp, fontWeight = FontWeight.Medium) }

    /**
     * This warning icon has a description, while the one at the end passes null, so screen readers
     * skip that one as decorative.
     */
    @kotlin.jvm.JvmField
    val lambdaNeg647276459: @Composable (() -> Unit) = { Icon(Icons.Filled.Warning, "连接指引", modifier = Modifier.size(24.dp), tint = Color(0xFFFF9800)) }

    @kotlin.jvm.JvmField
    val lambda401137677: @Composable (RowScope.() -> Unit) = { Text("知道了") }

    @kotlin.jvm.JvmField
    val lambda1766358291: @Composable (() -> Unit) = { Icon(Icons.Filled.Warning, null, tint = Color(0xFFFF9800)) }

}
