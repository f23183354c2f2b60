/*
 * Pairs a required, non-null account string and password string in one immutable value.
 */
package com.torvotra.instantprint.data.remote

data class WebLoginRequest(
    val account: String,
    val password: String
)
