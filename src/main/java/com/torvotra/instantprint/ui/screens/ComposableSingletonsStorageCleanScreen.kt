/*
 * Holds three reusable composable text lambdas: two row-scoped labels, one semibold in opaque red
 * and one in gray, plus a plain semibold text for slots without a RowScope receiver.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

public object ComposableSingletonsStorageCleanScreenKt {
  internal val `lambda$-2110482453`: @Composable RowScope.() -> Unit = {
    Text(text = "确认清理", color = Color(0xFFFF3B30), fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$110464041`: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = Color(0xFF8E8E93))
  }

  internal val `lambda$-791473596`: @Composable () -> Unit = {
    Text(text = "确认清理", fontWeight = FontWeight.SemiBold)
  }
}
