package com.torvotra.instantprint.data.model

/**
 * File skipped on the computer side, with the reported [code].
 */
data class ComputerSkippedFile(
    val filename: String,
    val size: Long,
    val date: Double,
    val code: String = ""
)
