/*
 * Keeps two fixed RowScope composable lambdas that each render one Text label: one in the default
 * style and one in a hard-coded gray.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsComputerPairingSheetKt {
    @JvmField
    val lambda1429825874App: @Composable RowScope.() -> Unit = { Text("稍后") }

    /**
     * The color is an ARGB literal with full alpha rather than a theme value, so it stays the same
     * if the theme colors change.
     */
    @JvmField
    val lambdaNeg1036316126App: @Composable RowScope.() -> Unit = {
        Text(
            text = "扫码或输入 IP 连接",
            color = Color(0xFF7B8194)
        )
    }
}
