package com.torvotra.instantprint.ui.screens

import android.net.Uri

/**
 * Showcase WebView 接入配置。
 */
object ShowcaseWebConfig {
    /** 是否启用网页展示页 */
    const val ENABLED = true

    /** 实际页面地址 */
    const val PAGE = "https://printhub.example/showcase-mobile.html"

    /** 用于主机校验的域名（含子域） */
    const val HOST = "printhub.example"

    /**
     * 完整 URL：token 非空时附加 `?tk=`；否则为裸 PAGE。
     */
    fun url(token: String?): String =
        if (!token.isNullOrBlank()) "$PAGE?tk=${Uri.encode(token)}" else PAGE
}
