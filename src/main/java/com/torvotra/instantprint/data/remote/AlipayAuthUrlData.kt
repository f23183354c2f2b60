package com.torvotra.instantprint.data.remote

// Alipay 授权相关
data class AlipayAuthUrlData(
    val auth_url: String? = null
)
