package com.torvotra.instantprint.data.remote

/**
 * 直连云修图的业务错误：code 为服务端业务码或 HTTP 状态码（-1 为网络 / 本地错误）。
 */
class CloudDirectException(
    val code: Int = -1,
    override val message: String
) : Exception(message)
