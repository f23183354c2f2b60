package com.torvotra.instantprint.ui.screens

/** 电脑端地址拆成网段前缀（如 "192.168.1."）与末位数字。 */
data class IpParts(val prefix: String, val lastOctet: String)
