/*
 * Tells whether real-name verification passed, with masked name, masked ID card and verification
 * time, each nullable.
 */
package com.torvotra.instantprint.data.remote

data class RealnameStatusData(
    val real_name_verified: Boolean = false,
    val real_name_masked: String? = null,
    val id_card_masked: String? = null,
    val verified_at: String? = null,
)
