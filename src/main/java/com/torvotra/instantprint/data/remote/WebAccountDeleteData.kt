/*
 * Account deletion result; deleted stays false if the response omits it.
 */
package com.torvotra.instantprint.data.remote

data class WebAccountDeleteData(
    val deleted: Boolean = false
)
