/*
 * Holds one fixed composable lambda with no receiver that renders a sample hint text.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.ui.theme.textSecondary

object ComposableSingletonsCreateAlbumDialogKt {
    /**
     * Copying the secondary color at 0.6 alpha makes this sample text lighter than normal
     * secondary text.
     */
    @JvmField
    val lambdaNeg1424125106App: @Composable () -> Unit = {
        Text(
            text = "例如：张三 & 李四婚礼",
            fontSize = 14.sp,
            color = textSecondary.copy(alpha = 0.6f)
        )
    }
}
