/*
 * Supplies the fixed labels for two buttons, "继续直播" (continue live) and "结束并退出" (end and exit).
 * They are written as RowScope lambdas so they can go straight into a button's content slot.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Both labels use 14 sp semibold centered text, so the paired buttons look alike.
 */
internal val continueLiveButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "继续直播",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

internal val endAndExitButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "结束并退出",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
