package com.torvotra.instantprint.data.remote

/**
 * 支付宝 auth_code 换取的凭证
 */
data class AlipayLoginCodeData(
    val auth_token: String = "",
    val temp_token: String = ""
)
