package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.data.model.User

// 登录响应数据类
data class LoginResponse(
    val success: Boolean,
    val user: User? = null,
    val message: String = ""
)
