package com.torvotra.instantprint.util

/**
 * By default the gate is open: active is false.
 */
data class VersionGateState(
        val active: Boolean = false,
        val requiredMinVersion: String = "",
        val updateLink: String = ""
)
