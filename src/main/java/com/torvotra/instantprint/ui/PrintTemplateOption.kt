/*
 * Immutable value describing one print template option and whether it is selected.
 */
package com.torvotra.instantprint.ui

/**
 * Only key, name and orientation have no default.
 */
data class PrintTemplateOption(
    val key: String,
    val name: String,
    val orientation: String,
    val widthMM: Double = 0.0,
    val heightMM: Double = 0.0,
    val selected: Boolean = false,
    val thumbPath: String = "",
    val id: String = "",
    val appliedAs: String = "",
)
