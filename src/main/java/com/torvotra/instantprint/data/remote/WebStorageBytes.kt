/*
 * Gives one size in several units; the numeric fields default to zero.
 */
package com.torvotra.instantprint.data.remote

data class WebStorageBytes(
    val bytes: Long = 0,
    val kb: Double = 0.0,
    val mb: Double = 0.0,
    val gb: Double = 0.0,
    val human: String = ""
)
