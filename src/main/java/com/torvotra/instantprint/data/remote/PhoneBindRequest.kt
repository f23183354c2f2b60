package com.torvotra.instantprint.data.remote

/**
 * 手机号绑定请求
 */
data class PhoneBindRequest(
    val phone: String,
    val sms_code: String
)
