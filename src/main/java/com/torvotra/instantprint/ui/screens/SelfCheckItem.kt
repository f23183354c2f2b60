/*
 * Holds one self-check result with severity, detail text and an optional labelled action.
 */
package com.torvotra.instantprint.ui.screens

internal data class SelfCheckItem(
    val title: String,
    val level: SelfCheckLevel,
    val detail: String,
    val action: (() -> Unit)? = null,
    val actionLabel: String? = null
)

internal enum class SelfCheckLevel {
    OK,
    WARN,
    FAIL
}
