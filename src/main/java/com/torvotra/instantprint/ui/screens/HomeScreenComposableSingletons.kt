/*
 * Holds fixed Compose content as fields of one object: dialog titles and messages, field labels,
 * leading icons, and cancel or restore button labels. None of the lambdas captures anything, and
 * each lives in an object field, so every use reads the same instance. Screens can therefore pass
 * them into dialogs and text fields without building a new lambda on each recomposition. Lambdas
 * with a RowScope receiver fit row-scoped slots such as button content, and the others fit plain
 * composable slots like titles, labels and leading icons.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textPrimary

internal object ComposableSingletonsHomeScreenKt {
    internal val uploadLogsCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val uploadLogsTitle: @Composable () -> Unit = {
        Text("上传运行日志", fontWeight = FontWeight.Bold)
    }

    /**
     * The message says the logs go to a support group and contain account and device information
     * but no photo content.
     */
    internal val uploadLogsMessage: @Composable () -> Unit = {
        Text("将把本机的运行日志发送到技术支持群，内容包含账号与设备信息（不含照片内容）。用于排查相机连接、传图等问题。")
    }

    internal val oldPasswordLabel: @Composable () -> Unit = { Text("旧密码") }

    /**
     * The label only states the six-character minimum, so changing that rule also means updating
     * this text.
     */
    internal val newPasswordLabel: @Composable () -> Unit = { Text("新密码（至少 6 位）") }

    internal val confirmNewPasswordLabel: @Composable () -> Unit = { Text("确认新密码") }

    internal val changePasswordCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color(0xFF8E8E93), fontSize = 14.sp)
    }

    internal val realNameLabel: @Composable () -> Unit = { Text("真实姓名") }

    /**
     * A null contentDescription makes the icon decorative for accessibility services, and the
     * field label carries the meaning.
     */
    internal val realNameIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
    }

    internal val idCardLabel: @Composable () -> Unit = { Text("身份证号（18 位）") }

    internal val idCardIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.CreditCard, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
    }

    internal val realNameCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color(0xFF8E8E93), fontSize = 14.sp)
    }

    internal val `lambda$1897615901`: @Composable RowScope.() -> Unit = {
        Text("仅恢复", color = Color(0xFF4CAF50), fontSize = 14.sp)
    }

    /**
     * Unlike the field icons, this icon has the description 旋转 (rotate), so accessibility services
     * announce it.
     */
    internal val `lambda$1114254382`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "旋转", modifier = Modifier.size(20.dp), tint = textPrimary)
    }

    /**
     * Same text and color as the field above but without the 14.sp size, so it takes its font size
     * from the surrounding text style.
     */
    internal val `lambda$1958286645`: @Composable RowScope.() -> Unit = { Text("仅恢复", color = Color(0xFF4CAF50)) }

    internal val `lambda$-1925931465`: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val `lambda$1829314876`: @Composable () -> Unit = { Text("仅恢复到打印页") }

    internal val `lambda$-122235183`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "旋转", modifier = Modifier.size(20.dp), tint = textPrimary)
    }
}
