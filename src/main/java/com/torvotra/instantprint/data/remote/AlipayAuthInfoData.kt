package com.torvotra.instantprint.data.remote

// Alipay 授权相关
data class AlipayAuthInfoData(
    val auth_info: String? = null
)
