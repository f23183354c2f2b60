package com.torvotra.instantprint.data.remote

// ── 短信 ──

data class SendSmsRequest(
    val phone: String,
    val purpose: String,
    val captcha_id: String = "",
    val captcha_code: String = ""
)
