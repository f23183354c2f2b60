/*
 * Holds composable lambdas as fields of one object, so callers can pass the same instance for
 * search field slots and button labels each time. The two RowScope lambdas draw white 15sp
 * semibold text and can only go where a row-scoped content slot is expected.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

public object ComposableSingletonsReprintScreenKt {
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "搜索文件名或照片编码")
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确定", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }
}
