package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Text, fraction and color shown together for one cloud print summary.
 */
private data class CloudPrintSummary(
    val text: String,
    val fraction: Float,
    val color: Color
)
