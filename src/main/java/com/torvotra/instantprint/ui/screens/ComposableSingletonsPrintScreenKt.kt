/*
 * Holds the print screen's fixed labels, icons and small rows as composable lambdas stored in vals
 * of one object, so each lambda is created once and the same instance can be passed on every
 * recomposition. No member reads or writes state: each one draws only literal text, Material
 * icons, theme colors and fixed sizes. Lambdas with a RowScope receiver can only be invoked where
 * a RowScope is supplied, as in button content slots, while the plain ones fit title, text and
 * icon slots. Nothing here depends on call order.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.Primary
import com.torvotra.instantprint.ui.theme.TextHint
import com.torvotra.instantprint.ui.theme.TextPrimary

/**
 * Stateless composable content shared by the print screen's buttons, dialogs and icons.
 */
object ComposableSingletonsPrintScreenKt {
    internal val liveShootingTitle: @Composable () -> Unit = {
        Text("直播拍摄中")
    }

    /**
     * The RowScope receiver lets this label go straight into a button's content slot, where the
     * button lays it out in its own row.
     */
    internal val cancelPrint: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val continueLiveShooting: @Composable RowScope.() -> Unit = {
        Text("继续直播拍摄")
    }

    internal val switchToPrintShooting: @Composable RowScope.() -> Unit = {
        Text("切到打印拍摄")
    }

    internal val grantPermission: @Composable RowScope.() -> Unit = {
        Text("授予权限")
    }

    internal val nearbyComputerFound: @Composable RowScope.() -> Unit = {
        Text("发现附近的电脑")
    }

    internal val backButton: @Composable RowScope.() -> Unit = {
        Text("返回")
    }

    /**
     * The positional arguments are image, content description, modifier and tint, so this icon is
     * drawn at 16dp in the hint color.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "关闭",
            Modifier.size(16.dp),
            TextHint
        )
    }

    internal val enterComputerDigits: @Composable () -> Unit = {
        Text(
            "输入电脑上显示的数字",
            color = TextHint,
            fontSize = 14.sp
        )
    }

    internal val scanQrButtonContent: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            "扫码连接",
            Modifier.size(22.dp),
            Primary
        )
    }

    /**
     * The icon passes null as its description because the text beside it carries the meaning. Icon
     * and text share one hard-coded color so they read as a single control, with a 6dp gap between
     * them.
     */
    internal val disconnectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.LinkOff,
            null,
            Modifier.size(15.dp),
            Color(0xFFE53935)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "断开连接",
            color = Color(0xFFE53935),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * This skip label and skipButtonSemiBold below show the same text but differ in size and
     * weight (14sp bold against 15sp semibold), so each call site keeps its own look.
     */
    internal val skipButton: @Composable RowScope.() -> Unit = {
        Text(
            "跳过",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The notice tells the user that reading the card pauses receiving new photos, and which USB
     * mode to pick on the camera if it asks.
     */
    internal val cardReadNotice: @Composable () -> Unit = {
        Text("读卡期间会暂停接收新拍照片。如机身要求选择 USB 模式，请选「MTP」或「图像传输」。读完后可返回边拍边收。")
    }

    internal val readCameraPhotos: @Composable () -> Unit = {
        Text("读取相机照片")
    }

    /**
     * No size modifier is given, so the icon keeps Icon's default size and only its tint is set.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回",
            tint = TextPrimary
        )
    }

    internal val switchToCardRead: @Composable RowScope.() -> Unit = {
        Text("切到读卡")
    }

    /**
     * This holds the same text as cancelPrint but is a separate value, so either label can change
     * without affecting the other.
     */
    internal val cancelCardRead: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val skipButtonSemiBold: @Composable RowScope.() -> Unit = {
        Text(
            "跳过",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val rotateIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            "旋转",
            Modifier.size(20.dp),
            Color.White
        )
    }

    /**
     * The 7dp padding on each side of the 18dp icon makes a 32dp box (7 + 18 + 7), with the icon
     * centred in it.
     */
    internal val exitToPrintModeIcon: @Composable () -> Unit = {
        Box(
            Modifier.padding(7.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Home,
                "退出到打印方式选择",
                Modifier.size(18.dp),
                Primary
            )
        }
    }

    /**
     * The row pads 10dp horizontally and 4dp vertically and centres its children vertically, so
     * the 12dp icon lines up with the small text.
     */
    internal val printSettingsRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has a null description because the label next to it names the action.
            Icon(
                Icons.Default.Tune,
                null,
                Modifier.size(12.dp),
                Primary
            )
            Spacer(Modifier.width(4.dp))
            // maxLines = 1 keeps the label on one line, since the 10.5sp text sits in a narrow
            // padded row.
            Text(
                "打印设置",
                color = Primary,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }

    /**
     * Same layout as exitToPrintModeIcon but with a 17dp icon, giving a 31dp box (7 + 17 + 7).
     */
    internal val reprintSkipIcon: @Composable () -> Unit = {
        Box(
            Modifier.padding(7.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Print,
                "补打与跳过",
                Modifier.size(17.dp),
                Primary
            )
        }
    }

    internal val applyTemplateTitle: @Composable () -> Unit = {
        Text(
            "应用合成模板",
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The confirm label uses the Primary color and semibold weight, while cancelApply below uses
     * the hint color, so the two actions look different in the same dialog.
     */
    internal val confirmApply: @Composable RowScope.() -> Unit = {
        Text(
            "确认应用",
            color = Primary,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val cancelApply: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = TextHint
        )
    }
}
