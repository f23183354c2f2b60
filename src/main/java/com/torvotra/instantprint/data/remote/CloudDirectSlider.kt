/*
 * Describes one grouped integer slider with its range, step size and default.
 */
package com.torvotra.instantprint.data.remote

data class CloudDirectSlider(
    val group: String,
    val key: String,
    val label: String,
    val min: Int,
    val max: Int,
    val step: Int,
    val def: Int
)
