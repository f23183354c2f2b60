/*
 * Bundles one profile menu row: its icon, tint color, title and click action.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ProfileMenuEntry(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val onClick: () -> Unit,
)
