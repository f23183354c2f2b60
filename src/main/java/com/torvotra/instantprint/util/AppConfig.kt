package com.torvotra.instantprint.util

/**
 * 公共配置
 * 包含客服微信、二维码等静态资源配置
 */
data class AppConfig(
    val customerServiceWechat: String = "demo_service_01",
    val wechatQrUrl: String = "",
    val douyinQrUrl: String = "",
    val personalCardUrl: String = "",
    val xiaohongshuQrUrl: String = "",
    val wechatGroupQrUrl: String = "",
    val latestVersion: String = "",
    val downloadLink: String = "",
    val loginBgUrl: String = "",        // 登录页背景图 URL
    val loadingBgUrl: String = "",      // 加载动画背景图 URL
    // ── 版本更新配置 ───────────────────────
    val minVersion: String = "",        // 最低版本
    val updateUrl: String = ""          // 更新信息接口 URL
)
