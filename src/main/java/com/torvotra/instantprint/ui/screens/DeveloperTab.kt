/*
 * Describes one tab with a title, a composable icon, a QR link and a home page link that may be
 * omitted.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.Composable

internal data class DeveloperTab(
    val title: String,
    val icon: @Composable () -> Unit,
    val qrUrl: String,
    val homePageUrl: String = ""
)
