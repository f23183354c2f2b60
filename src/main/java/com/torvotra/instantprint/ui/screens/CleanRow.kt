/*
 * Describes one cleanup row by its photo count and byte size; it is removable only when photoCount
 * is positive.
 */
package com.torvotra.instantprint.ui.screens

internal data class CleanRow(
    val key: String,
    val name: String,
    val photoCount: Int,
    val sizeBytes: Long,
    val hasLegacyFiles: Boolean = false,
    val isPreviewRow: Boolean = false,
) {
    val removable: Boolean get() = photoCount > 0
}
