/*
 * Bundles a query's status text, result URL, message and integer progress.
 */
package com.torvotra.instantprint.data.remote

data class CloudDirectQuery(
    val status: String,
    val resultUrl: String,
    val message: String,
    val progress: Int
)
