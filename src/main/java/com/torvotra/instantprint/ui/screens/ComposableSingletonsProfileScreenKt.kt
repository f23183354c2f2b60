/*
 * Keeps Compose content lambdas as vals of one object, so each is built once when the object is
 * first used and the same instance can be passed into a slot again and again. The two ColumnScope
 * lambdas fill column-shaped card bodies, the RowScope ones fill button rows, and the
 * receiver-less ones suit plain slots such as a dialog's title and text. Nothing is mutable and no
 * lambda calls another, so they can be used in any order. Colours come either from fixed ARGB
 * literals or from the theme's primary and textSecondary values.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textSecondary

/**
 * Shared composable lambdas for ProfileScreen:
 *   Card contents (download hint, version info)
 *   Button and TextButton contents
 *   Heading and question of the clear-photos confirmation
 */
internal object ComposableSingletonsProfileScreenKt {
    // ── Card content: download hint for a new version ──
    internal val `lambda$-865079530`: @Composable ColumnScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)) {
            // A null contentDescription leaves the icon out of accessibility output, so the label
            // beside it carries the meaning; the tint is the same literal colour as that label.
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF007AFF),
            )
            // An 8dp gap between icon and label, the same gap used by the larger button contents
            // below.
            Spacer(Modifier.width(8.dp))
            // Arrangement.Center on the Row centres icon, spacer and this text as one group across
            // the full width.
            Text("\u53D1\u73B0\u65B0\u7248\u672C\uff0C\u70B9\u51FB\u4E0B\u8F7D", color = Color(0xFF007AFF), fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }

    // ── Card content: version information ──
    internal val `lambda$779545901`: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)) {
            // This icon is tinted with the theme's primary colour, unlike the fixed colour in the
            // download row above.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = primary,
            )
            // The 10dp gap here is wider than the 8dp gaps used elsewhere in this object.
            Spacer(Modifier.width(10.dp))
            // Modifier.weight comes from the Row's scope. Unweighted children are measured first
            // and this column takes the width left over. For example, in a 360dp row, 32dp of
            // padding, the 20dp icon, the 10dp gap and an 80dp right column leave 218dp for it.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1.0f)) {
                // The small secondary-coloured caption sits above the version value.
                Text("\u5F53\u524D\u7248\u672C", color = textSecondary, fontSize = 11.sp)
                // The version is a fixed literal, and so is the build label at the right. Changing
                // the release number means editing both lines by hand.
                Text("v4.3.20", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // This column has no weight, so it takes only its content's width. Alignment.End
            // right-aligns both lines within it, so they line up with the row's end edge.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text("Build 101", color = textSecondary, fontSize = 11.sp)
                // At 9sp the package name is the smallest text in these lambdas and is drawn in
                // the secondary colour.
                Text("com.torvotra.instantprint", color = textSecondary, fontSize = 9.sp)
            }
        }
    }

    // ── Button content ──
    internal val `lambda$1242630419`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.HeadsetMic, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u5BA2\u670D\u5FAE\u4FE1", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

    // ── Button content ──
    internal val `lambda$-1019177476`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Code, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u5F00\u53D1\u8005\u4FE1\u606F", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

    // ── TextButton content ──
    internal val `lambda$1352145639`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFFE53935))
        Spacer(Modifier.width(4.dp))
        Text("\u6E05\u7406", color = Color(0xFFE53935), fontSize = 13.sp)
    }

    // ── Button content ──
    internal val `lambda$666722459`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.List, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u67E5\u770B\u65E5\u5FD7", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

    // ── Clear-photos confirmation: heading ──
    internal val `lambda$333335985`: @Composable () -> Unit = {
        Text("\u6E05\u7406\u7167\u7247", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }

    // ── Clear-photos confirmation: question ──
    internal val `lambda$-2031400462`: @Composable () -> Unit = {
        Text("\u786E\u5B9A\u6E05\u7406\u6253\u5370\u7167\u7247\u3001\u6253\u5370\u9884\u89C8\u548C\u8865\u6253\u9884\u89C8\u7F13\u5B58\u5417\uff1F", color = textSecondary, fontSize = 14.sp)
    }

    // ── TextButton content ──
    internal val `lambda$1182980970`: @Composable RowScope.() -> Unit = {
        Text("\u786E\u5B9A\u6E05\u7406", color = Color(0xFFE53935), fontWeight = FontWeight.Medium)
    }

    // ── TextButton content ──
    internal val `lambda$748475372`: @Composable RowScope.() -> Unit = {
        Text("\u53D6\u6D88", color = textSecondary)
    }
}
