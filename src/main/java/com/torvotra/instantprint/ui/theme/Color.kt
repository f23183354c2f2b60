/*
 * The app's fixed palette as top-level Compose colors. Theme.kt maps them into the Material light
 * scheme, and screens import them directly for borders, text and highlights.
 */
package com.torvotra.instantprint.ui.theme

import androidx.compose.ui.graphics.Color

// 与 res/values/colors.xml（R.color）同名同值
val primary = Color(0xFF2F6BFF)
val primaryDark = Color(0xFF1F4FD1)
val primaryLight = Color(0xFF7FA2FF)
val secondary = Color(0xFFFF8A00)
val background = Color(0xFFF5F6FA)
val surface = Color(0xFFFFFFFF)
val divider = Color(0xFFE5E7EB)
val textPrimary = Color(0xFF1F2329)
val textSecondary = Color(0xFF646A73)
val textHint = Color(0xFFA0A5AD)
val success = Color(0xFF22A35A)
val warning = Color(0xFFF5A623)
val error = Color(0xFFE53935)
