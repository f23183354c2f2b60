package com.torvotra.instantprint.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsMainActivityKt {
    /**
     * These are label contents for row-scoped buttons. Each is built once at class load and reused
     * by every composition, rather than created again as a new lambda on each recomposition.
     */
    val cancelButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1571880443,
        false,
        @Composable { _: RowScope ->
            Text("取消", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    ) as Function3<RowScope, Composer, Int, Unit>
    val exitButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        149162695,
        false,
        @Composable { _: RowScope ->
            Text("退出", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
