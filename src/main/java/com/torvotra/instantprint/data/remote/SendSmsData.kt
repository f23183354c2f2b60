/*
 * SMS send response: expiry in seconds, defaulting to 300, plus optional dev_code.
 */
package com.torvotra.instantprint.data.remote

data class SendSmsData(
    val expire_seconds: Int = 300,
    val dev_code: String? = null
)
