/*
 * Holds two prebuilt lambdas for the cancel and exit button labels, each drawing fixed Chinese
 * text at 15 sp medium weight inside a RowScope, so every caller reuses the same instance.
 */
package com.torvotra.instantprint.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
    val exitButtonLabel: @Composable RowScope.() -> Unit = {
        Text("退出", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
