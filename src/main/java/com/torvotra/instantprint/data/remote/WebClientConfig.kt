/*
 * Client settings: version bounds, download and update links, background image links, and nested
 * global info.
 */
package com.torvotra.instantprint.data.remote

/**
 * All fields default to null when absent.
 */
data class WebClientConfig(
    val product_code: String? = null,
    val client_type: String? = null,
    val current_version: String? = null,
    val min_version: String? = null,
    val download_url: String? = null,
    val update_url: String? = null,
    val login_bg_url: String? = null,
    val loading_bg_url: String? = null,
    val global: WebGlobalInfo? = null
)
