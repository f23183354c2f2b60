package com.torvotra.instantprint.data.remote

// ──── 实名认证 ────

data class RealnameVerifyRequest(
    val real_name: String,
    val id_card: String,
    val meta_info: String = "",
    val mode: String = "h5",
)
