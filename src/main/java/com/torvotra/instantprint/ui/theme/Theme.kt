/*
 * Builds a single fixed Material 3 light scheme from the palette and wraps content in
 * MaterialTheme with it. There is no dark or dynamic scheme, so the same colors apply in any
 * system mode.
 */
package com.torvotra.instantprint.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primaryLight,
    secondary = secondary,
    onSecondary = Color.White,
    background = background,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
    onSurfaceVariant = textSecondary,
    outlineVariant = divider,
    error = error,
    onError = Color.White,
)

/** 应用主题：与 Theme.TORVOTRAInstantPrint 同一套浅色配色。 */
@Composable
fun TORVOTRATheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
