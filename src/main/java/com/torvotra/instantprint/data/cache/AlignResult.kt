package com.torvotra.instantprint.data.cache

/**
 * Alignment 结果
 */
data class AlignResult(
    val success: Boolean,
    val changed: Boolean = false,
    val previousVersion: Int = -1,
    val currentVersion: Int = -1,
    val previousTotal: Int = 0,
    val currentTotal: Int = 0,
    val error: String? = null
)
