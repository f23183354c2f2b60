package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotra.instantprint.ui.theme.textPrimary

// Shared, capture-free composable lambdas of the account detail screen.
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsAccountDetailScreenKt {
  // Back arrow icon of the top bar
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      modifier = Modifier.size(22.dp),
      tint = textPrimary
    )
  }

  // Cancel label of a dialog text button
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = Color(0xFF8E8E93),
      fontSize = 14.sp
    )
  }
}
