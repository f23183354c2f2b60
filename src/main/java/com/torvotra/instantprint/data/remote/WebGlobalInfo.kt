/*
 * Global contact and notice data: customer service, several QR links, a personal card and a system
 * announcement.
 */
package com.torvotra.instantprint.data.remote

/**
 * Every field is nullable and defaults to null.
 */
data class WebGlobalInfo(
    val customer_service: String? = null,
    val wechat_qr: String? = null,
    val douyin_qr: String? = null,
    val xiaohongshu_qr: String? = null,
    val personal_card: String? = null,
    val wechat_group_qr: String? = null,
    val system_announcement: String? = null
)
