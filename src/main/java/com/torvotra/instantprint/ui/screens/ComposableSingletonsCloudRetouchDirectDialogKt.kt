/*
 * Holds three fixed composable lambdas that each emit one Text label for slots with a RowScope
 * receiver, so one instance is reused rather than a new lambda being built on every recomposition.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.textSecondary

object ComposableSingletonsCloudRetouchDirectDialogKt {
    @JvmField
    val lambda112960856App: @Composable RowScope.() -> Unit = { Text("重试") }

    @JvmField
    val lambdaNeg167513667App: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = textSecondary
        )
    }

    /**
     * This 12sp label in the secondary color reads smaller than the other two, which use the
     * default text size.
     */
    @JvmField
    val lambdaNeg1412926951App: @Composable RowScope.() -> Unit = {
        Text(
            text = "重置",
            fontSize = 12.sp,
            color = textSecondary
        )
    }
}
