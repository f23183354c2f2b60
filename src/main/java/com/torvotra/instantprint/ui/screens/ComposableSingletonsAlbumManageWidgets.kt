/*
 * Keeps three composable lambdas as object properties, so each instance is created once and
 * reused: two close icons that differ in size and tint, and a styled "Cancel" label with a
 * RowScope receiver.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the album management widgets.
object ComposableSingletonsAlbumManageWidgetsKt {

    /**
     * Fixed 20 dp size and a literal tint, so it ignores the surrounding content colour.
     */
    internal val `lambda$-378363147`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF9AA0A6)
        )
    }

    /**
     * Explicit colour and 15 sp size override the inherited content colour and text style size.
     */
    internal val `lambda$424153574`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF4E5969),
            fontSize = 15.sp
        )
    }

    /**
     * No size modifier, so Icon's default size applies; the white tint differs from the icon
     * above.
     */
    internal val `lambda$1849290184`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            tint = Color.White
        )
    }
}
