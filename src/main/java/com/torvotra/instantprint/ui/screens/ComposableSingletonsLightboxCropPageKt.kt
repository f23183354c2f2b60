/*
 * Supplies fixed composable content for a photo crop screen: white icons for rotating 90 degrees
 * either way, exiting and saving, plus the texts of a confirmation dialog shown before a crop is
 * discarded. Each value is a lambda built once when the object initializes, so callers can pass
 * the same instance into button or dialog slots on every recomposition. None of them reads state
 * or takes input.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsLightboxCropPageKt {
    /**
     * Counterclockwise rotation reuses the Refresh glyph turned 180 degrees, while the clockwise
     * icon below draws it unturned, so only that rotation tells the two apart.
     */
    internal val `lambda$1469952275`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "逆时针旋转90度", modifier = Modifier.size(24.dp).rotate(180f), tint = Color.White)
    }

    internal val `lambda$2044982657`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "退出裁切", modifier = Modifier.size(24.dp), tint = Color.White)
    }

    internal val `lambda$-1066835623`: @Composable RowScope.() -> Unit = {
        Text(text = "放弃退出")
    }

    internal val `lambda$-1159141326`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "顺时针旋转90度", modifier = Modifier.size(24.dp), tint = Color.White)
    }

    /**
     * At 26.dp the save icon is drawn 2.dp larger than the other 24.dp icons.
     */
    internal val `lambda$1771803562`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check, contentDescription = "保存并替换当前照片", modifier = Modifier.size(26.dp), tint = Color.White)
    }

    internal val `lambda$379745243`: @Composable RowScope.() -> Unit = {
        Text(text = "继续编辑")
    }

    internal val `lambda$410267296`: @Composable () -> Unit = {
        Text(text = "放弃本次裁切？")
    }

    internal val `lambda$1133557729`: @Composable () -> Unit = {
        Text(text = "退出后本次裁切、翻转与角度调整都不会保存。")
    }
}
