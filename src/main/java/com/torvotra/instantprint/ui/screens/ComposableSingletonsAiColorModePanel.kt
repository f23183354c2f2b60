package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared, capture-free composable lambdas of the AI color mode panel.
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsAiColorModePanelKt {
  // Done label of the panel's text button
  internal val `lambda$810440047`: @Composable RowScope.() -> Unit = {
    Text(
      text = "完成",
      color = Color(0xFF9A9A9E),
      fontSize = 14.sp
    )
  }
}
