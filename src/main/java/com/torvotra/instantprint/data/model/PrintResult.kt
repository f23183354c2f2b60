/*
 * Carries a print outcome as a success flag, optional message and version.
 */
package com.torvotra.instantprint.data.model

data class PrintResult(
    val success: Boolean,
    val message: String = "",
    val version: Int = 0
)
