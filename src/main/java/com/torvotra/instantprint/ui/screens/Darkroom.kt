/*
 * Holds a private palette of opaque warm dark, amber and off-white colors for the screen.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.ui.graphics.Color

private object Darkroom {
    val Top = Color(0xFF211C16)
    val Bottom = Color(0xFF14110D)
    val Amber = Color(0xFFE8A020)
    val AmberDeep = Color(0xFFB26A00)
    val WarmWhite = Color(0xFFF5F1EA)
    val WarmGray = Color(0xFFB0A79C)
    val Paper = Color(0xFFFAF8F4)
}
