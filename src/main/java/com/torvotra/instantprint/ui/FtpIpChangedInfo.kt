package com.torvotra.instantprint.ui

/**
 * FTP IP 变化信息
 */
data class FtpIpChangedInfo(
    val oldIp: String,
    val newIp: String
)
