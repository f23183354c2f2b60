/*
 * Provides four fixed composable lambdas: two RowScope text labels, a hint text and a scanner
 * icon. The hint and icon take no receiver, so they fit slots typed as plain composable functions,
 * while the labels need a row receiver.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint

object ComposableSingletonsConnectionPageKt {
    @JvmField
    val lambda113193890App: @Composable RowScope.() -> Unit = { Text("返回") }

    /**
     * The hint text uses the theme hint color at 15sp.
     */
    @JvmField
    val lambda1320266705App: @Composable () -> Unit = {
        Text(
            text = "输入IP末位",
            fontSize = 15.sp,
            color = textHint
        )
    }

    @JvmField
    val lambda1440115663App: @Composable RowScope.() -> Unit = { Text("授予权限") }

    /**
     * The icon is fixed at 24dp and tinted with the theme primary color, and its content
     * description is the text that accessibility services read out.
     */
    @JvmField
    val lambdaNeg1148385491App: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = "扫码连接",
            modifier = Modifier.size(24.dp),
            tint = primary
        )
    }
}
