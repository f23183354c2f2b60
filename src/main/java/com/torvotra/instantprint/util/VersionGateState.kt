/*
 * Immutable version-check result whose defaults mean the version is not too low.
 */
package com.torvotra.instantprint.util

data class VersionGateState(
        val tooLow: Boolean = false,
        val requiredVersion: String = "",
        val updateUrl: String = ""
)
