/*
 * Summarizes a photo total with its version, checksum and computer name.
 */
package com.torvotra.instantprint.data.model

data class TotalPhotos(
    val total: Int = 0,
    val version: Int = 0,
    val checksum: String = "",
    val computerName: String = ""
)
