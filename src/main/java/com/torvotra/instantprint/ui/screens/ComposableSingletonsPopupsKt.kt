/*
 * Holds fixed Compose content for popup buttons and small badges, each stored once in a property
 * of a singleton object so every reference gets the same lambda instance. Three take a RowScope
 * receiver and lay out an icon, a spacer and semibold text as a button's row content. Four take no
 * receiver and draw one white 15dp icon. None reads parameters or state, so what each draws never
 * changes.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because of their type, the RowScope lambdas can only be passed to slots that supply a RowScope
 * receiver, such as a Material3 Button's content. Their icons set no tint, so they take the
 * surrounding content color. The white icons do set a tint. Every icon has a null
 * contentDescription, which leaves the adjacent text, where present, to carry the label. The save
 * button is slightly larger than the other two (20dp icon, 8dp gap, 15sp text versus 18dp, 6dp,
 * 14sp).
 */
internal object ComposableSingletonsPopupsKt {

    /**
     * Content of the "复制微信号" button.
     */
    internal val `lambda$-977360661`: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("复制微信号", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

    /**
     * Content of the "跳转官网" button.
     */
    internal val `lambda$1680855522`: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Language, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("跳转官网", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

    /**
     * White video icon.
     */
    internal val `lambda$-1134880574`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Videocam, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White) }

    /**
     * White badge icon.
     */
    internal val `lambda$-1808947359`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Badge, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White) }

    /**
     * White book icon.
     */
    internal val `lambda$1811953152`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Book, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White) }

    /**
     * White forum icon.
     */
    internal val `lambda$1137886367`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Forum, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White) }

    /**
     * Content of the "保存到手机" button.
     */
    internal val `lambda$780495584`: @Composable (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Download, contentDescription = null, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("保存到手机", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}
