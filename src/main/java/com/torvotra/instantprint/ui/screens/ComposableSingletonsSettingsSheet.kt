/*
 * Keeps shared composable slot lambdas: a gray row-scoped label, a title text, a back-arrow icon
 * and an empty lambda for slots that must be filled but should show nothing.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

public object ComposableSingletonsSettingsSheetKt {
  internal val `lambda$-975551401`: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = Color(0xFF8E8E93), fontSize = 14.sp)
  }

  internal val transferPrefsTitle: @Composable () -> Unit = {
    Text(text = "传输偏好")
  }

  /**
   * This icon, unlike the search icon, has a content description, so accessibility services can
   * announce it.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回")
  }

  // Empty slot content.
  internal val noActions: @Composable () -> Unit = {
  }
}
