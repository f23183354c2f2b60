/*
 * Holds the verify URL, certify id, mock flag and mode, which defaults to h5.
 */
package com.torvotra.instantprint.data.remote

data class RealnameInitData(
    val verify_url: String? = null,
    val certify_id: String? = null,
    val mock: Boolean = false,
    val mode: String = "h5",
)
