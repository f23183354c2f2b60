/*
 * Order-creation result holding the order number, pay type, amount and payment links or strings.
 */
package com.torvotra.instantprint.data.remote

/**
 * Only amount is non-null, defaulting to 0.
 */
data class WebCreateOrderData(
    val order_no: String? = null,
    val order_str: String? = null,
    val pay_type: String? = null,
    val amount: Int = 0,
    val product_name: String? = null,
    val code_url: String? = null,
    val h5_url: String? = null,
    val pay_url: String? = null
)
