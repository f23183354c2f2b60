/*
 * Account deletion body; unannotated property names, including sms_code, become the JSON keys.
 */
package com.torvotra.instantprint.data.remote

data class WebAccountDeleteRequest(
    val name: String = "",
    val confirmation: String = "",
    val sms_code: String = "",
    val password: String = ""
)
