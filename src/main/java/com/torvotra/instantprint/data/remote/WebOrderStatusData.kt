/*
 * Holds one order's fields: every string defaults to null, while amount defaults to zero.
 */
package com.torvotra.instantprint.data.remote

data class WebOrderStatusData(
    val order_no: String? = null,
    val status: String? = null,
    val payment_time: String? = null,
    val amount: Int = 0,
    val product_name: String? = null
)
