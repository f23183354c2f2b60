/*
 * Holds fixed button bodies, each a RowScope composable that draws either one text label or an
 * icon followed by a label. A caller can pass the same stored lambda as a button's content on
 * every recomposition instead of building a new one. Entries differ only in text, font size,
 * weight and color. Several entries have the same text and size but are separate values.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.theme.textSecondary

// Button content lambdas shared by the dialogs in DialogComponents.kt.
object ComposableSingletonsDialogComponents {
    /**
     * Cancel label at 13sp, one step smaller than the 14sp cancel variants below.
     */
    internal val `cancelButtonLabel13`: @Composable RowScope.() -> Unit = {
            Text("取消", fontSize = 13.sp)

    }

    internal val `cancelButtonLabel14`: @Composable RowScope.() -> Unit = {
            Text("取消", fontSize = 14.sp)

    }

    internal val `confirmDeleteLabel`: @Composable RowScope.() -> Unit = {
            Text("确认删除", fontSize = 14.sp)

    }

    /**
     * Same text and size as cancelButtonLabel14, but a distinct value, so editing one leaves the
     * other unchanged.
     */
    internal val `cancelButtonLabel14Alt`: @Composable RowScope.() -> Unit = {
            Text("取消", fontSize = 14.sp)

    }

    internal val `switchLabel`: @Composable RowScope.() -> Unit = {
            Text("切换", fontSize = 14.sp)

    }

    internal val `cancelButtonLabel14Third`: @Composable RowScope.() -> Unit = {
            Text("取消", fontSize = 14.sp)

    }

    internal val `switchLabelAlt`: @Composable RowScope.() -> Unit = {
            Text("切换", fontSize = 14.sp)

    }

    /**
     * From here through networkSettingsLabel, the text-only labels use 12sp.
     */
    internal val `readCameraPhotoLabel`: @Composable RowScope.() -> Unit = {
            Text("读取相机照片", fontSize = 12.sp)

    }

    internal val `returnAndReceiveLabel`: @Composable RowScope.() -> Unit = {
            Text("返回边拍边收", fontSize = 12.sp)

    }

    internal val `connectHelpLabel`: @Composable RowScope.() -> Unit = {
            Text("连接帮助", fontSize = 12.sp)

    }

    /**
     * This is the only entry with an icon: an 18dp drawable, then a 6dp gap, then semibold text,
     * placed left to right by the row. The icon's contentDescription is null, so accessibility
     * relies on the text.
     */
    internal val `importFromPhoneLabel`: @Composable RowScope.() -> Unit = {
            Icon(painterResource(R.drawable.workspace_add_photo_alternate), contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("从手机导入照片", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

    }

    internal val `copyInfoLabel`: @Composable RowScope.() -> Unit = {
            Text("复制信息", fontSize = 12.sp)

    }

    internal val `networkSettingsLabel`: @Composable RowScope.() -> Unit = {
            Text("网络设置", fontSize = 12.sp)

    }

    /**
     * This is the only label that sets a color, textSecondary from the theme. The other labels
     * take the surrounding content color.
     */
    internal val `closeLabel`: @Composable RowScope.() -> Unit = {
            Text("关闭", color = textSecondary, fontSize = 13.sp)

    }
}
