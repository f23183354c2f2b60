package com.torvotra.instantprint.data.remote

/**
 * 修改密码请求体
 * new_password 必填，其余可选
 */
data class WebChangePasswordRequest(
    val old_password: String = "",
    val new_password: String,
    val phone: String = "",
    val sms_code: String = ""
)
