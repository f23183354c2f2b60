/*
 * Bundles the certify id, real name and ID card, with mode defaulting to h5.
 */
package com.torvotra.instantprint.data.remote

data class RealnameResultRequest(
    val certify_id: String,
    val real_name: String,
    val id_card: String,
    val mode: String = "h5",
)
