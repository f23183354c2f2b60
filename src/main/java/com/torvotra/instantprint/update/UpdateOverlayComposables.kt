/*
 * Compose pieces for the update overlay: a 16 dp grey close icon whose accessibility description
 * says it hides download progress, a bold notice line, and a semi-bold action label in the theme's
 * primary colour.
 */
package com.torvotra.instantprint.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun updateOverlayIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "隐藏下载进度",
        Modifier.size(16.dp),
        tint = Color(0xFF8E8E93),
    )
}

@Composable
fun updateOverlayVersionText() {
    Text("版本过低，请更新", fontWeight = FontWeight.Bold)
}

/**
 * As a RowScope extension, it can only be called inside a Row's content.
 */
@Composable
fun RowScope.updateNowText() {
    Text(
        "立即更新",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}
