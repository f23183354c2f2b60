package com.torvotra.instantprint.data.remote

/**
 * 手机号登录请求
 */
data class PhoneLoginRequest(
    val phone: String,
    val sms_code: String? = null,
    val password: String? = null
)
