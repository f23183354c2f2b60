/*
 * Order request naming one plan; pay_method defaults to "app".
 */
package com.torvotra.instantprint.data.remote

data class WebCreateOrderRequest(
    val plan_code: String,
    val pay_method: String = "app"
)
